/*
 * Shows the ad's HTML in a WebView, using the click URL as the base so that relative links resolve
 * against it. Every link the page tries to load is caught and passed to the hosting activity as an
 * intent resolved by AdUtils, so it does not load inside the view. A finished page reports ready,
 * and a load error reports its description to the listener.
 */
package sdk.adenda.lockscreen.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sdk.adenda.modules.AdUtils;
import sdk.adenda.widget.UnlockActionCallback;

/**
 * An HTML ad. Links in it open through the lock screen, which dismisses itself first.
 */
public class HtmlFragment extends BaseFragment {
    private static final String HTML = "html";
    private static final String CLICK_URL = "click_url";

    public static HtmlFragment create(String html, String clickUrl) {
        Bundle args = new Bundle();
        args.putString(HTML, html);
        args.putString(CLICK_URL, clickUrl);
        HtmlFragment fragment = new HtmlFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true below swallows the tap even when the host is not an
                // UnlockActionCallback.
                if (getActivity() instanceof UnlockActionCallback) {
                    ((UnlockActionCallback) getActivity()).startIntent(AdUtils.resolveIntent(getActivity(), url));
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                notifyReady();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                notifyError(description);
            }
        });
        // The client is set before this load starts, so the load's finish and error callbacks
        // reach it.
        webView.loadDataWithBaseURL(getArguments().getString(CLICK_URL), getArguments().getString(HTML), "text/html", "UTF-8", null);
        return webView;
    }
}
