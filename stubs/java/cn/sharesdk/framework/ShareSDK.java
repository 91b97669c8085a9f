// Stand-in for the ShareSDK entry point: one Platform object per platform name.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

    // Nothing to configure or release: the stand-in has no app keys and no connections.
    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static synchronized Platform getPlatform(Context context, String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            Context app = context.getApplicationContext();
            // ShareSDK itself offers many more platforms; here only these five names give an
            // object, and any other gives null.
            if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo(app);
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ(app);
            } else if (QZone.NAME.equals(name)) {
                platform = new QZone(app);
            } else if (Wechat.NAME.equals(name)) {
                platform = new Wechat(app);
            } else if (WechatMoments.NAME.equals(name)) {
                platform = new WechatMoments(app);
            } else {
                return null;
            }
            platforms.put(name, platform);
        }
        return platform;
    }
}
