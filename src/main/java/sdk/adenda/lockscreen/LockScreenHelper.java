package sdk.adenda.lockscreen;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Pair;

import java.util.Map;

import de.greenrobot.dao.query.LazyList;
import sdk.adenda.calls.AdendaCallPreferences;
import sdk.adenda.database.OptInDao;
import sdk.adenda.modules.AdUtils;
import sdk.adenda.modules.MultiprocessPreferences;
import unnamed.AdDatabase;
import unnamed.OptIn;

/**
 * The lock screen's settings and state, read by its services, receivers, activities and widgets.
 * Settings live in MultiprocessPreferences; AdendaConfig writes the ones the host app configures.
 */
public class LockScreenHelper {
    private static final String SHOWN_ADS_FILE = "sdk.adenda.shownads";

    /**
     * Enabled by an opt-in, and only while this app's opt-in entry is stored.
     */
    public static boolean isEnabled(Context context) {
        if (!MultiprocessPreferences.reader(context).getBoolean("lockscreen_enabled", false)) {
            return false;
        }
        AdDatabase db = AdDatabase.getInstance(context);
        String appId = AdUtils.getAppId(context);
        if (db == null || appId == null) {
            return false;
        }
        LazyList<OptIn> entries = db.optInDao.queryBuilder().where(OptInDao.Properties.appIdProperty.eq(appId)).listLazy();
        boolean optedIn = !entries.isEmpty();
        entries.close();
        return optedIn;
    }

    public static void setEnabled(Context context, boolean enabled) {
        MultiprocessPreferences.reader(context).edit().putBoolean("lockscreen_enabled", enabled).apply();
    }

    /**
     * True while the service's restart alarm is armed.
     */
    public static boolean isActivated(Context context) {
        Intent restartIntent = new Intent(context.getApplicationContext(), LockscreenService.class);
        restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
        return PendingIntent.getService(context.getApplicationContext(), 0, restartIntent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * The host app's switch (AdendaConfig) on top of the user's opt-in.
     */
    public static boolean isLockscreenEnabled(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("host_lockscreen_enabled", true) && isEnabled(context);
    }

    public static boolean isCallAdEnabled(Context context) {
        return AdendaCallPreferences.getPreferences(context).getBoolean("call_ad_enabled", false);
    }

    public static boolean isUserPresent(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return km != null && pm != null && !km.isKeyguardLocked() && pm.isInteractive();
    }

    public static boolean hasNetwork(Context context) {
        return AdUtils.getNetworkType(context) >= 0;
    }

    public static boolean isDataMonitorEnabled(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("data_monitor_enabled", true);
    }

    /**
     * The chance in percent (0..100) that a fetch or a launch goes ahead.
     */
    public static int getRetrieveChance(Context context) {
        return MultiprocessPreferences.reader(context).getInt("retrieve_chance", 100);
    }

    public static boolean isCustomContentEnabled(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("custom_content_enabled", true);
    }

    /**
     * Ads already shown, by id.
     */
    public static Map<String, ?> getShownAds(Context context) {
        return context.getSharedPreferences(SHOWN_ADS_FILE, Context.MODE_PRIVATE).getAll();
    }

    public static boolean isBackgroundAllowed(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("background_allowed", true);
    }

    public static boolean isUnlockEnabled(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("unlock_enabled", false);
    }

    public static boolean isReportingEnabled(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("reporting_enabled", true);
    }

    public static boolean isSkipReload(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("skip_reload", false);
    }

    public static boolean isScreenEventsEnabled(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("screen_events_enabled", true);
    }

    public static void applyPreferredSize(Activity activity, int width, int height) {
        activity.getWindow().setLayout(width, height);
    }

    /**
     * 0 picks the unlock widget that suits the platform, 1 slide, 2 glowpad, 3 gesture, -1 none.
     */
    public static int getLayoutPreference(Context context) {
        return MultiprocessPreferences.reader(context).getInt("layout_preference", 0);
    }

    /**
     * A host layout wrapping the lock screen, or 0 for none.
     */
    public static int getCustomLayoutId(Context context) {
        return MultiprocessPreferences.reader(context).getInt("custom_layout_id", 0);
    }

    public static boolean is12HourFormat(Context context) {
        return !DateFormat.is24HourFormat(context);
    }

    public static boolean shouldIgnoreUserPresent(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("ignore_user_present", false);
    }

    public static boolean isClickTrackingEnabled(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("click_tracking_enabled", true);
    }

    /**
     * 0 hides the report button; 1 sends reports with a screenshot.
     */
    public static int getContentType(Context context) {
        return MultiprocessPreferences.reader(context).getInt("content_type", 1);
    }

    /**
     * The glowpad's handle and target drawable arrays; 0 keeps the stock ones.
     */
    public static Pair<Integer, Integer> getTargetResources(Context context) {
        MultiprocessPreferences.PreferencesReader reader = MultiprocessPreferences.reader(context);
        return new Pair<>(reader.getInt("glowpad_handle_res", 0), reader.getInt("glowpad_targets_res", 0));
    }

    public static int getTargetDescriptionsResourceId(Context context) {
        return MultiprocessPreferences.reader(context).getInt("glowpad_descriptions_res", 0);
    }

    public static String getConfirmationText(Context context) {
        return MultiprocessPreferences.reader(context).getString("confirmation_text", null);
    }

    /**
     * A drawable shown in the opt-in confirmation, or 0 for none.
     */
    public static int getConfirmationImage(Context context) {
        return MultiprocessPreferences.reader(context).getInt("confirmation_image", 0);
    }
}
