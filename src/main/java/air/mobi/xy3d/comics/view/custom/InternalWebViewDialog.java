/*
 * Shows a web page inside a full-screen dialog with a back button and a title bar. setUrl and
 * setTitle may be called before or after the dialog is shown. Each stores its value in a field:
 * onCreate applies whatever was stored once the views exist, and later calls push the value
 * straight to the views. A title given through setTitle takes priority over the page's own title
 * reported by the WebChromeClient. Links clicked inside the page are loaded back into the same
 * WebView through WebviewInstrumentation.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.WebviewInstrumentation;

@Instrumented
public class InternalWebViewDialog extends Dialog {

    private String mUrl = null;
    private WebView mWebView;
    private TextView mTitleTextView;
    private String mTitle = null;

    public InternalWebViewDialog(Context context) {
        super(context);
    }

    public InternalWebViewDialog(Context context, int theme) {
        super(context, theme);
    }

    public InternalWebViewDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_internal_webview);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside the window do not close the dialog, but the back key still cancels it.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ImageButton cancelButton = (ImageButton) this.findViewById(R.id.backImageButton);
        cancelButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InternalWebViewDialog.this.dismiss();
            }
        });
        mTitleTextView = (TextView) this.findViewById(R.id.titleTextView);
        // a title set before the dialog was shown
        if (mTitle != null) {
            mTitleTextView.setText(mTitle);
        }
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title is used only when no explicit title was set, so a caller's title
                // is never replaced by the page's.
                if (mTitle == null) {
                    mTitleTextView.setText(title);
                }

            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The URL is loaded here and true is returned, which keeps navigation inside this
                // WebView.
                WebviewInstrumentation.loadUrl(view, url);
                return true;
            }
        });
        // Loads a URL that setUrl stored before the WebView existed.
        if (mUrl != null) {
            WebviewInstrumentation.loadUrl(mWebView, mUrl);
        }
    }

    /**
     * Before onCreate the URL is only remembered; after onCreate it is also loaded at once.
     */
    public void setUrl(String url) {
        mUrl = url;
        if (mWebView != null) {
            WebviewInstrumentation.loadUrl(mWebView, mUrl);
        }
    }

    /**
     * This overload takes a String, so String arguments bind here rather than to Dialog's
     * setTitle(CharSequence). The stored value also stops later page titles from replacing it.
     */
    public void setTitle(String title) {
        mTitle = title;
        if (mTitleTextView != null) {
            mTitleTextView.setText(mTitle);
        }
    }

}
