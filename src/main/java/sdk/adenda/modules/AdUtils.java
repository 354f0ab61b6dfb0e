package sdk.adenda.modules;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

import sdk.adenda.database.DatabaseContext;

/**
 * Helpers of the lock screen SDK: the app's credentials as configured by the host, connectivity,
 * intents for actions, packages and URLs, the stored user location, and the images the lock
 * screen falls back on (bundled assets and cached files).
 */
public class AdUtils {
    private static final String CUSTOM_IMAGES_PATH = "adenda_images";

    private final Context context;

    public AdUtils(Context context) {
        this.context = context;
    }

    public static String getAppId(Context context) {
        return MultiprocessPreferences.reader(context).getString("app_id", null);
    }

    public static String getAppKey(Context context) {
        return MultiprocessPreferences.reader(context).getString("app_key", null);
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : context.getPackageName();
    }

    /**
     * -1 when offline, 1 on Wi-Fi, otherwise the ConnectivityManager type of the active network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    public static String md5Hex(String value) throws NoSuchAlgorithmException {
        if (value == null) {
            return null;
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes());
        return String.format("%032x", new BigInteger(1, digest));
    }

    public static IntentFilter screenStateFilter(int priority) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.setPriority(priority);
        return filter;
    }

    /**
     * The assets folder holding the images shown when no ad can be had.
     */
    public static String getCustomImagesPath() {
        return CUSTOM_IMAGES_PATH;
    }

    /**
     * An id for this install, made once and kept, that ad requests and click URLs carry.
     */
    public static String getAdvertisingId(Context context) {
        MultiprocessPreferences.PreferencesReader reader = MultiprocessPreferences.reader(context);
        String id = reader.getString("advertising_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            reader.edit().putString("advertising_id", id).apply();
        }
        return id;
    }

    public static float getUserLatitude(Context context) {
        return MultiprocessPreferences.reader(context).getFloat("user_latitude", -360);
    }

    public static float getUserLongitude(Context context) {
        return MultiprocessPreferences.reader(context).getFloat("user_longitude", -360);
    }

    public static void setUserLatitude(Context context, float latitude) {
        MultiprocessPreferences.reader(context).edit().putFloat("user_latitude", latitude).apply();
    }

    public static void setUserLongitude(Context context, float longitude) {
        MultiprocessPreferences.reader(context).edit().putFloat("user_longitude", longitude).apply();
    }

    public static boolean isDismissKeyguard(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("dismiss_keyguard", false);
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An intent for a URL (with a scheme), an installed package (its launch intent) or an action.
     * Returns null when nothing can handle it.
     */
    public static Intent resolveIntent(Context context, String target) {
        if (target == null || target.isEmpty()) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        Intent intent;
        if (Uri.parse(target).getScheme() != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        } else if (isPackageInstalled(context, target)) {
            intent = pm.getLaunchIntentForPackage(target);
        } else {
            intent = new Intent(target);
        }
        if (intent == null || intent.resolveActivity(pm) == null) {
            return null;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * A random image of the bundled assets folder, or null when it holds none.
     */
    public InputStream openRandomAssetStream() {
        try {
            String[] files = context.getAssets().list(CUSTOM_IMAGES_PATH);
            if (files == null || files.length == 0) {
                return null;
            }
            return context.getAssets().open(CUSTOM_IMAGES_PATH + File.separator + files[new Random().nextInt(files.length)]);
        } catch (IOException e) {
            return null;
        }
    }

    public Bitmap loadRandomAssetBitmap() {
        InputStream in = openRandomAssetStream();
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    /**
     * A file stored under the SDK's files folder, by its path relative to it.
     */
    public Bitmap loadStoredBitmap(String relativePath) throws IOException {
        File file = new File(DatabaseContext.getFilesDirectory() + File.separator + relativePath);
        if (!file.exists()) {
            throw new IOException("No stored file " + relativePath);
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
