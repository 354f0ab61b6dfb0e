package com.nativex.monetization.mraid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.MraidEventListener;
import com.nativex.monetization.models.OfferFiles;
import com.nativex.monetization.models.OfferView;

/**
 * One placement: the view its ad shows in, the offer fetched for it and the content to show. A link
 * tapped in the ad opens outside the app.
 */
public class MraidView extends WebView {
	private final String				adName;
	private MraidEventListener	listener;
	private OfferFiles					offer;
	private OfferView						content;
	private boolean							displayed;

	public MraidView(Context context, String adName) {
		super(context);
		this.adName = adName;
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				fireEvent(AdEvent.USER_NAVIGATES_OUT_OF_APP);
				return true;
			}
		});
	}

	/** The placement's name. */
	public String getAdName() {
		return adName;
	}

	public void setListener(MraidEventListener listener) {
		this.listener = listener;
	}

	/** Tells the listener, on the main thread, in the order the events come. */
	public void fireEvent(final AdEvent event) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onMraidEvent(event, MraidView.this, adName);
				}
			}
		});
	}

	/** The fetched offer; null until fetched or once it expired. */
	public OfferFiles getOffer() {
		return offer;
	}

	public void setOffer(OfferFiles offer) {
		this.offer = offer;
		this.displayed = false;
	}

	public OfferView getContent() {
		return content;
	}

	/** Sets the content of the show and marks the offer displayed. */
	public void setContent(OfferView content) {
		this.content = content;
		this.displayed = true;
	}

	public boolean isDisplayed() {
		return displayed;
	}
}
