/*
 * Loads the page at the argument URL in a WebView and reports ready when a page finishes, or the
 * error description when loading fails. No URL override is set, so links the page follows load
 * inside the same view.
 */
package sdk.adenda.lockscreen.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page as lock screen content (custom content type 3).
 */
public class WebPageFragment extends BaseFragment {
    private static final String URL = "url";

    public static WebPageFragment newInstanceWithUrl(String url) {
        Bundle args = new Bundle();
        args.putString(URL, url);
        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This can fire once for each page loaded, including redirects and followed links,
                // so the listener may hear ready more than once.
                notifyReady();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                notifyError(description);
            }
        });
        webView.loadUrl(getArguments().getString(URL));
        return webView;
    }
}
