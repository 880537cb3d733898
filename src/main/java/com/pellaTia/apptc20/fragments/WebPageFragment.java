/*
 * Shows the URL given at construction in a WebView built in code, with JavaScript enabled and
 * links followed inside the same view.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page shown in the app.
 */
public class WebPageFragment extends Fragment {

    public static String barcodeMessage;
    public String fRememberBarcode;
    private final String url;

    public WebPageFragment(String url) {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Without a WebViewClient, a tapped link is handed to another app; the default client
        // keeps navigation in this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        return webView;
    }
}
