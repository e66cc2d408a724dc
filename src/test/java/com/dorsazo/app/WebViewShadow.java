package com.dorsazo.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView loads nothing and keeps only the last script it was given; this one also
 * keeps what the pages post and every script, for the tests to read what a page was handed.
 */
@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {

    static String postedUrl;
    static String postedBody;
    static final List<String> scripts = new ArrayList<>();

    static void clear() {
        postedUrl = null;
        postedBody = null;
        scripts.clear();
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedBody = new String(postData, StandardCharsets.UTF_8);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
