package sdk.adenda.lockscreen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import sdk.adenda.modules.MultiprocessPreferences;

/**
 * The host app's configuration of the lock screen SDK: its credentials, whether it offers the
 * lock screen and call ads, and the text of the opt-in confirmation.
 */
public class AdendaConfig {

    /**
     * The app id the SDK reports under.
     */
    public static void setAppId(Context context, String appId) {
        MultiprocessPreferences.reader(context).edit().putString("app_id", appId).apply();
    }

    /**
     * The key that signs the app's requests.
     */
    public static void setAppKey(Context context, String appKey) {
        MultiprocessPreferences.reader(context).edit().putString("app_key", appKey).apply();
    }

    /**
     * Offers the lock screen. It is launched from the background, so it asks to draw over other
     * apps; the answer comes back to the activity with request code 5463.
     */
    public static void setLockscreenEnabled(Activity activity, boolean enabled) {
        MultiprocessPreferences.reader(activity).edit().putBoolean("host_lockscreen_enabled", enabled).apply();
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, 5463);
            }
        }
    }

    /**
     * Offers ads after calls. The call receiver reads it through AdendaCallPreferences.
     */
    public static void setCallAdEnabled(Context context, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("call_ad_enabled", enabled);
        context.getContentResolver().insert(Uri.parse("content://" + context.getPackageName()
                + ".adendacallpreferences/call_ad_enabled/boolean"), values);
    }

    /**
     * The text of the opt-in confirmation.
     */
    public static void setConfirmationText(Context context, String confirmationText) {
        MultiprocessPreferences.reader(context).edit().putString("confirmation_text", confirmationText).apply();
    }
}
