/*
 * Opens a fixed web page in an untitled dialog that fills the whole screen. onViewCreated turns on
 * zoom and JavaScript on the WebView and loads the page. It also keeps every link the user follows
 * inside the same WebView. onResume stretches the dialog window to the full display size each time
 * the dialog is resumed.
 */
package com.daldenix.vtecsalemaster.Fragment.History;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;

public class WebPage extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_webpage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = view.findViewById(R.id.Webpage_webview);
        WebSettings webSet = webView.getSettings();
        // setSupportZoom alone does not give pinch zoom; the built-in zoom controls below turn it
        // on.
        webSet.setSupportZoom(true);
        webSet.setBuiltInZoomControls(true);
        webSet.setJavaScriptEnabled(true);
        // Returning true after loading the URL in this WebView means followed links stay in the
        // dialog instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The address is built by joining three string literals.
        webView.loadUrl("http://www.vendor.example/"+"tw"+"/index_news.html");
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getDialog()!=null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Width and height come straight from the display metrics, so the window matches the
            // screen size.
            getDialog().getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
        }
    }
}
