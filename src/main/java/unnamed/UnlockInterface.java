package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import sdk.adenda.modules.AdUtils;

/**
 * What the lock screen SDK tells the host app (that the lock screen is no longer up) and its user
 * (the rewards earned); and the notification the lock screen service shows in the foreground.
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
     * Tells the user of a reward in a virtual currency, in a notification; the host app hears of
     * it through the NEW_REWARD broadcast.
     */
    public void sendReward(String virtualCurrencyName, long amount) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID + 1, new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(AdUtils.getAppName(context))
                .setContentText("+" + amount + " " + virtualCurrencyName)
                .setAutoCancel(true)
                .build());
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
