/*
 * Posts one reminder notification each time the service is started, then stops itself.
 * onStartCommand gets the notification manager and, on Android 8 and later, registers the reminder
 * channel before building on it. It builds a notification whose tap opens MainActivity, posts it
 * under a fixed id and asks to stop for this start id. No state is kept between starts, and
 * binding is refused.
 */
package services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.norlalor.peppo8.R;
import com.norlalor.peppo8.activity.MainActivity;

/**
 * Started by MainFragment's daily 17:30 alarm: posts a reminder notification that opens the app,
 * then stops.
 */
public class ReminderService extends Service {

    /**
     * Channel id used both to register the channel and to build the notification on Android 8 and
     * later.
     */
    public static final String CHANNEL_ID = "reminder";
    /**
     * Fixed id, so a new reminder replaces one still shown instead of adding a second.
     */
    public static final int NOTIFICATION_ID = 1730;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android 8 a notification is only shown on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists adds no second channel, so registering on
            // every start is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.reminder_title), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts and
        // updates it in place.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // setAutoCancel dismisses the notification once the user taps it to open the app.
        builder.setSmallIcon(R.drawable.main_icon_collections_selected)
                .setContentTitle(getString(R.string.reminder_title))
                .setContentText(getString(R.string.reminder_text))
                .setContentIntent(open)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());

        // stopSelf with the start id stops the service only if no later start has arrived since.
        stopSelf(startId);
        // START_NOT_STICKY: if the process is killed the service is not restarted, and the next
        // alarm starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }
}
