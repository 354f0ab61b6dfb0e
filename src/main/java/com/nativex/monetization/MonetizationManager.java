package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.nativex.common.CommonUtils;
import com.nativex.common.UDIDs;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.Listener;
import com.nativex.monetization.listeners.MraidEventListener;
import com.nativex.monetization.managers.DownloadManager;
import com.nativex.monetization.managers.InterstitialLauncher;
import com.nativex.monetization.models.AppConfig;
import com.nativex.monetization.models.CacheConfig;
import com.nativex.monetization.models.CacheFile;
import com.nativex.monetization.models.DeviceInfo;
import com.nativex.monetization.models.OfferFiles;
import com.nativex.monetization.models.OfferView;
import com.nativex.monetization.models.Session;
import com.nativex.monetization.models.SessionRequest;
import com.nativex.monetization.mraid.MraidController;
import com.nativex.monetization.mraid.MraidView;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry: starts a session, fetches a placement's offer with its files and shows it. The
 * calls run one after another, in the order they are made, on one background thread; each placement
 * tells its listener what happened.
 */
public class MonetizationManager {
	private static final String						SERVER	= "http://api.nativex.example/";
	private static final ExecutorService	worker	= Executors.newSingleThreadExecutor();
	private static Session								session;

	/**
	 * Starts a session for the app and user. The placements of an earlier session are dropped.
	 */
	public static void createSession(Activity activity, final String appId, final String userId, Listener listener) {
		final Context context = activity.getApplicationContext();
		MraidController.getInstance().clearViews();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				DeviceInfo deviceInfo = CommonUtils.getDeviceInfo();
				deviceInfo.setAppId(appId);
				deviceInfo.setPublisherUserId(userId);
				deviceInfo.setUdids(new UDIDs(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
				deviceInfo.setPreviousSessionId(session == null ? null : session.getSessionId());
				AppConfig config = post("session", deviceInfo, AppConfig.class);
				session = config == null ? null : config.getSession();
			}
		});
	}

	/** Turns the SDK's error log on or off. */
	public static void enableLogging(boolean enabled) {
		CommonUtils.setLoggingEnabled(enabled);
	}

	/**
	 * Fetches an offer for the placement and caches its files, unless one is fetched and not shown
	 * yet.
	 */
	public static void fetchAd(Activity activity, final String adName, MraidEventListener listener) {
		final Context context = activity.getApplicationContext();
		final MraidView view = view(context, adName, listener);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (view.getOffer() != null && !view.isDisplayed()) {
					view.fireEvent(AdEvent.ALREADY_FETCHED);
					return;
				}
				CacheConfig config = post("fetch?placement=" + encode(adName), request(), CacheConfig.class);
				if (config == null || config.getOffers() == null) {
					view.fireEvent(AdEvent.ERROR);
				} else if (config.getOffers().isEmpty()) {
					view.fireEvent(AdEvent.NO_AD);
				} else {
					OfferFiles offer = config.getOffers().get(0);
					view.fireEvent(AdEvent.DOWNLOADING);
					if (DownloadManager.getInstance().download(context, offer.getFiles())) {
						view.setOffer(offer);
						view.fireEvent(AdEvent.FETCHED);
					} else {
						view.fireEvent(AdEvent.ERROR);
					}
				}
			}
		});
	}

	/**
	 * Shows the placement's fetched offer full screen, once; an offer whose files have expired is
	 * dropped.
	 */
	public static void showAd(final Activity activity, final String adName, MraidEventListener listener) {
		final MraidView view = view(activity.getApplicationContext(), adName, listener);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				OfferFiles offer = view.getOffer();
				if (offer == null) {
					view.fireEvent(AdEvent.NO_AD);
					return;
				}
				if (view.isDisplayed()) {
					view.fireEvent(AdEvent.ALREADY_SHOWN);
					return;
				}
				for (CacheFile file : offer.getFiles()) {
					if (file.getExpirationDate() < System.currentTimeMillis()) {
						view.setOffer(null);
						view.fireEvent(AdEvent.EXPIRED);
						return;
					}
				}
				OfferView content = null;
				if (InterstitialLauncher.canResolveInterstitial(activity)) {
					content = post("show?placement=" + encode(adName) + "&offer=" + offer.getOfferId(), request(), OfferView.class);
				}
				if (content == null) {
					view.fireEvent(AdEvent.ERROR);
					return;
				}
				view.setContent(content);
				view.fireEvent(AdEvent.BEFORE_DISPLAY);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						InterstitialLauncher.startInterstitial(activity, adName, true);
					}
				});
			}
		});
	}

	/** The placement's view, made on the first call for it; the listener is the latest one given. */
	private static MraidView view(Context context, String adName, MraidEventListener listener) {
		MraidView view = MraidController.getInstance().getView(adName);
		if (view == null) {
			view = new MraidView(context, adName);
			MraidController.getInstance().putView(view);
		}
		view.setListener(listener);
		return view;
	}

	private static SessionRequest request() {
		SessionRequest request = new SessionRequest();
		request.setSession(session);
		return request;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	/** Posts the body as JSON; the answer's JSON, or null when the request fails. */
	private static <T> T post(String path, Object body, Class<T> type) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(new Gson().toJson(body).getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				CommonUtils.logError("Request refused: " + path + " " + connection.getResponseCode(), null);
				return null;
			}
			Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				return new Gson().fromJson(in, type);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			CommonUtils.logError("Request failed: " + path, e);
			return null;
		}
	}
}
