package unnamed;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import sdk.adenda.modules.AdUtils;

/**
 * What the lock screen SDK tells the host app: that the lock screen is no longer up, and the
 * rewards its user earns; and the notification the lock screen service shows in the foreground.
 */
public class UnlockInterface {
    private static final int NOTIFICATION_ID = 0x4164;

    private final Context context;

    public UnlockInterface(Context context) {
        this.context = context;
    }

    /**
     * Marks this app's lock screen as not shown, so the next screen-off can show it again.
     */
    public void unlock() {
        Intent intent = new Intent("com.adenda.SCREEN_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("broadcast_app_package_param", context.getPackageName());
        intent.putExtra("screen_status_param", false);
        context.sendBroadcast(intent);
    }

    /**
     * Hands a reward in a virtual currency to the host app.
     */
    public void sendReward(String virtualCurrencyName, long amount) {
        Intent intent = new Intent("com.adenda.NEW_REWARD");
        intent.setPackage(context.getPackageName());
        intent.putExtra("app_id_broadcast_param", AdUtils.getAppId(context));
        intent.putExtra("virtual_currency_broadcast_param", virtualCurrencyName);
        intent.putExtra("user_reward_broadcast_param", amount);
        context.sendBroadcast(intent);
    }

    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(AdUtils.getAppName(context))
                .setContentText("Lock screen on")
                .setOngoing(true)
                .build();
    }
}
