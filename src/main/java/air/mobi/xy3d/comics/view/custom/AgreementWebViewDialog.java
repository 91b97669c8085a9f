/*
 * Shows the service agreement web page in a dialog. onCreate builds the page address from the
 * configured server prefix and sizes the window to full width with content height. A back button
 * dismisses the dialog. WebView setup and loading are posted to run later. Links clicked in the
 * page load in the same WebView, and a loading overlay is hidden once a page finishes.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.file.WeFileManager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mato.sdk.instrumentation.WebviewInstrumentation;

public class AgreementWebViewDialog extends Dialog {

    public AgreementWebViewDialog(Context context) {
        super(context);
    }

    protected AgreementWebViewDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public AgreementWebViewDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prefix is read from the config each time the dialog is created.
        String url = WeFileManager.getInstance().getconfig()
                .getServerPrefix() + "wap/" + "aboutservice.html ";
        setContentView(R.layout.dialog_agreement);

        Window dialogWindow = getWindow();

        // Called after setContentView so that the window is full width and sized to its content
        // height.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final WebView main_team = (WebView) findViewById(R.id.agreement_team);
        // Starts the page at 50 percent zoom.
        main_team.setInitialScale(50);
        final TextView text = (TextView) findViewById(R.id.agreement_text);
        final RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.agreement_loading_layout);
        final ImageButton backImageButton=(ImageButton)findViewById(R.id.backImageButton);
        backImageButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
        backImageButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The setup runs later from the UI message queue, not inside onCreate.
        text.post(new Runnable() {

            @Override
            public void run() {

                main_team.getSettings().setJavaScriptEnabled(true);
                main_team.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // view is declared as WebView, so for any non-null view the test holds and
                        // the load goes through WebviewInstrumentation.loadUrl.
                        if(!(view instanceof WebView)){
                            view.loadUrl(url);
                        }else{
                            WebviewInstrumentation.loadUrl((WebView)view, url);
                        }
                        // Returning true tells the WebView that the URL was handled here, so it
                        // does not also load the URL itself.
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // INVISIBLE hides the overlay but keeps its space in the layout, unlike
                        // GONE.
                        loadingLayout.setVisibility(View.INVISIBLE);
                    }

                });

                // The same test as above: main_team is a WebView, so the instrumented loader is
                // used.
                if(!(main_team instanceof WebView)){
                    main_team.loadUrl(url);
                }else{
                    WebviewInstrumentation.loadUrl((WebView)main_team, url);
                }

            }
        });

    }

}
