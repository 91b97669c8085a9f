// Stand-in for the qiniu SDK's zone lookup (AutoZone asks the provider's own hosts): every upload goes to the host named by the system property qiniu.upload.host.
package air.mobi.xy3d.comics.shadow;

import com.qiniu.android.common.AutoZone;
import com.qiniu.android.common.Zone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AutoZone.class, isInAndroidSdk = false)
public class ShadowAutoZone {

    @Implementation
    public String upHost(String token, boolean useHttps, String frozenDomain) {
        return System.getProperty("qiniu.upload.host");
    }

    @Implementation
    public void preQuery(String token, Zone.QueryHandler complete) {
        if (System.getProperty("qiniu.upload.host") != null) {
            complete.onSuccess();
        } else {
            complete.onFailure(-1);
        }
    }

    @Implementation
    public boolean preQuery(String token) {
        return System.getProperty("qiniu.upload.host") != null;
    }

    @Implementation
    public void frozenDomain(String upHostUrl) {
    }
}
