/*
 * Wraps a context to create notifications through one high-importance main channel. The
 * constructor registers that channel on Android O and later, fetching the NotificationManager
 * lazily. getMainChannelNotification picks the channel-based builder or the legacy builder by SDK
 * level. Both return an unbuilt Notification.Builder whose tap reopens the feature selector screen
 * with the caller's bundle as extras, so callers build and post it themselves.
 */
package com.lorrozo.mobile.helper.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.lorrozo.mobile.R;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;

/**
 * Utility helper class for the notification system
 */
public class NotificationHelper extends ContextWrapper
{

    /**
     * Used both to register the channel and to build notifications on O and later, so the two uses
     * must match.
     */
    private static final String MAIN_CHANNEL_ID = "com.lorrozo.mobile.MAIN_CHANNEL";
    private static final String MAIN_CHANNEL_NAME = "MAIN CHANNEL";

    // Lazily created in getManager()
    private NotificationManager mManager;

    /**
     * Registers the notification channels.
     * @param base the context to wrap.
     */
    public NotificationHelper(Context base)
    {
        super(base);
        createChannels();
    }

    private void createChannels()
    {
        // NotificationChannel exists only from API 26. Older versions set priority and alerts on
        // each notification instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            /*
                Establish the main channel
             */
            NotificationChannel mainChannel = new NotificationChannel(
                    MAIN_CHANNEL_ID, MAIN_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH );
            mainChannel.enableLights(true);
            mainChannel.enableVibration(true);
            mainChannel.setLightColor(Color.GREEN);
            mainChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Creating a channel whose id already exists keeps any settings the user has changed,
            // so each construction can call this.
            getManager().createNotificationChannel(mainChannel);
        }
    }

    public NotificationManager getManager()
    {
        // Cached after the first call. On O and later, createChannels already triggers this from
        // the constructor.
        if(mManager == null)
        {
            mManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    private Notification.Builder getMainChannelNotificationApi26(String title, String body, Bundle dataBundle)
    {
        // Notification click should launch back into this application
        Intent intent = new Intent(this, FeatureSelectorActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces any existing task with a fresh feature
        // selector activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(dataBundle);
        intent.setAction(Intent.ACTION_VIEW);

        // Masks the clock to its low 28 bits, so the int stays non-negative (below 268435456).
        // Differing request codes keep PendingIntents apart, so one notification's extras do not
        // replace another's.
        int notificationCode = (int)(System.currentTimeMillis() & 0xFFFFFFFL);

        // Set notification content for when user clicks on it
        // Also cancels the notification after user clicks on it
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationCode, intent, PendingIntent.FLAG_IMMUTABLE);

        // The channel id ties this notification to the main channel's importance, light and
        // vibration settings.
        return new Notification.Builder(getApplicationContext(), MAIN_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.notify_small_icon)
                .setColor(getResources().getColor(R.color.notifyAccentColor))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }


    @SuppressWarnings("deprecation")
    private Notification.Builder getMainChannelNotificationApi21(String title, String body, Bundle dataBundle)
    {
        // Notification click should launch back into this application
        Intent intent = new Intent(this, FeatureSelectorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(dataBundle);
        intent.setAction(Intent.ACTION_VIEW);

        int notificationCode = (int)(System.currentTimeMillis() & 0xFFFFFFFL);

        // No flags are passed here, while the O path passes FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationCode, intent,0);

        // Before channels existed, each notification carries its own high priority and its default
        // lights, sound and vibration.
        return new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.notify_small_icon)
                .setColor(getResources().getColor(R.color.notifyAccentColor))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
    }

    // Channel-based builder on Android O and later, legacy builder before that
    public Notification.Builder getMainChannelNotification(String title, String body, Bundle dataBundle)
    {
        // Choosing at run time keeps the O-only builder constructor from being called on older
        // devices.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return getMainChannelNotificationApi21(title, body, dataBundle);
        else
            return getMainChannelNotificationApi26(title, body, dataBundle);
    }
}
