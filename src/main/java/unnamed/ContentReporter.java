/*
 * Sends a user's content report to a backend as a form request and reports whether it went out.
 * sendReport gathers app identity, a timestamp-based MD5 hash, details of the shown ad,
 * custom-content fields from a Bundle and, optionally, a screenshot saved to external storage. The
 * screenshot is captured just before sending and deleted afterwards, whether the send succeeds or
 * throws an IOException. The other methods are private helpers called from sendReport.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import sdk.adenda.database.DatabaseContext;
import sdk.adenda.modules.AdUtils;

public final class ContentReporter {
  ContentReporter() {}

  /**
   * Returns the saved JPEG file, or null when the context is not an Activity, storage is not
   * mounted, permissions are missing, or any Throwable occurs while drawing or writing.
   */
  private static File captureScreenshot(Context context) {
    File screenshotFile = null;

    if (Activity.class.isInstance(context) && DatabaseContext.isExternalStorageMounted()
        && DatabaseContext.hasStoragePermissions(context)) {
      Date now = new Date();
      // The file name is the formatted date plus ".jpg", with no spaces or ':' (invalid on FAT).
      String fileName = DateFormat.format("yyyy-MM-dd_hh-mm-ss", now) + ".jpg";
      try {
        String path = Environment.getExternalStorageDirectory().toString() + "/" + fileName;
        View rootView = ((Activity) context).getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        // Copies the drawing cache into a new bitmap before the cache is disabled on the next
        // line, since disabling the cache discards it.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        File file = new File(path);
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.flush();
        fos.close();
        screenshotFile = file;
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    return screenshotFile;
  }

  /**
   * Maps ConnectivityManager network type constants to readable labels; any other value, such as
   * -1, gives "UNKNOWN".
   */
  private static String connectionTypeName(int type) {
    String name;

    switch (type) {
      case ConnectivityManager.TYPE_BLUETOOTH:
        name = "BLUETOOTH";
        break;
      case ConnectivityManager.TYPE_DUMMY:
        name = "DUMMY";
        break;
      case ConnectivityManager.TYPE_ETHERNET:
        name = "ETHERNET";
        break;
      case ConnectivityManager.TYPE_MOBILE:
        name = "MOBILE";
        break;
      case ConnectivityManager.TYPE_MOBILE_DUN:
        name = "MOBILE DUN";
        break;
      case ConnectivityManager.TYPE_MOBILE_HIPRI:
        name = "MOBILE HIPRI";
        break;
      case ConnectivityManager.TYPE_MOBILE_MMS:
        name = "MOBILE MMS";
        break;
      case ConnectivityManager.TYPE_MOBILE_SUPL:
        name = "MOBILE SUPL";
        break;
      case ConnectivityManager.TYPE_VPN:
        name = "VPN";
        break;
      case ConnectivityManager.TYPE_WIFI:
        name = "WIFI";
        break;
      case ConnectivityManager.TYPE_WIMAX:
        name = "WIMAX";
        break;
      default:
        name = "UNKNOWN";
    }

    return name;
  }

  /**
   * Deletes through a new File built from the same path, and only when storage and permissions are
   * available; a null file is ignored and the delete result is not checked.
   */
  private static void deleteScreenshot(Context context, File screenshot) {
    if (screenshot != null && DatabaseContext.isExternalStorageMounted()
        && DatabaseContext.hasStoragePermissions(context)) {
      File file = new File(screenshot.getPath());
      file.delete();
    }
  }

  /**
   * Returns false when the hash cannot be built or an IOException occurs, and true once send
   * returns; other exceptions propagate to the caller and skip the screenshot deletion.
   */
  public static boolean sendReport(Context context, String backendEndpoint, String userSubject,
      String userMessage, AdRequest request, Bundle customContentLog, boolean includeScreenshot) {
    File screenshot = null;
    boolean isSuccessful;
    // One timestamp string feeds both the hash and the datetime field, so the two always agree.
    CharSequence date = DateFormat.format("yyyy-MM-dd_hh:mm:ss", new Date());

    String appId = AdUtils.getAppId(context);

    String appVersionName;
    try {
      PackageInfo pInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      appVersionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      // Missing package info does not stop the report; the version is sent as N/A.
      appVersionName = "N/A";
    }

    String hashStr;
    try {
      // Hashes a string shaped like appId:[appKey, versionName] @ timestamp, for example id:[key,
      // 1.0] @ followed by the formatted date.
      hashStr = AdUtils.md5Hex(appId + ":["
          + AdUtils.getAppKey(context) + ", " + appVersionName + "] @ " + date);

      if (hashStr == null) {
        return false;
      }
    } catch (NoSuchAlgorithmException e) {
      Log.e(ContentReporter.class.getSimpleName(),
          e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Could not generate md5");
      return false;
    }

    try {
      // The hash travels in the URL itself; every other value is attached through add.
      FormRequest fr = new FormRequest(backendEndpoint + "/reportContent?hash=" + hashStr, "UTF-8");

      /** Flatten impressionUrls into one string */
      String impressionUrls = "";
      // Joins the impression URLs with ", ", so ["a", "b"] becomes "a, b"; with no request or no
      // list the field is sent empty.
      if (request != null && request.getImpressionUrls() != null) {
        for (String aImpressionUrl : request.getImpressionUrls()) {
          if (!impressionUrls.isEmpty()) {
            impressionUrls += ", ";
          }
          impressionUrls += aImpressionUrl;
        }
      }

      fr.add("user_message", userMessage);
      fr.add("app_key", appId);
      fr.add("app_version", appVersionName);
      fr.add("datetime", date.toString());
      fr.add("user_subject", userSubject);

      // click_url and conn_type_req are sent only when there is a request, while conn_type_now
      // always reports the current network.
      if (request != null) {
        fr.add("click_url", request.getClickUrl());
      }

      fr.add("impression_url", impressionUrls);

      if (request != null) {
        fr.add("conn_type_req", connectionTypeName(request.getConnectionType()));
      }

      fr.add("conn_type_now",
          connectionTypeName(AdUtils.getNetworkType(context.getApplicationContext())));

      if (request != null && request.getAdHtml() != null) {
        fr.add("ad_html", TextUtils.htmlEncode(request.getAdHtml()));
      }

      if (request != null && request.getImageUrl() != null) {
        fr.add("image_url", request.getImageUrl());
      }

      // The fallback image is used only when imageUrl is null, so at most one image_url value is
      // added.
      if (request != null && request.getImageUrl() == null
          && request.getFallbackImageUrl() != null) {
        fr.add("image_url", request.getFallbackImageUrl());
      }

      // sdk_type and sdk_field_1 need both a network and CTA text; sdk_field_2 needs a network and
      // a config.
      if (request != null && request.getSdkInfo() != null && request.getSdkInfo().getNetwork() != null
          && request.getSdkInfo().getCtaText() != null) {
        fr.add("sdk_type", request.getSdkInfo().getNetwork());
        fr.add("sdk_field_1", request.getSdkInfo().getCtaText());
      }

      if (request != null && request.getSdkInfo() != null && request.getSdkInfo().getNetwork() != null
          && request.getSdkInfo().getConfig() != null) {
        fr.add("sdk_field_2", request.getSdkInfo().getConfig());
      }

      /** Custom Content Parameters */
      if (customContentLog != null) {
        // cc_type is always sent when a Bundle is given, as -1 if the type key is absent.
        fr.add("cc_type", Integer.toString(customContentLog
            .getInt("custom_content_type", -1)));
      }

      if (customContentLog != null
          && customContentLog.getString("custom_txt_param") != null) {
        fr.add("cc_text", customContentLog.getString("custom_txt_param"));
      }

      // Bundle.getInt returns 0 for a missing key, so the image id is sent only when a positive id
      // is stored.
      if (customContentLog != null
          && customContentLog.getInt("custom_img_parma") > 0) {
        fr.add("cc_image_id", Integer.toString(customContentLog
            .getInt("custom_img_parma")));
      }

      if (customContentLog != null
          && customContentLog.getString("custom_img_res_name") != null) {
        fr.add("cc_image_name", customContentLog
            .getString("custom_img_res_name"));
      }

      if (customContentLog != null
          && customContentLog.getString("custom_content_url") != null) {
        fr.add("cc_uri", customContentLog.getString("custom_content_url"));
      }

      if (customContentLog != null
          && customContentLog.getString("custom_content_identifier") != null) {
        fr.add("cc_id", customContentLog.getString("custom_content_identifier"));
      }

      if (customContentLog != null
          && customContentLog.getBundle("custom_content_extra_param") != null) {
        // The extra-parameter Bundle is serialized to JSON by Gson with the JsonAdapters.ADAPTER
        // factory registered.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(JsonAdapters.ADAPTER);
        fr.add("cc_params", gsonBuilder.create().toJson(
            customContentLog.getBundle("custom_content_extra_param")));
      }

      /** Screenshot */
      if (includeScreenshot) {
        // captureScreenshot may return null, and that null is still passed to add under the ss
        // key.
        screenshot = captureScreenshot(context);
        fr.add("ss", screenshot);
      }

      fr.send();

      isSuccessful = true;
    } catch (IOException e) {
      Log.e(ContentReporter.class.getSimpleName(), e.getLocalizedMessage() != null ? e
          .getLocalizedMessage() : "reportContent Failed with IOException");
      isSuccessful = false;
    }

    // Runs after both success and IOException, so a captured screenshot does not stay on storage.
    deleteScreenshot(context, screenshot);

    return isSuccessful;
  }
}
