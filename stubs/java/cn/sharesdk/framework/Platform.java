// Stand-in for the ShareSDK platform: sign-in, share and API calls answer through the listener on the main looper.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public abstract class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    private static final long TOKEN_LIFE_SECONDS = 30L * 24 * 3600;

    private final String name;
    private final PlatformDb db;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlatformActionListener listener;

    protected Platform(Context context, String name) {
        this.name = name;
        db = new PlatformDb(context, name);
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public boolean isValid() {
        return db.isValid();
    }

    public void removeAccount() {
        db.removeAccount();
    }

    // Signs in as this device's account on the platform (made once) with a fresh token.
    public void authorize() {
        // No sign-in screen is opened and the user cannot cancel; ShareSDK sends the user through
        // the platform's own authorization instead.
        String account = db.get("account");
        if (account.length() == 0) {
            account = String.valueOf(1000000000L + new Random().nextInt(Integer.MAX_VALUE));
            db.put("account", account);
        }
        db.putUserId(account);
        db.put("nickname", name + "_" + account.substring(account.length() - 4));
        db.putToken(UUID.randomUUID().toString().replace("-", ""));
        db.putExpiresIn(TOKEN_LIFE_SECONDS);
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", db.getUserId());
        res.put("nickname", db.getUserName());
        complete(ACTION_AUTHORIZING, res);
    }

    public void share(ShareParams params) {
        // Sends nothing, ignores params and always reports success; ShareSDK posts the content to
        // the platform and can report an error or a cancel.
        complete(ACTION_SHARE, new HashMap<String, Object>());
    }

    // The platform's open API cannot be reached: a signed-in account is answered as one with no
    // friends (an empty "users" page), a signed-out one with an error.
    public void customerProtocol(String url, String method, short customerAction,
                                 HashMap<String, Object> values, HashMap<String, String> filePathes) {
        if (!isValid()) {
            final PlatformActionListener l = listener;
            final int action = customerAction;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (l != null) {
                        l.onError(Platform.this, action, new Throwable(name + ": not authorized"));
                    }
                }
            });
            return;
        }
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("users", new ArrayList<HashMap<String, Object>>());
        res.put("next_cursor", 0);
        res.put("total_number", 0);
        complete(customerAction, res);
    }

    private void complete(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener l = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onComplete(Platform.this, action, res);
                }
            }
        });
    }

    public static class ShareParams {
        private final HashMap<String, Object> params = new HashMap<String, Object>();

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public void setTitleUrl(String titleUrl) {
            params.put("titleUrl", titleUrl);
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public void setImagePath(String imagePath) {
            params.put("imagePath", imagePath);
        }

        public void setImageUrl(String imageUrl) {
            params.put("imageUrl", imageUrl);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }

        public void setSite(String site) {
            params.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            params.put("siteUrl", siteUrl);
        }
    }
}
