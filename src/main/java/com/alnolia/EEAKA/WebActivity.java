package com.alnolia.EEAKA;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
        * Shows the event's web page, at the question qid when one is given. The signed-in page
        * hands the app its user's token through the JavaScript interface "EEAKA".
*/
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // keep the event's pages, sign-in included, inside this WebView
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, "EEAKA");

        String url = "https://www.events-app.example/app/" + SharedData.getConfid();
        String qid = getIntent().getStringExtra("qid");
        if (qid != null && !qid.isEmpty()) {
            url += "#q" + qid;
        }
        webView.loadUrl(url);
    }

    @JavascriptInterface
    public void setAuthToken(String token) {
        SharedData.setAuthToken(token);
        ServerCom.associateRegid();
        ServerCom.associateInstance();
    }
}
