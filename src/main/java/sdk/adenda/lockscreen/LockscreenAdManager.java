/*
 * Fetches lockscreen ad metadata from a remote server, turns it into an AdRequest with a locally
 * cached image matched to the screen density, and hands it to subclasses through the protected
 * onAdReceived, onAdRequestFinished and onCustomAdReady hooks. processPendingImpression shows
 * stored custom content entries instead of server ads, and falls back to requestAd for entries of
 * display type 6. trackImpressions and handleRewardUrl handle impression and reward URLs: the
 * server's reported totals are compared with stored UserReward rows and the difference is
 * broadcast. Failed or offline URLs are queued as TrackingEntry rows that sendPendingRewards
 * retries later. Downloaded files live under the database files directory and cleanupCacheIfDue
 * prunes them.
 */
package sdk.adenda.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import sdk.adenda.database.DatabaseContext;
import sdk.adenda.database.OptInDao;
import sdk.adenda.database2.CustomContentDao;
import sdk.adenda.database2.UserRewardsDao;
import sdk.adenda.lockscreen.content.ImageTextFragment;
import sdk.adenda.modules.AdUtils;
import sdk.adenda.modules.MultiprocessPreferences;

import unnamed.AdDatabase;
import unnamed.OptIn;
import unnamed.AdMetadata;
import unnamed.AdRequest;
import de.greenrobot.dao.query.LazyList;
import unnamed.AdUnit;
import unnamed.AppComponent;
import unnamed.ContentReporter;
import unnamed.CurrencyEarning;
import unnamed.HttpClient;
import unnamed.ImageUtils;
import unnamed.JsonAdapters;
import unnamed.CustomContent;
import unnamed.SdkInfo;
import unnamed.TrackingEntry;
import unnamed.UnlockInterface;
import unnamed.UserReward;

/**
 * Subclasses override the three empty hooks to receive results; the base class only produces them
 * and does nothing with them itself.
 */
public class LockscreenAdManager {

	private final static String HOST = "https://api.lockscreen-ads.example";
	private final static String AD_ENDPOINT = "/api/v2/ad";
	private final static String META_AD_ENDPOINT = "/api/v2/meta";
	/**
	 * 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000; the L suffix moves the
	 * product into long arithmetic. It serves both as the maximum file age and as the cleanup
	 * interval.
	 */
	private final static long STALE_FILE_DURATION = 14 * 24 * 60 * 60L * 1000L; //14 days
	/**
	 * Static, so it is shared by every manager instance and only one thread at a time runs
	 * processPendingImpression in the process.
	 */
	private static final Object lock = new Object();

	protected Context context;

	public LockscreenAdManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns the response only for HTTP 200 with a non-null body; any other status, including
	 * other 2xx codes, yields null, while IO failures from HttpClient propagate to the caller.
	 */
	private static HttpClient.HttpResponse fetchResponse(String endpoint, List<Pair<String, String>> params) throws IOException {
		HttpClient client = new HttpClient(HOST);
		HttpClient.HttpResponse resp = client.fetch(endpoint, params);
		if (resp == null || resp.getBody() == null || resp.getStatusCode() != 200){
			return null;
		}
		return resp;
	}

	/**
	 * Appends appId, userId, custom_identifier (falling back to the app package name),
	 * date_performed, gender, dob and an md5 signature to the given URL. Returns null for a null
	 * or empty URL, when the database is unavailable, or when no OptIn row exists for this app, so
	 * callers must treat null as meaning no impression URL.
	 */
	static String buildImpressionUrl(Context context, String url, String customIdentifier){
		String impressionUrl = null;
		if (url != null && !url.isEmpty()){
			AdDatabase db = AdDatabase.getInstance(context);
			if (db == null){
				return null;
			}
			Uri.Builder uri = Uri.parse(url).buildUpon();
			String appId = AdUtils.getAppId(context);
			uri.appendQueryParameter("appId", appId);
			String appKey = AdUtils.getAppKey(context);
			// The first OptIn row stored for the current appId supplies the user fields for the
			// query and the signature.
			LazyList<OptIn> adContents = db.optInDao.queryBuilder().where(OptInDao.Properties.appIdProperty.eq(AdUtils.getAppId(context))).listLazy();
			if (adContents.size() < 1){
				return null;
			}
			OptIn adContent = adContents.get(0);
			adContents.close();
			String userId = adContent.getUserId();
			uri.appendQueryParameter("userId", userId);
			if (customIdentifier != null && !customIdentifier.isEmpty()){
				uri.appendQueryParameter("custom_identifier", customIdentifier);
			} else {
				uri.appendQueryParameter("custom_identifier", context.getPackageName());
			}
			// Minute precision with a numeric zone offset, formatted with Locale.US so the digits
			// and separators do not change with the device locale.
			String h24 = "yyyy-MM-dd HH:mmZ";
			String datePerformed = new SimpleDateFormat(h24, Locale.US).format(new Date());
			uri.appendQueryParameter("date_performed", datePerformed);
            String gender = adContent.getUserGender();
            uri.appendQueryParameter("gender", (gender == null) ? "" : gender);
            String dob = adContent.getUserDob();
            uri.appendQueryParameter("dob", (dob == null) ? "" : dob);
			String hash;
			try{
				// The hash covers the exact date_performed string sent above, so both must come
				// from the same datePerformed value. If MD5 is unavailable, the whole URL is dropped
				// and null is returned.
				hash = AdUtils.md5Hex(appId + ":" + userId + ":" + datePerformed + ":" + appKey);
			} catch (NoSuchAlgorithmException e) {
				return impressionUrl;
			}
			// Without a hash the URL is still built, just without the md5 parameter.
			if (hash != null){
				uri.appendQueryParameter("md5", hash);
			}
			impressionUrl = uri.build().toString();
		}

		return impressionUrl;
	}

