package com.jaltato.dayangek.activitys;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Shows the web page given as "web_url" (help pages, online service, shop items with a web
 * address); links open inside the page.
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("");
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        body.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(getIntent().getStringExtra("web_url"));
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
