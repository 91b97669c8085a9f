// Stand-in for the ShareSDK one-key share sheet: a plain dialog with a button per platform logo.
package cn.sharesdk.onekeyshare;

import air.mobi.xy3d.comics.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.theme.classic.EventBusID;
import cn.sharesdk.onekeyshare.theme.classic.SnsEventMs;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class OnekeyShare {
    // addView 2: the sheet is for the viewer's own post and offers to delete it.
    private static final int ADD_VIEW_DELETE = 2;
    private static final String[] PLATFORMS = {QZone.NAME, WechatMoments.NAME, SinaWeibo.NAME,
            QQ.NAME, Wechat.NAME};

    public interface OnekeyShareDelegate {
        void cancelAction();

        void cancelClick();

        void finishAction();
    }

    private final ArrayList<String> hiddenPlatforms = new ArrayList<String>();
    private final ArrayList<Bitmap> logos = new ArrayList<Bitmap>();
    private final ArrayList<String> labels = new ArrayList<String>();
    private final ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();
    private int addView;
    private String token;
    private String agreementUrl;
    private String mediaId;
    private OnekeyShareDelegate delegate;
    private Dialog dialog;

    public void setAddView(int addView) {
        this.addView = addView;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAgreementUrl(String agreementUrl) {
        this.agreementUrl = agreementUrl;
    }

    public void setMedia_id(String mediaId) {
        this.mediaId = mediaId;
    }

    public void addHiddenPlatform(String name) {
        hiddenPlatforms.add(name);
    }

    public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label,
                                View.OnClickListener listener) {
        logos.add(enableLogo);
        labels.add(label);
        listeners.add(listener);
    }

    public void setDelegate(OnekeyShareDelegate delegate) {
        this.delegate = delegate;
    }

    public void show(final Context context) {
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        for (final String name : PLATFORMS) {
            if (!hiddenPlatforms.contains(name)) {
                // Built-in platforms get a text button with no logo, and sharing sends empty
                // ShareParams; the ShareSDK sheet shows each platform's icon and shares the
                // content given to it.
                addButton(sheet, null, name, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFinish();
                        ShareSDK.getPlatform(context, name).share(new Platform.ShareParams());
                    }
                });
            }
        }
        for (int i = 0; i < logos.size(); i++) {
            addButton(sheet, logos.get(i), labels.get(i), listeners.get(i));
        }
        if (addView == ADD_VIEW_DELETE) {
            addButton(sheet, null, context.getString(R.string.delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFinish();
                    EventBus.getDefault().post(new SnsEventMs(EventBusID.POST_SUCCESS, mediaId));
                }
            });
        }
        addButton(sheet, null, context.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.cancelClick();
                onFinish();
            }
        });

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(sheet);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                delegate.cancelAction();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                delegate.finishAction();
            }
        });
        dialog.show();
    }

    public void onFinish() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void addButton(LinearLayout sheet, Bitmap logo, String label,
                           View.OnClickListener listener) {
        TextView button = new TextView(sheet.getContext());
        int pad = (int) (12 * sheet.getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        button.setCompoundDrawablePadding(pad);
        button.setCompoundDrawablesWithIntrinsicBounds(
                logo == null ? null : new BitmapDrawable(sheet.getResources(), logo), null, null, null);
        button.setText(label);
        button.setOnClickListener(listener);
        sheet.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