	/**
	 * Builds a cache file name from the last path segment followed directly by the raw query
	 * string, so URLs that differ only in their query map to different files; for example a URL
	 * ending in /img/ad.png?v=2 gives ad.pngv=2. Null or empty input gives null.
	 */
	private String getFileNameFromUrl(String url) {
		String fileName = null;
		if (url != null && !url.isEmpty()){
			Uri parsedUri = Uri.parse(url);
			String query = parsedUri.getQuery();
			fileName = parsedUri.getLastPathSegment();
			if (query != null){
				fileName += query;
			}
		}
		return fileName;
	}

	/**
	 * Picks the image variant for the screen density bucket: ldpi, mdpi and hdpi use their own
	 * URLs, while xhdpi, xxhdpi and every other density value use the xhdpi URL. Returns null when
	 * the window manager, components or images are missing, or when the chosen variant is absent;
	 * no other variant is tried.
	 */
	private String getDensityImageUrl(AdUnit meta){
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null){
			return null;
		}
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);

		String imageUrl = null;

		if (meta == null || meta.getComponents() == null || meta.getComponents().getImages() == null){
			return imageUrl;
		}

		switch(dm.densityDpi){
			case DisplayMetrics.DENSITY_LOW:
				imageUrl = (meta.getComponents().getImages().getLdpi() == null) ? null : meta.getComponents().getImages().getLdpi().getUrl();
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				imageUrl = (meta.getComponents().getImages().getMdpi() == null) ? null : meta.getComponents().getImages().getMdpi().getUrl();
				break;
			case DisplayMetrics.DENSITY_HIGH:
				imageUrl = (meta.getComponents().getImages().getHdpi() == null) ? null : meta.getComponents().getImages().getHdpi().getUrl();
				break;
			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
			default:
				imageUrl = (meta.getComponents().getImages().getXhdpi() == null) ? null : meta.getComponents().getImages().getXhdpi().getUrl();
				break;
		}

		return imageUrl;
	}

	/**
	 * Turns ad metadata into an AdRequest, downloading the creative into the creatives folder when
	 * it is not cached yet. Returns null when meta is null, when it carries no image URL, title or
	 * SDK info at all, or when a needed download fails. networkType is stored in the AdRequest
	 * unchanged.
	 */
	private AdRequest buildAd(AdUnit meta, int networkType){
		AdRequest adContent = null;
		if (meta == null){
			return adContent;
		}
		String cid = meta.getContentId();
		String densityUrl = getDensityImageUrl(meta);
		String title = (meta.getComponents() != null) ? meta.getComponents().getTitle() : null;
		SdkInfo sdkInfo = (meta.getComponents() != null) ? meta.getComponents().getSdk() : null;
		// An ad is built only if it has at least one of an image, a title or an SDK descriptor.
		if ((densityUrl == null || densityUrl.isEmpty()) && (title == null || title.isEmpty()) && (sdkInfo == null)){
			return adContent;
		}
		String description = (meta.getComponents() != null) ? meta.getComponents().getHtml() : null;
		int avgColor = 0;
		String fileName = getFileNameFromUrl(densityUrl);
		if (fileName != null){
            String folder = "creatives";
            // Keeps the relative path "creatives/" plus the name within 127 characters by dropping
            // the start of the name. With the 9-character folder the name may have 117 characters,
            // so a 150-character name loses its first 33.
            if (fileName.length() > 127 - folder.length() - 1){
                fileName = fileName.substring(fileName.length() - 127 + folder.length() + 1);
            }
			fileName = folder + File.separator + fileName;
            File file = new File(DatabaseContext.getFilesDirectory() + File.separator + fileName);
            long fileLen = file.length();
			// A missing or empty file triggers a download; an existing non-empty file is reused
			// whatever its age.
			if (!file.exists() || fileLen <= 0){
				if (!downloadFile(densityUrl, fileName)){
					return adContent;
				}
			}
			// Recorded after both paths, the cache hit and the fresh download.
			AdDatabase.recordCachedFile(context.getApplicationContext(), fileName);
			WeakReference<Bitmap> adBitmap = null;
			try{
				adBitmap = new WeakReference<>(new AdUtils(context).loadStoredBitmap(fileName));
			} catch (IOException e){
				e.printStackTrace();
			}
			if (adBitmap != null && adBitmap.get() != null){
				// The bitmap height times 0.05 is passed to the color helper, e.g. 40 for an
				// 800-pixel-tall image. The bitmap is recycled right away because only the color
				// is kept.
				avgColor = ImageUtils.getBackgroundColor(adBitmap.get(), (int)(adBitmap.get().getHeight() * 0.05), false);
				adBitmap.get().recycle();
				adBitmap.clear();
			}
		}
        String adType = (meta != null) ? meta.getAdType() : null;
        List<String> impUrls = null;
        if (meta != null && meta.getComponents() != null && meta.getComponents().getBeaconUrls() != null) {
            impUrls = meta.getComponents().getBeaconUrls();
        }
        String clickUrl = null;
        if (meta != null && meta.getDestination() != null){
            clickUrl = meta.getDestination().getUrl();

            // The advertising ID is appended to the click URL only for ad types that
            // AdRequest.isTpaType rejects, and only when an ID is available.
            String adId = AdUtils.getAdvertisingId(context.getApplicationContext());
            if (adType != null && !AdRequest.isTpaType(adType) && adId != null){
                clickUrl = Uri.parse(clickUrl)
                        .buildUpon()
                        .appendQueryParameter("adId", adId)
                        .build().toString();
            }
        }
        // When the server sends no monitor block, the metadata falls back to period -1, both
        // thresholds -1 and disabled.
        int monitorType = (meta != null && meta.getMonitor() != null) ? meta.getMonitor().getPeriod() : -1;
        long minDelay = (meta != null && meta.getMonitor() != null) ? meta.getMonitor().getThreshold() : -1;
        long maxDelay = (meta != null && meta.getMonitor() != null) ? meta.getMonitor().getThresholdWifi() : -1;
        boolean enabled = (meta != null && meta.getMonitor() != null) ? meta.getMonitor().isEnabled() : false;
		// The beacon URLs are copied into a new list, so the AdRequest does not share the
		// metadata's list object.
		adContent = new AdRequest(densityUrl, fileName, clickUrl, adType, (impUrls != null) ? new ArrayList<>(impUrls) : null, description, title, sdkInfo, avgColor, networkType, new AdMetadata(monitorType, minDelay, maxDelay, enabled), cid);

		return adContent;
	}

	/**
	 * Deletes files directly inside the folder whose last-modified time is more than 14 days in
	 * the past; subfolders are not entered and the delete results are ignored.
	 */
	private void deleteStaleFiles(File folder){
		if (folder.isDirectory()){
			for (File file : folder.listFiles()){
				if ((System.currentTimeMillis() - file.lastModified()) > STALE_FILE_DURATION){
					file.delete();
				}
			}
		}
	}

	/**
	 * Called with the built ad after a successful request; the base implementation is empty.
	 */
	protected void onAdReceived(AdRequest adContent){}
	
	/**
	 * Called on each failing path of requestAdFromUrl, but not after a success.
	 */
	protected void onAdRequestFinished(){}

    /**
     * Receives custom content from showCustomContent together with its parameter bundle.
     */
    protected void onCustomAdReady(AdRequest adContent, Bundle customParams) {}
	
	/**
	 * The intent is limited to this app's own package, so only receivers inside the host app get
	 * the reward amount.
	 */
	private void sendRewardBroadcast(String appId, String userId, long rewardAmount){
		Intent intent = new Intent("com.adenda.NEW_REWARD");
		intent.setPackage(context.getApplicationContext().getPackageName());
		intent.putExtra("app_id_broadcast_param", appId);
		intent.putExtra("user_id_broadcast_param", userId);
		intent.putExtra("user_reward_broadcast_param", rewardAmount);
	    context.sendBroadcast(intent);
	}

    /**
     * Wraps custom content in an AdRequest whose click target is actionUri and whose only
     * impression URL is the given one, which may be null. It then packs the display options into a
     * bundle for onCustomAdReady. The image resource id, name and URL, the identifier and the
     * extra bundle are added only when set. Text and display type are always added, the text even
     * when null.
     */
    private void showCustomContent(String impressionUrl, String actionUri, Integer customImgResId, String customImgResName, String customText, String customImgUri, int customDisplayType, String customIdentifier, Bundle bundle){
        AdRequest adRequest = new AdRequest(null, null, actionUri, null, new ArrayList<>(Arrays.asList(impressionUrl)), null, null, null, 0, AdUtils.getNetworkType(context.getApplicationContext()), new AdMetadata(), null);
        Bundle customParams = new Bundle();
        if (customImgResId != null && customImgResId > 0){
            customParams.putInt("custom_img_parma", customImgResId);
        }
        if (customImgResName != null && !customImgResName.isEmpty()){
            customParams.putString("custom_img_res_name", customImgResName);
        }
        customParams.putString("custom_txt_param", customText);
        customParams.putInt("custom_content_type", customDisplayType);
		if (customImgUri != null && !customImgUri.isEmpty()) {
			customParams.putString("custom_content_url", customImgUri);
		}
        if (customIdentifier != null && !customIdentifier.isEmpty()){
            customParams.putString("custom_content_identifier", customIdentifier);
        }
		if (bundle != null){
			customParams.putBundle("custom_content_extra_param", bundle);
		}
        onCustomAdReady(adRequest, customParams);
    }

    /**
     * Delegates to ContentReporter, passing this class's host.
     */
    static boolean trackAdEvent(Context context, String type, String value, AdRequest adRequest, Bundle extraParams, boolean isOptedIn){
        return ContentReporter.sendReport(context, HOST, type, value, adRequest, extraParams, isOptedIn);
    }

	/**
	 * Writes the stream to a path relative to the files directory, replacing any existing file. A
	 * path that resolves outside that directory, such as one containing "../", is refused with
	 * false. Returns true only after the whole stream is copied; any IO error returns false.
	 */
	static boolean saveStreamToFile(InputStream stream, String filePath) {
		FileOutputStream outputStream = null;
		try {
			String folder = DatabaseContext.getFilesDirectory();
			File file = new File(folder, filePath);
			if (!isInsideFolder(new File(folder, ""), file)) {
				return false;
			}
			if (!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}
			outputStream = new FileOutputStream(file);
			if (stream == null || outputStream == null) return false;

			int read = 0;
			// 64 KiB copy buffer: 1 << 16 = 65,536 bytes.
			byte[] bytes = new byte[1 << 16];
			while ((read = stream.read(bytes)) > 0) {
				outputStream.write(bytes, 0, read);
			}
			return true;
		} catch (FileNotFoundException ignored){
		} catch (IOException ignored){
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
		return false;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
	 * the base first so that a sibling such as files2 does not match a base of files.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Downloads the URL into fileName under the files directory, with a 10-second read timeout.
	 * 301 and 302 replies are followed by hand, because HttpURLConnection does not follow
	 * redirects that switch between http and https. Error statuses make getInputStream throw,
	 * which ends in false.
	 */
	private static boolean downloadFile(String urlString, String fileName) {
		InputStream in = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			if (httpUrlConnection == null){
				return false;
			}
			httpUrlConnection.setRequestMethod("GET");
			httpUrlConnection.setReadTimeout(10000);
			httpUrlConnection.setInstanceFollowRedirects(true);
			httpUrlConnection.connect();

			if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
					|| httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				String newUrl = httpUrlConnection.getHeaderField("Location");
				URL base = new URL(urlString);
				// A relative Location such as /img/a.png is resolved against the host of the
				// current URL.
				URL next = new URL(base, newUrl);
				return downloadFile(next.toExternalForm(), fileName);
			}

			in = httpUrlConnection.getInputStream();
			if (!saveStreamToFile(in, fileName)) {
				return false;
			}
			return true;
		} catch (SocketTimeoutException ignored){
		} catch (IOException ignored){
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored){
				}
			}
		}
		return false;
	}

	/**
	 * Runs the request in order: build parameters from the stored user and the device, fetch the
	 * metadata, build the ad. Each failure calls onAdRequestFinished and returns false, including
	 * a negative network type, which the rest of this class treats as offline. Success calls
	 * onAdReceived and returns true.
	 */
	private boolean requestAdFromUrl(String endPoint, Set<String> sdks, Set<String> adids, int networkType){
		boolean success = false;
		if (networkType < 0){
			onAdRequestFinished();
			return success;
		}
		
		ArrayList<Pair<String, String>> params = buildRequestParams(sdks, adids, networkType);
        if (params == null){
            onAdRequestFinished();
            return success;
        }
        AdUnit meta = fetchMetaIfSuccess(endPoint, params);
        if (meta == null){
            onAdRequestFinished();
            return success;
        } else {
            AdRequest adContent = buildAd(meta, networkType);
            if (adContent == null){
                onAdRequestFinished();
                return success;
            } else {
                onAdReceived(adContent);
                success = true;
            }
        }
		return success;
	}

	/**
	 * Returns null when no OptIn user is stored, which aborts the request. Null user fields are
	 * sent as empty strings, and the sdk and exclude keys repeat once per set element.
	 */
	private ArrayList<Pair<String, String>> buildRequestParams(Set<String> sdks, Set<String> adids, int networkType) {
		OptIn user = getCurrentUser();
		ArrayList<Pair<String, String>> params = new ArrayList<>();
		if (user == null){
			return null;
		}
		params.clear();
		String appId = user.getAppId();
		params.add(Pair.create("appId", (appId == null) ? "" : appId));
		String userId = user.getUserId();
		params.add(Pair.create("userId", (userId == null) ? "" : userId));
		String gender = user.getUserGender();
		params.add(Pair.create("gender", (gender == null) ? "" : gender));
		String dob = user.getUserDob();
		params.add(Pair.create("dob", (dob == null) ? "" : dob));
		float lat = AdUtils.getUserLatitude(context.getApplicationContext());
		float lng = AdUtils.getUserLongitude(context.getApplicationContext());
		// Location is sent only when both values are within valid degree ranges and not exactly
		// 0,0, which counts as unset; a latitude of 91 or the pair (0,0) is dropped.
		if (-90.f <= lat && lat <= 90.f && -180.f <= lng && lng <= 180.f && !(lat == 0.f && lng == 0.f)) {
			params.add(Pair.create("latitude", String.valueOf(lat)));
			params.add(Pair.create("longitude", String.valueOf(lng)));
		}
        String adId = AdUtils.getAdvertisingId(context.getApplicationContext());
        if (adId != null){
            params.add(Pair.create("adId", adId));
        }
		// ct carries the connection type from AdUtils, and dt carries the telephony network type
		// constant.
		params.add(Pair.create("ct", String.valueOf(networkType)));
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null){
			params.add(Pair.create("dt", String.valueOf(manager.getNetworkType())));
			if (manager.getSimOperator() != null) {
				params.add(Pair.create("opc", manager.getSimOperator()));
			}
			String isoCode = manager.getSimCountryIso();
			if (isoCode != null){
				params.add(Pair.create("opcc", isoCode));
			}
			String opName = manager.getNetworkOperatorName();
			if (opName != null){
				params.add(Pair.create("opn", opName));
			}
		}
        if (sdks != null){
            for (String sdk : sdks){
                params.add(Pair.create("sdk", sdk));
            }
        }
        if (adids != null){
            for (String adid : adids){
                params.add(Pair.create("exclude", adid));
            }
        }
        return params;
	}
	
	/**
	 * Uses the metadata endpoint with the network type looked up at call time.
	 */
	boolean requestMetaAd(Set<String> sdks, Set<String> adids){
		return requestAdFromUrl(META_AD_ENDPOINT, sdks, adids, AdUtils.getNetworkType(context.getApplicationContext()));
	}
	
	public boolean requestAd(Set<String> sdks, Set<String> adids, int networkType){
		// A networkType of -1 means look it up now. Any other value is used as given, and other
		// negative values then fail the request immediately.
		return requestAdFromUrl(AD_ENDPOINT, sdks, adids, (networkType == -1) ? AdUtils.getNetworkType(context.getApplicationContext()) : networkType);
	}

    /**
     * On the first run, when no timestamp is stored, stale creative files are deleted and the time
     * is recorded. After that, once more than 14 days have passed since the stored time,
     * AdDatabase.clearStaleEntries runs instead and the time is reset. Calls in between do
     * nothing.
     */
    public void cleanupCacheIfDue() {
        MultiprocessPreferences.PreferencesReader reader = MultiprocessPreferences.reader(context);
        long lastClean = reader.getLong("last_cache_cleanup", -1);
        if (lastClean < 0){
            File folder = new File(DatabaseContext.getFilesDirectory() + File.separator + "creatives");
            deleteStaleFiles(folder);
            reader.edit().putLong("last_cache_cleanup", System.currentTimeMillis()).apply();
        } else if ((System.currentTimeMillis() - lastClean) > STALE_FILE_DURATION){
            AdDatabase.clearStaleEntries(context.getApplicationContext());
            reader.edit().putLong("last_cache_cleanup", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Shows the first stored custom content entry for this app while holding the shared lock, so
     * concurrent callers do not show or delete the same entry twice. The chosen entry is routed by
     * its display type and image source to showCustomContent. Returns false when no entries exist,
     * when content needing the network is requested offline, or when its JSON is malformed.
     */
    boolean processPendingImpression(Set<String> sdks, Set<String> adids) {
		synchronized (lock) {
			boolean isOnline = AdUtils.getNetworkType(context.getApplicationContext()) >= 0;

			boolean success = false;
			LazyList<CustomContent> customContents = AppComponent.getInstance(context.getApplicationContext()).customContentDao.queryBuilder().where(CustomContentDao.Properties.appId.eq(AdUtils.getAppId(context.getApplicationContext()))).listLazy();
			if (customContents.size() <= 0){
				customContents.close();
				return false;
			}
			CustomContent customContent = customContents.get(0);
			if (customContent != null) {
				String customText = customContent.getText();
				String actionUri = customContent.getActionUri();
				int displayType = customContent.getDisplayType();
				String impressionUrl = null;
				int i = 1;
				// The impression URL is built only when custom content is enabled; otherwise
				// showCustomContent gets a null URL.
				if (LockScreenHelper.isCustomContentEnabled(context.getApplicationContext())) {
					impressionUrl = buildImpressionUrl(context.getApplicationContext(), HOST + "/api/v2/custom_content_impression", customContent.getCustomIdentifier());
				}
				// Starts true, so an entry that matches none of the branches below still counts as
				// handled and is deleted unless gtc is set. The same holds for a type-6 entry
				// whose ad request succeeded.
				success = true;
				// display type 6 asks for a regular ad; on failure the next entry is tried
				while (displayType == 6) {
					success = requestAd(sdks, adids, -1);
					if (success){
						break;
					}
					if (i < customContents.size()){
						customContent = customContents.get(i);
						customText = customContent.getText();
						actionUri = customContent.getActionUri();
						displayType = customContent.getDisplayType();
					} else {
						break;
					}
					i++;
				}
				//image res id
				if (customContent.getImgResId() != null && customContent.getImgResId() > 0 && (displayType == 0 || displayType == 1)) {
					int imgColor = 0;
					WeakReference<Bitmap> bitmap = new WeakReference<>(BitmapFactory.decodeResource(context.getResources(), customContent.getImgResId()));
					if (bitmap != null && bitmap.get() != null){
						imgColor = ImageUtils.getBackgroundColor(bitmap.get(), (int)(bitmap.get().getHeight() * 0.05), false);
						bitmap.get().recycle();
						bitmap.clear();
					}
					Bundle bundle = new Bundle();
					bundle.putString("custom_text_value", customText);
					bundle.putInt("custom_img_id", customContent.getImgResId());
					bundle.putInt("custom_img_backround_color", imgColor);
					showCustomContent(impressionUrl, actionUri, null, null, null, null, displayType, customContent.getCustomIdentifier(), bundle);
					success = true;
				//image res name
				} else if (customContent.getImgResName() != null && !customContent.getImgResName().isEmpty() && (displayType == 0 || displayType == 1)){
					int imgColor = 0;
					WeakReference<Bitmap> bitmap = new WeakReference<>(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(customContent.getImgResName(), "drawable", context.getPackageName())));
					if (bitmap != null && bitmap.get() != null){
						imgColor = ImageUtils.getBackgroundColor(bitmap.get(), (int)(bitmap.get().getHeight() * 0.05), false);
						bitmap.get().recycle();
						bitmap.clear();
					}
					Bundle bundle = new Bundle();
					bundle.putString("custom_text_value", customText);
					bundle.putString("custom_img_name", customContent.getImgResName());
					bundle.putInt("custom_img_backround_color", imgColor);
					showCustomContent(impressionUrl, actionUri, null, null, null, null, displayType, customContent.getCustomIdentifier(), bundle);
					success = true;
				//image from a URL, downloaded and cached when online
				} else if (customContent.getImgUri() != null && !customContent.getImgUri().isEmpty() && (displayType == 0 || displayType == 1)){
					// The file name comes from the image URL and the file sits directly in the
					// files directory, not in the creatives folder. If the file is missing while
					// offline, the method returns false before anything is shown.
					String filePath = getFileNameFromUrl(customContent.getImgUri());
					String folder = DatabaseContext.getFilesDirectory();
					File file = new File(folder, filePath);
					if (!file.exists() && !isOnline){
						customContents.close();
						return false;
					}
					// If the download fails, success is false, nothing is shown and the entry is
					// kept for a later call.
					success = file.exists() || downloadFile(customContent.getImgUri(), filePath);
					if (success) {
						int imgColor = 0;
						try {
							WeakReference<Bitmap> bitmap = new WeakReference<>(new AdUtils(context).loadStoredBitmap(filePath));
							if (bitmap != null && bitmap.get() != null){
								imgColor = ImageUtils.getBackgroundColor(bitmap.get(), (int)(bitmap.get().getHeight() * 0.05), false);
								bitmap.get().recycle();
								bitmap.clear();
							}
						} catch (IOException e) {
							Log.e(getClass().getSimpleName(), (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "Could not retrieve bitmap!");
							e.printStackTrace();
						}
						Bundle bundle = new Bundle();
						bundle.putString("custom_text_value", customText);
						bundle.putString("custom_img_path", filePath);
						bundle.putInt("custom_img_backround_color", imgColor);
						// The fragment class's toString, "class " followed by its full name, goes
						// into custom_txt_param, while the real text travels in the extra bundle.
						showCustomContent(impressionUrl, actionUri, null, null, ImageTextFragment.class.toString(), null, displayType, customContent.getCustomIdentifier(), bundle);
					}
				//web content, online only
				} else if ((customContent.getImgUri() != null && !customContent.getImgUri().isEmpty()) && (displayType == 3)){
					// For type 3 the image URI is passed as custom_content_url; nothing is shown
					// and the entry is kept while offline.
					if (!isOnline) {
						customContents.close();
						return false;
					}
					showCustomContent(impressionUrl, actionUri, null, null, null, customContent.getImgUri(), displayType, customContent.getCustomIdentifier(), null);
					success = true;
				//web content with an image resource, online only
				} else if ((customContent.getImgUri() != null && !customContent.getImgUri().isEmpty()) && (displayType == 4)){
					if (!isOnline) {
						customContents.close();
						return false;
					}
					// intValue() requires a stored image resource id for type-4 entries.
					showCustomContent(impressionUrl, actionUri, customContent.getImgResId().intValue(), null, null, customContent.getImgUri(), displayType, customContent.getCustomIdentifier(), null);
					success = true;
				} else if ((customText != null && !customText.isEmpty()) &&
                        (displayType == 5 || displayType == 7)){
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapterFactory(JsonAdapters.ADAPTER);
                    Gson gson = builder.create();
                    Bundle bundle = null;
                    try {
                        if (customContent.getImgUri() != null && !customContent.getImgUri().isEmpty()) {
                            bundle = gson.fromJson(customContent.getImgUri(), Bundle.class);
                        }
						success = true;
                        showCustomContent(impressionUrl, actionUri, null, null, customText, null, displayType, customContent.getCustomIdentifier(), bundle);
                    } catch (JsonSyntaxException e) {
						customContents.close();
						return false;
                    }
                }
				// Entries flagged gtc stay stored and are shown again on later calls; other
				// entries are removed once they are handled.
				if (!customContent.getGtc() && success) {
					AppComponent.getInstance(context.getApplicationContext()).customContentDao.deleteByKey(customContent.getId());
				}
			}
			customContents.close();
			return success;
		}
	}

	/**
	 * Only a reply whose status field equals "success" yields metadata. Network, URL and JSON
	 * errors are swallowed and give null, like any other failure.
	 */
	private AdUnit fetchMetaIfSuccess(String endpoint, List<Pair<String, String>> params) {
		try{
			AdUnit ad = fetchAdModel(endpoint, params);
			if (ad != null && ad.getStatus() != null && ad.getStatus().contentEquals("success")){
				return ad;
			}
		} catch (MalformedURLException e){
		} catch (IOException e){
		} catch (JsonSyntaxException e){ }
		
		return null;
	}

	/**
	 * Parses the 200 reply body with a plain Gson. A null response gives null, and JSON errors
	 * propagate to fetchMetaIfSuccess.
	 */
	private static AdUnit fetchAdModel(String endPoint, List<Pair<String, String>> params) 
			throws IOException{
		AdUnit ad = null;
		HttpClient.HttpResponse resp = fetchResponse(endPoint, params);
		if (resp == null) {
			return ad;
		}
		String body = resp.getBody();
		Gson gson = new Gson();
		ad = gson.fromJson(body, AdUnit.class);

		return ad;
	}

	/**
	 * Checks type-1 pending entries: any 2xx status counts as reached. FileNotFoundException and
	 * ConnectException also count as success, so sendPendingRewards removes such entries. Other IO
	 * and JSON errors return false and keep them queued.
	 */
	private boolean isUrlReachable(String url){
		boolean success = false;
		try{
			HttpClient.HttpResponse resp = HttpClient.request(url, null);
			if (resp == null || resp.getBody() == null){
				return success;
			}
			if (200 > resp.getStatusCode()){
                success = false;
			} else if (300 > resp.getStatusCode()){
                success = true;
            } else {
                success = false;
            }
		} catch (FileNotFoundException | ConnectException ignored) {
			success = true;
		} catch (IOException ignored){
			success = false;
		} catch (JsonSyntaxException e){
            success = false;
		}
		return success;
	}

	/**
	 * Requests a reward or impression URL and, for a 2xx reply, reads a CurrencyEarning body
	 * holding the server's running total for one app, user and currency. A new total, or an
	 * increase over the stored one, is reported through UnlockInterface when reporting is enabled
	 * and is broadcast. The return value decides whether a queued entry is removed.
	 */
	private boolean handleRewardUrl(String url){
		boolean success = false;
		int responseCode = -1;
		try {
			HttpClient.HttpResponse resp = HttpClient.request(url, null);
			if (resp == null || resp.getBody() == null){
				return success;
			}
            responseCode = resp.getStatusCode();
			if (200 > resp.getStatusCode()){
				success = false;
			} else if (300 > resp.getStatusCode()){
                String body = resp.getBody();
                Gson gson = new Gson();
                CurrencyEarning earning = gson.fromJson(body, CurrencyEarning.class);
                // An empty body, or one missing a key field, still counts as delivered and stores
                // nothing.
                if (earning == null) {
                    success = true;
                    return success;
                }
                String userId = earning.getUserId();
                String virtualCurrencyName = earning.getVirtualCurrencyName();
                String appId = earning.getAppId();
                if (userId == null || virtualCurrencyName == null || appId == null) {
                    success = true;
                    return success;
                }
                MultiprocessPreferences.PreferencesReader reader = MultiprocessPreferences.reader(context);
                // While first_time_reward is still true, the reply inserts any new row but reports
                // nothing, and the flag is cleared. If rows already exist at that point, the
                // stored total is left unchanged that time.
                boolean isFirstTimeEarning = reader.getBoolean("first_time_reward", true);
				LazyList<UserReward> earnings = AppComponent.getInstance(context.getApplicationContext()).userRewardsDao.queryBuilder().where(UserRewardsDao.Properties.appId.eq(appId), UserRewardsDao.Properties.userId.eq(userId), UserRewardsDao.Properties.virtualCurrencyName.eq(virtualCurrencyName)).listLazy();
				if (earnings != null && earnings.size() <= 0) {
					AppComponent.getInstance(context.getApplicationContext()).userRewardsDao.insert(new UserReward(null, earning.getAppId(), earning.getUserId(), earning.getVirtualCurrencyName(), earning.getTotalAmountEarned()));
					if (earning.getTotalAmountEarned() > 0 && !isFirstTimeEarning) {
						if (LockScreenHelper.isReportingEnabled(context.getApplicationContext())) {
							UnlockInterface unlockInterface = new UnlockInterface(context.getApplicationContext());
							unlockInterface.sendReward(virtualCurrencyName, earning.getTotalAmountEarned());
						}
						sendRewardBroadcast(appId, userId, earning.getTotalAmountEarned());
					} else if (isFirstTimeEarning) {
						reader.edit().putBoolean("first_time_reward", false).apply();
					}
				} else if (earnings != null && earnings.size() > 0) {
					// The last matching row in the query result is the one compared and updated.
					UserReward existingEarning = earnings.get(earnings.size() - 1);
					// Only the increase is reported: a stored total of 120 and a server total of
					// 150 give 30, so 150 is saved and 30 is sent. A difference of zero or less
					// changes nothing.
					long amountEarned = earning.getTotalAmountEarned() - existingEarning.getTotalAmountEarned();
					if (amountEarned > 0 && !isFirstTimeEarning) {
						existingEarning.setTotalAmountEarned(earning.getTotalAmountEarned());
						AppComponent.getInstance(context.getApplicationContext()).userRewardsDao.update(existingEarning);
						if (LockScreenHelper.isReportingEnabled(context.getApplicationContext())) {
							UnlockInterface unlockInterface = new UnlockInterface(context.getApplicationContext());
							unlockInterface.sendReward(virtualCurrencyName, amountEarned);
						}
                        sendRewardBroadcast(appId, userId, amountEarned);
					} else if (isFirstTimeEarning) {
                        reader.edit().putBoolean("first_time_reward", false).apply();
                    }
				}
				if (earnings != null) {
					earnings.close();
				}
                success = true;
				return success;
			} else {
                success = false;
            }
		} catch (FileNotFoundException | ConnectException e) {
            // These exceptions count as final, so a queued entry is dropped instead of retried.
            success = true;
		} catch (IOException e){
			// responseCode is set before the body is parsed, so a read or parse failure after a
			// 200 still counts as delivered. A failure before any status (-1) keeps the URL
			// queued.
			success = (responseCode == 200);
		} catch (JsonSyntaxException e){ 
			success = (responseCode == 200);
		}

		return success;
	}

	/**
	 * Returns the first OptIn row stored for the current appId, or null when the database is
	 * unavailable or no row exists.
	 */
	private OptIn getCurrentUser(){
		OptIn user = null;
		AdDatabase db = AdDatabase.getInstance(context.getApplicationContext());
		if (db == null){
			return user;
		}

		LazyList<OptIn> userList = db.optInDao.queryBuilder().where(OptInDao.Properties.appIdProperty.eq(AdUtils.getAppId(context.getApplicationContext()))).listLazy();
		if (userList.size() >= 1){
			user = userList.get(0);
			userList.close();
		}
		return user;
	}

    /**
     * Each URL is handled on LockscreenService's executor. isOnline is sampled once before
     * queuing, so every URL in one call sees the same state. Offline or failed URLs are stored as
     * type-0 TrackingEntry rows for sendPendingRewards.
     */
    public void trackImpressions(ArrayList<String> impressions) {
        if (impressions == null || impressions.isEmpty()){
            return;
        }
        boolean isOnline = AdUtils.getNetworkType(context.getApplicationContext()) >= 0;
        for (final String url : impressions){
            LockscreenService.getExecutor().execute(new Runnable(){
                @Override
                public void run() {
                    // offline impressions are queued for a later retry
                    boolean success = (isOnline) ? handleRewardUrl(url) : false;
                    if (!success){
                        AppComponent.getInstance(context.getApplicationContext()).pendingImpressionDao.insert(new TrackingEntry(null, url, 0));
                    }
                }
            });
        }
    }

	/**
	 * Retries every stored TrackingEntry on the calling thread: type 0 through handleRewardUrl and
	 * type 1 through isUrlReachable. Entries of any other type are never marked handled and stay
	 * queued, while entries with a null or empty URL are discarded. All handled entries are
	 * deleted together in one transaction after the loop.
	 */
	void sendPendingRewards() {
		List<TrackingEntry> rewards = AppComponent.getInstance(context.getApplicationContext()).pendingImpressionDao.queryBuilder().list();
		List<TrackingEntry> handledRewards = new ArrayList<>();
		for (int i = 0;i < rewards.size(); i++){
			TrackingEntry reward = rewards.get(i);
			if (reward == null){
				continue;
			}
			if ((reward.getUrl() == null || reward.getUrl().isEmpty())){
				handledRewards.add(reward);
				continue;
			}
			boolean success = false;
			if (reward.getType() == 0){
				success = handleRewardUrl(reward.getUrl());
			} else if (reward.getType() == 1) {
				success = isUrlReachable(reward.getUrl());
			}
			if (success){
				handledRewards.add(reward);
			}
		}
		AppComponent.getInstance(context.getApplicationContext()).pendingImpressionDao.deleteInTx(handledRewards);
	}
}
