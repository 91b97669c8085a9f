/*
 * Builds the whole screen in onCreate: it sets the layout, stretches the window, sets the title,
 * makes the back button dismiss the dialog, then enables JavaScript and installs a WebViewClient
 * before starting the load, so the overlay can hide when the page finishes. Nothing in it runs
 * before the dialog is first created.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.file.WeFileManager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Full-width dialog showing the team page (settings "team spirit") from the server in a WebView,
 * with a loading overlay until the page has finished.
 */
public class WebViewDialog extends Dialog {

    public WebViewDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page address is the configured server prefix plus the fixed path wap/team.html, read
        // each time the dialog is created.
        String url = WeFileManager.getInstance().getconfig().getServerPrefix() + "wap/team.html";
        setContentView(R.layout.dialog_webview);
        // Overrides the theme's window size so the dialog fills the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        final WebView webView = (WebView) findViewById(R.id.webview_team);
        final RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.webview_loading_layout);
        TextView titleText = (TextView) findViewById(R.id.webview_text);
        titleText.setText(R.string.settings_team_spirit);
        ImageButton backImageButton = (ImageButton) findViewById(R.id.backImageButton);
        backImageButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loadUrl below, so the first page's onPageFinished reaches it
        // and the overlay hides.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open in this same WebView.
                view.loadUrl(url);
                // True tells the WebView the link is handled here, since view.loadUrl has already
                // started loading it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The overlay goes away after the first page that finishes, and no code here shows
                // it again for later links.
                loadingLayout.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }
}
