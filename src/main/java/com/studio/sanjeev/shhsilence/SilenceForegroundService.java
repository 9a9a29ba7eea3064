/*
 * A started foreground service whose behaviour is chosen by the intent action.
 * "ACTION_START_FOREGROUND_SERVICE" posts an ongoing notification and enters the foreground.
 * "ACTION_STOP_FOREGROUND_SERVICE" leaves the foreground and stops the service. "ACTION_PAUSE",
 * sent by the notification's Stop button, stops the service and then calls
 * MainActivity.onServicePaused. The notification's Play button sends "ACTION_PLAY", which matches
 * no case, so that intent only reaches the return.
 */
package com.studio.sanjeev.shhsilence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class SilenceForegroundService extends Service {

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Only called on API 26 and above, where notification channels exist.
    private synchronized String createNotificationChannel()
    {
        String channelID = "ForegroundServiceChannel";
        String channelName = "Foreground Service Channel";

        NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);

        return channelID;
    }

    private void showForegroundNotification()
    {

        Intent mIntent = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity forward instead of stacking a new copy on
        // top.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent pauseIntent = new Intent(this, SilenceForegroundService.class);
        pauseIntent.setAction("ACTION_PAUSE");

        // Request code 1 and its own action keep this PendingIntent separate from the play intent
        // below, which uses request code 0.
        PendingIntent pPauseIntent = PendingIntent.getService(this, 1, pauseIntent, PendingIntent.FLAG_IMMUTABLE);

        // Below API 26 the channel ID stays empty; the builder still needs an argument there, but
        // the platform has no channels to use it.
        String channelID = "";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            channelID = createNotificationChannel();
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelID);


        builder.setWhen(System.currentTimeMillis());

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Shh.. Silence is running in background")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(R.drawable.ic_notification, "Stop", pPauseIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setOngoing(true);

        Intent playIntent = new Intent(this, SilenceForegroundService.class);
        playIntent.setAction("ACTION_PLAY");

        PendingIntent pPlayIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", pPlayIntent));

        // The notification ID passed to startForeground must be non-zero.
        startForeground(1, builder.build());
    }

    private void stopForegroundService()
    {
        // Passing true also removes the ongoing notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all handling and just returns the restart mode.
        if (intent !=null)
        {
            String action = intent.getAction();

            MainActivity activity = new MainActivity();
            switch (action)
            {
                case "ACTION_START_FOREGROUND_SERVICE":
                    showForegroundNotification();
                    Toast.makeText(getApplicationContext(), "Shh.. Silence is running in background", Toast.LENGTH_LONG)
                            .show();
                    break;
                case "ACTION_STOP_FOREGROUND_SERVICE":
                    stopForegroundService();
                    Toast.makeText(getApplicationContext(), "Shh.. Silence has stopped running", Toast.LENGTH_LONG)
                            .show();
                    break;
                // Stops the service first, then posts onServicePaused with the application context
                // through the MainActivity instance created above.
                case "ACTION_PAUSE":
                    stopForegroundService();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.onServicePaused(getApplicationContext());
                        }
                    });
                    break;
            }

        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so that action runs again.
        return Service.START_REDELIVER_INTENT;
    }
}
