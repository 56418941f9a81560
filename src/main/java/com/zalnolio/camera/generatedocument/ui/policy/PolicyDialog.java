/*
 * Shows the user agreement or privacy policy web page inside an alert dialog sized to three
 * quarters of the screen height, with a progress bar that tracks page loading. The caller sets a
 * type with setType and a ButtonListener with setListener, then calls show; the type decides the
 * title, the page and which buttons are visible. Button clicks are only forwarded as view ids, and
 * closing the dialog is left to the caller through dismiss. Although the class is a layout, its
 * inflated content goes into the dialog's window, not into itself.
 */
package com.zalnolio.camera.generatedocument.ui.policy;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolio.camera.R;

public class PolicyDialog extends RelativeLayout implements View.OnClickListener {

    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private TextView mTitle;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private Button disagree_btn;
    private Button agree_btn;
    private Button close_btn;
    /**
     * Stays -1 until setType is called; show handles any value other than 0, 1 or 2 by clearing
     * the title without loading a page.
     */
    private int mLayoutType = -1;
    /**
     * Measured once at construction, so every show uses the height the display had then.
     */
    private int screenHeight = 0;
    private ButtonListener buttonListener;
    private View mContentView;

    public PolicyDialog(Context context) {
        this(context, null);
    }

    public PolicyDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PolicyDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        builder = new AlertDialog.Builder(context);

        mContentView = LayoutInflater
                .from(context)
                .inflate(R.layout.argus_policy_dialog, null);

        mTitle = (TextView) mContentView.findViewById(R.id.title);
        mProgressBar = (ProgressBar) mContentView.findViewById(R.id.progressBar);
        mWebView = (WebView) mContentView.findViewById(R.id.webview);
        //如果不设置WebViewClient，请求会跳转系统浏览器
        mWebView.setWebViewClient(new WebViewClient());
        // No cache is used, so each load fetches the page again.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reaching 100 hides the bar; any lower value shows it with that progress, so it
                // reappears when a new load starts.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
            }

        });

        disagree_btn = (Button) mContentView
                .findViewById(R.id.disagree);

        agree_btn = (Button) mContentView
                .findViewById(R.id.agree);

        close_btn = (Button) mContentView
                .findViewById(R.id.close);

        disagree_btn.setOnClickListener(this);
        agree_btn.setOnClickListener(this);
        close_btn.setOnClickListener(this);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // For example, a 2400 pixel high display gives a dialog height of 1800 in show.
        screenHeight = display.getHeight();
    }

    @Override
    public void onClick(View v) {
        // The listener gets the clicked view's id, so it tells the agree, disagree and close
        // buttons apart by id; with no listener set, clicks do nothing.
        if (buttonListener != null) {
            buttonListener.onButtonClick(v.getId());
        }
    }

    public void setListener(ButtonListener listener) {
        buttonListener = listener;
    }

    public int getType() {
        return mLayoutType;
    }

    public void setType(int type) {
        mLayoutType = type;
    }

    public void show() {
        final String urlRoot = "http://policy.example/smartscanner/";
        switch (mLayoutType) {
            // Type 0 shows the agreement with agree and disagree buttons; types 1 and 2 show the
            // agreement or the privacy policy with only the close button.
            case 0:
                mTitle.setText(getResources().getString(R.string.argus_user_agreement));
                mWebView.loadUrl(urlRoot + "Smart_Scanner_User_Agreement.html");
                disagree_btn.setVisibility(View.VISIBLE);
                agree_btn.setVisibility(View.VISIBLE);
                close_btn.setVisibility(View.GONE);
                break;
            case 1:
                mTitle.setText(getResources().getString(R.string.argus_user_agreement));
                mWebView.loadUrl(urlRoot + "Smart_Scanner_User_Agreement.html");
                disagree_btn.setVisibility(View.GONE);
                agree_btn.setVisibility(View.GONE);
                close_btn.setVisibility(View.VISIBLE);
                break;
            case 2:
                mTitle.setText(getResources().getString(R.string.argus_privacy_policy));
                mWebView.loadUrl(urlRoot + "Smart_Scanner_Privacy_Policy.html");
                disagree_btn.setVisibility(View.GONE);
                agree_btn.setVisibility(View.GONE);
                close_btn.setVisibility(View.VISIBLE);
                break;
            default:
                // An unknown type leaves the web view content and button visibility as they were.
                mTitle.setText("");
                break;
        }
        // Each show creates a new dialog from the same builder and keeps only the newest in the
        // field, which is the one dismiss closes.
        dialog = builder.show();
        Window window = dialog.getWindow();
        // A second show moves the content out of the first dialog's window.
        if (mContentView.getParent() != null) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        window.setContentView(mContentView);
        // Width wraps the content; height is fixed at three quarters of the screen height measured
        // at construction.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, screenHeight * 3 / 4);
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public interface ButtonListener {
        void onButtonClick(int id);
    }
}
