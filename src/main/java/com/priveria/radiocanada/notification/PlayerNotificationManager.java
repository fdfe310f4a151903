/*
 * Builds the foreground media notification for PlayerService and receives the broadcasts its
 * buttons send. startNotification builds a notification, then registers this receiver for the
 * play, pause and stop actions and puts the service in the foreground. updateNotification rebuilds
 * the notification and reposts it under the same id. stopNotification undoes both steps, and
 * mStarted keeps register and unregister paired. Each build starts an asynchronous Picasso load of
 * the station image and reposts the notification with that image if it is still the newest. Button
 * taps arrive in onReceive and are forwarded as messages to the service's static handlers.
 */
package com.priveria.radiocanada.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer.ExoPlayer;
import com.priveria.radiocanada.MainActivity;
import com.priveria.radiocanada.R;
import com.priveria.radiocanada.player.PlayerService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Locale;

public class PlayerNotificationManager extends BroadcastReceiver {

    private static final String LOG_TAG = "NotificationManager.";

    /**
     * These action strings appear both in the PendingIntents and in the IntentFilter registered in
     * startNotification, so the two must match.
     */
    public static final String NOTIFY_PLAY = "play";
    public static final String NOTIFY_PAUSE = "pause";
    public static final String NOTIFY_STOP = "stop";
    /**
     * startForeground, notify and cancel all use this one id, so each update replaces the
     * notification on screen instead of adding another.
     */
    private static final int NOTIFICATION_ID = 6969;

    /**
     * All three PendingIntents share this request code. They stay distinct because their intents
     * differ by action.
     */
    private static final int REQUEST_CODE = 69;

    private static final String CHANNEL_ID = "media_playback_channel";

    private final PlayerService mService;
    /**
     * True only between a successful startNotification and the next stopNotification. It stops the
     * receiver from being registered twice or unregistered when it was never registered.
     */
    private boolean mStarted = false;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;

    private final NotificationManager mNotificationManager;

    private final int mNotificationColor;

    // The builder of the newest notification; an image that arrives late for an older one, or
    // after stop, is dropped.
    private NotificationCompat.Builder mLastBuilder;
    // Picasso holds its targets weakly, so the newest one is kept here until its image arrives.
    private Target mTarget;

    public PlayerNotificationManager(PlayerService service)
            throws RemoteException {

        mService = service;

        mNotificationColor = ContextCompat.getColor(mService, R.color.colorPrimary);
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        String pkg = service.getPackageName();
        // setPackage limits each broadcast to this app. FLAG_UPDATE_CURRENT reuses an existing
        // matching PendingIntent, while the stop intent uses FLAG_CANCEL_CURRENT, which cancels
        // any earlier one and creates it fresh.
        mPauseIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(NOTIFY_PAUSE).setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT);

        mPlayIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(NOTIFY_PLAY).setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT);

        mStopIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(NOTIFY_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all pending notifications
        mNotificationManager.cancelAll();
    }

    public void startNotification() {
        Log.d(LOG_TAG,"startpNotification called");

        // Nothing happens if the notification is already started or the player is idle. A later
        // call can still start it.
        if (!mStarted) {
            Notification notification = createNotification();

            if (notification != null) {
                IntentFilter filter = new IntentFilter();

                filter.addAction(NOTIFY_PAUSE);
                filter.addAction(NOTIFY_PLAY);
                filter.addAction(NOTIFY_STOP);
                // The receiver is registered before the notification goes up, so the buttons have
                // a listener once they are visible.
                mService.registerReceiver(this, filter);
                mService.startForeground(NOTIFICATION_ID, notification);

                mStarted = true;
            }
        }
    }

    public void stopNotification() {
        Log.d(LOG_TAG, "stopNotification called");

        if (mStarted) {
            mStarted = false;
            // Clearing the newest builder stops a late image callback from reposting the
            // notification after it has been cancelled.
            mLastBuilder = null;
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered. That exception is swallowed, and stopForeground still runs.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mService.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                //ignore if happens
            }

            // Passing true also removes the notification when the service leaves the foreground.
            mService.stopForeground(true);
        }
    }

    /**
     * Create Notification according to MediaPlayer State
     */
    private Notification createNotification() {
        // Create the (mandatory) notification channel when running on Android 8.0 or later.
        Log.d(LOG_TAG, "createNotification called");

        // No notification while the player is idle
        if(mService.getMediaPlayer().getPlaybackState() == ExoPlayer.STATE_IDLE){
            // Callers treat null as "nothing to show". startNotification then stays unstarted, and
            // updateNotification leaves the posted notification as it is.
            return null;
        }

        // The channel is created only when the device runs Android 8.0 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            createNotificationChannel();
        }

        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mService, CHANNEL_ID);

        // This image is decoded on every build. It shows until the station image loads, and it
        // remains if that load fails.
        Bitmap defaultImage = BitmapFactory.decodeResource(mService.getApplicationContext().getResources(), R.drawable.ic_drawer);

        Intent intent = new Intent(mService, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already at the top of its task rather than
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Only devices running Android 5.0 or 5.1 whose manufacturer name contains "huawei" take
        // the branch without MediaStyle.
        boolean isLollipopHuaweiDevice = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei");

        // Lollipop Huawei devices get the notification without MediaStyle
        if(isLollipopHuaweiDevice){

            notificationBuilder
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(defaultImage)
                    .setColor(mNotificationColor)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(mService, 0, intent, 0))
                    .setContentTitle(mService.getStation().getName());
        }else{

            // Compact-view indices 0 and 1 refer to the first two actions added below: play/pause
            // at index 0 and stop at index 1.
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(defaultImage)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0,1))
                    .setColor(mNotificationColor)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(mService, 0, intent, 0))
                    .setContentTitle(mService.getStation().getName());
        }



        // Information a mostrar en la notificacion
        if(mService.getStation().getCiudad() != null && mService.getStation().getFrecuencia() != null){
            // The text is "frequency - city" when both are present, or whichever one is present on
            // its own. When both are null, no text is set here.
            notificationBuilder.setContentText(mService.getStation().getFrecuencia() + " - " + mService.getStation().getCiudad());
        }else if(mService.getStation().getCiudad() == null && mService.getStation().getFrecuencia() != null){
            notificationBuilder.setContentText(mService.getStation().getFrecuencia());
        }else if(mService.getStation().getCiudad() != null && mService.getStation().getFrecuencia() == null){
            notificationBuilder.setContentText(mService.getStation().getCiudad());
        }

        // This runs after the station text is set, so while the player is still loading the
        // loading label replaces that text.
        addPlayPauseAction(notificationBuilder);
        notificationBuilder.addAction(
            R.drawable.ic_action_stop ,
            mService.getString(R.string.label_stop),
            mStopIntent);

        // The URL is the api_domain resource, then "/images/stations/", then the api_pais
        // resource, "/" and the station's image name.
        String url = mService.getApplicationContext().getResources().getString(R.string.api_domain)+ "/images/stations/" + mService.getApplicationContext().getResources().getString(R.string.api_pais) +"/" + mService.getStation().getImagen();
        // On success the builder is rebuilt with the image and posted under the same id, replacing
        // the notification returned below unless a newer one was built since; on failure the
        // default image stays.
        mLastBuilder = notificationBuilder;
        Target target = new Target() {
            @Override

            // Callback que se utiliza para cuando la imagen se carga correctamente
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

                Log.d(LOG_TAG,"onBitmapLoaded.Imagen cargada");

                // The bitmap is set on the builder even when it is stale. The notification is
                // reposted only if no newer build or stop has happened since.
                notificationBuilder.setLargeIcon(bitmap);
                if (notificationBuilder == mLastBuilder)
                    mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.d(LOG_TAG,"onBitmapFailed.");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d(LOG_TAG,"onPrepareLoad.");
            }};
        // Keeping the target in a field holds it strongly until Picasso delivers the image, and
        // each new build replaces it.
        mTarget = target;
        Picasso.get().load(url).into(target);

        // The notification returned here always carries the default image. The station image can
        // only arrive through the callback above.
        return notificationBuilder.build();
    }

    /**
     * Add a play or pause button,
     * depending on current playing state
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder){
        String label;
        int icon;
        PendingIntent intent;
        final int playbackState =mService.getMediaPlayer().getPlaybackState();
        Log.d("PlaybackState", playbackState+"");
        // States before STATE_READY show a loading label with no icon (0) and no intent, so the
        // button does nothing until ready.
        if(playbackState < ExoPlayer.STATE_READY){
            label = mService.getString(R.string.label_loading);
            icon = 0;
            intent = null;
            builder.setContentText(label);
        }else {
            // Once the player is ready, playWhenReady being true means playback is running, so a
            // pause button is shown; otherwise a play button is shown.
            if (mService.getMediaPlayer().getPlayWhenReady()) {
                label = mService.getString(R.string.label_pause);
                icon = R.drawable.ic_action_pause;
                intent = mPauseIntent;
            } else {
                label = mService.getString(R.string.label_play);
                icon = R.drawable.ic_action_play;
                intent = mPlayIntent;
            }
        }
        // Exactly one action is added on every path, which keeps play/pause at index 0 for the
        // compact view.
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Update the state based on a change
     *
     */
    public void updateNotification() {
        // Create the notification.
        final Notification notification = createNotification();

        // Unlike startNotification, this posts without checking mStarted.
        if (notification != null) {
            // Notify
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(LOG_TAG, "onReceive is called." + intent.getAction());
        // A broadcast with no action is ignored. Play and pause are sent as the text of the
        // matching string resources, and stop sends an empty message to the exit handler.
        if (intent.getAction()!=null){
            if (intent.getAction().equals(NOTIFY_PLAY)){
                sendMessage(context.getResources().getString(R.string.play));
            }else if (intent.getAction().equals(NOTIFY_PAUSE)){
                sendMessage(context.getResources().getString(R.string.pause));
            }else if (intent.getAction().equals(NOTIFY_STOP)){
                PlayerService.EXIT_HANDLER.sendMessage(Message.obtain());
            }
        }
    }

    private static void sendMessage(String str){
        try {
            // The message is sent with what set to 0 and the label text as its object. Any
            // exception during the send is swallowed, so a failed tap produces no effect and no
            // error.
            PlayerService.PLAY_PAUSE_HANDLER.sendMessage(PlayerService.PLAY_PAUSE_HANDLER.obtainMessage(0, str));
        } catch (Exception e){
            //Podemos ignorar si ocurre esta excepcion
        }
    }

    /**
     * Creates Notification Channel. This is required in Android O+ to display notifications.
     */
    private void createNotificationChannel() {
        // The channel is created only once. A later build finds it by id and skips creation. Low
        // importance means the channel makes no sound, and badges are turned off.
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID,
                            "Media Playback",
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription("Playback controls");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
