package io.openim.android.demo.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.demo.R;

/**
 * Shows one of the bundled legal documents (user agreement, privacy policy). Only pages under
 * file:///android_asset/ are loaded; links elsewhere are not followed inside the page.
 */
public class AgreementWebActivity extends AppCompatActivity {
    private static final String EXTRA_TITLE = "agreement_title";
    private static final String EXTRA_URL = "agreement_url";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    public static Intent createIntent(Context context, String title, String url) {
        return new Intent(context, AgreementWebActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url);
    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_web);
        TextView title = findViewById(R.id.agreementWebTitle);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        findViewById(R.id.agreementWebBack).setOnClickListener(v -> finish());
        ProgressBar progress = findViewById(R.id.agreementWebProgress);
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links leaving the bundled documents are not opened in this page.
                return url == null || !url.startsWith(ASSET_PREFIX);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                progress.setVisibility(newProgress >= 100 ? android.view.View.GONE : android.view.View.VISIBLE);
            }
        });
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null && url.startsWith(ASSET_PREFIX)) {
            webView.loadUrl(url);
        } else {
            webView.loadData("<p>" + getString(R.string.agreement_load_failed) + "</p>",
                    "text/html; charset=utf-8", "utf-8");
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
