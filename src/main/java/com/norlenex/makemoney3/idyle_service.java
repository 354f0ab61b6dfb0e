/*
 * Posts a notification with a randomly chosen title and message each time the receiver gets a
 * broadcast; tapping it opens the main screen.
 */
package com.norlenex.makemoney3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public class idyle_service extends BroadcastReceiver{
    public void showNotification(Context context)
    {
        String[] notifTitle = { context.getString(R.string.need_money),
                context.getString(R.string.m_m_m),
                context.getString(R.string.get_rich),
                context.getString(R.string.g_mon),
                context.getString(R.string.cashhh),
                context.getString(R.string.yetrich),
                context.getString(R.string.stillpoor)};

        // Title and message are drawn separately, so any of the seven titles can pair with any of
        // the seven messages.
        int rand = new Random().nextInt(notifTitle.length);

        String notifTitle_random = notifTitle[rand];

        String[] notifMessage = { context.getString(R.string.offline)
                            ,context.getString(R.string.quick)
        , context.getString(R.string.notime)
        , context.getString(R.string.fastway)
        , context.getString(R.string.smartway)
        , context.getString(R.string.second)
        , context.getString(R.string.soeasy)};
        int rand2 = new Random().nextInt(notifMessage.length);

        String notifMessage_random = notifMessage[rand2];

        Intent intent = new Intent(context, MainActivity.class);
        // Request code 1 with no flags; the intent points at MainActivity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notifTitle_random)
                .setContentText(notifMessage_random);

        builder.setContentIntent(pIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one instead of adding
        // another.
        manager.notify(1, builder.build());

    }

    @Override
    public void onReceive(Context context, Intent intent) {
                // Every broadcast is handled the same way, and the intent's action and extras are
                // not read.
                showNotification(context);

        }
}
