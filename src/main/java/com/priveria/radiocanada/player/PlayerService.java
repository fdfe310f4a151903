/*
 * Keeps one audio player per bound screen, building it for the current station's stream and
 * driving it from client commands, phone calls, headphone unplugging and notification actions.
 * onStartCommand must run before initializePlayer, since it creates the notification manager and
 * the static handlers that initializePlayer and the notification use. setClient must also be
 * called before any playback, because player, call and noisy events report straight to the client.
 * Failures retry the same station through its alternate urls, counted by numErrors and capped by
 * maxErrors, before an error report is posted. releaseMediaPlayer undoes the player, receiver,
 * Wi-Fi lock and wake lock together and marks the next start as needing prepare.
 */
package com.priveria.radiocanada.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;
import com.priveria.radiocanada.R;
import com.priveria.radiocanada.httprequest.HttpRequestOk;
import com.priveria.radiocanada.notification.PlayerNotificationManager;
import com.priveria.radiocanada.stations.Station;
import com.priveria.radiocanada.toast.CustomToast;
import com.priveria.radiocanada.util.UtilData;

import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.FormBody;

/**
 * Service que contiene el objeto del reproductor y controla todas las acciones
 * que realiza el usuario en la interfaz del reproductor.
 */
public class PlayerService extends Service implements DemoPlayer.Listener {

    // Permite que los componentes puedan acceder a los métodos
    // de este servicio.
    private final Binder mBinder = new PlayerBinder();
    public static final String LOG_TAG = "PlayerService";
    //vrbles
    public static Handler PLAY_PAUSE_HANDLER = null;
    /**
     * Also replaced on every onStartCommand; any message releases the player and tells the client
     * the notification was closed.
     */
    public static Handler EXIT_HANDLER = null;
    private DemoPlayer mMediaPlayer;
    private IPlayerServiceClient mClient;
    /**
     * True whenever there is no prepared player, so the next initializePlayer calls prepare
     * exactly once.
     */
    private boolean playerNeedsPrepare = true;

    /**
     * Start time of the last initializePlayer, used only to log how long each state change took.
     */
    private long initMs;
    //emisora
    private Station station = null;

    /**
     * Failures on the current station since it last reached the ready state; it also selects which
     * url the next retry uses.
     */
    private int numErrors = 0;
    /**
     * Retries allowed before giving up; it becomes 2 when a station has both alternate urls.
     */
    private int maxErrors = 1;
    /**
     * Id of the station last initialized, or -1 before any, used to tell a retry from a station
     * switch.
     */
    private int beforeStation = -1;

    private WakeLock wakeLock = null;
    private WifiLock wifiLock = null;
    /**
     * False only when playback was paused by a phone call, which lets call-idle resume it; a user
     * pause or unplugged headphones set it true so playback stays paused after a call.
     */
    private Boolean pausedByUser = true;

    private PlayerNotificationManager mPlayerNotificationManager = null;
    private TelephonyManager tm;

    private IntentFilter intentFilter = new IntentFilter(
            AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Call-state events reach phoneStateListener from here until onDestroy switches listening
        // off with LISTEN_NONE.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        releaseMediaPlayer();
        stopSelf();
    }

    //Listener para las llamadas telefonicas
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both pause only a player that is set to play, so an already
            // paused stream keeps its pausedByUser value.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //incoming call
                if (mMediaPlayer != null && isStarted()) {
                    pausedByUser = false;
                    pauseMediaPlayer();
                    mClient.updateButtons(false, true);
                    Log.i(LOG_TAG, "State : RING RING");
                }
            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold
                if (mMediaPlayer != null && isStarted()) {
                    pausedByUser = false;
                    pauseMediaPlayer();
                    mClient.updateButtons(false, true);
                    Log.i(LOG_TAG, "State : OFFHOOK");
                }
            }

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                //The phone is neither ringing nor in a call
                if (mMediaPlayer != null && isPaused() && !pausedByUser) {
                    startMediaPlayer();
                    Log.i(LOG_TAG, "State : IDLE");
                }
            }
        }
    };
    /*
    * Listener del Reproductor, cuaqluier evento debe ser controlado aquí, afecta al player
    * */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";

        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                // A station that plays gets all its retries back for a later error.
                numErrors = 0;
                // Actualiza la notificación cuando el objeto del reproductor
                // comienza la reproducción
                mPlayerNotificationManager.updateNotification();
                // Ready is the one state that reports success to the client and shows the pause
                // button.
                mClient.onInitializePlayerSuccess();
                mClient.updateButtons(false, false);
                break;
            default:
                text += "unknown";
                break;
        }
        long currentMillis = System.currentTimeMillis();
        Log.d(LOG_TAG, "@onStateChanged" + text + ", Ms Time=" + String.valueOf(currentMillis - initMs));
    }

    @Override
    public void onError(Exception e) {
        Log.d(LOG_TAG, "@onError:" + station.getId() + "-" + station.getName() + "-" + UtilData.decrypt(station.getUrl()));
        // Trace with three urls: the first failure gives numErrors 1, which is within maxErrors 2,
        // so the player is rebuilt on url2; the second gives 2 and uses url3; the third gives 3
        // and is reported. With only the main url and maxErrors 1, the first failure retries the
        // same url and the second is reported.
        this.numErrors++;
        releaseMediaPlayer();

        if (numErrors <= maxErrors) {
            // The player is released and cleared so initializePlayer builds a new one and prepares
            // it.
            mMediaPlayer = null;
            initializePlayer(station);
        } else {
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            final String stacktrace = result.toString();

            // The report identifies the station and device and carries the exception message and
            // the full stack trace from the writer above.
            FormBody requestBody = new FormBody.Builder()
                    .add("id_emisora", Integer.toString(station.getId()))
                    .add("manufacturer", Build.MANUFACTURER)
                    .add("device", Build.MODEL)
                    .add("message", String.valueOf(e.getMessage()))
                    .add("stacktrace", stacktrace)
                    .add("api", String.valueOf(Build.VERSION.SDK_INT))
                    .build();
            CustomToast toast = new CustomToast(getApplicationContext());
            toast.Warning(getResources().getString(R.string.station_error_desc), Gravity.CENTER, Toast.LENGTH_LONG);
            HttpRequestOk client = new HttpRequestOk(getApplicationContext());
            try {
                // A failure while posting the report is only printed, so the toast and client
                // notice still happen.
                client.runPostErrorRequest(requestBody, getResources().getString(R.string.api_domain) + "/" + getResources().getString(R.string.api_version) + "/error");
            } catch (Exception exController) {
                exController.printStackTrace();
            }
            mClient.onError();
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    public DemoPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /*
    * Obtiene el renderizador correcto
    * */
    private DemoPlayer.RendererBuilder getRendererBuilder(int contentType, Uri contentUri) {
        // The device's default HTTP user agent, used for DASH and plain streams.
        String userAgent = System.getProperty("http.agent");

        switch (contentType) {
            // Audio .mpd
            case Util.TYPE_DASH:
                return new DashRendererBuilder(this, userAgent, contentUri.toString(), new WidevineTestMediaDrmCallback(null, null));
            // Audio m3u8
            case Util.TYPE_HLS:
                return new HlsRendererBuilder(this, "AppleCoreMedia/1.0.0.12H141 (iPhone Simulator; U; CPU OS 8_4 like Mac OS X; en_us)", contentUri.toString());
            // Audio normal
            case Util.TYPE_OTHER:
                return new ExtractorRendererBuilder(this, userAgent, contentUri);
            default:
                // Only the three types chosen in initializePlayer reach this method.
                throw new IllegalStateException("Exoplayer : Unsupported type: " + contentType);
        }
    }

    /*
    * Inicializando el reproductor, usa el renderer  como reproductor de audio/video
    * Método en DemoPlayer es que decodifica los chunks de audio/video.
    * */
    public void initializePlayer(Station outlet) {
        this.station = outlet;
        Uri contentUri;
        String url = UtilData.decrypt(outlet.getUrl());
        String url2 = outlet.getUrl2();
        String url3 = outlet.getUrl3();
        if (url2 != null && url3 != null) {
            maxErrors = 2;
            Log.d(LOG_TAG, "@initializePlayer.Número de urls :" + 3);
        }
        // Switching to another station starts again from zero and from the first url; a retry on
        // the same station keeps its error count.
        if (this.beforeStation == -1 || beforeStation != outlet.getId()) {
            this.beforeStation = outlet.getId();
            this.numErrors = 0;
        }
        // The url falls back to the main one when the alternate for the current error count is
        // missing.
        if (numErrors == 1 && outlet.getUrl2() != null) {
            url = UtilData.decrypt(outlet.getUrl2());
            Log.d(LOG_TAG, "@initializePlayer.Número de urls :" + 2);
        } else if (numErrors == 2 && outlet.getUrl3() != null) {
            url = UtilData.decrypt(outlet.getUrl3());
        }
        Log.d(LOG_TAG, "@initializePlayer.La url a reproducir es : " + url);
        initMs = System.currentTimeMillis();
        int type;
        // Type is chosen by substring, checked in this order: a url containing "m3u8" anywhere is
        // HLS even if it also contains ".mpd"; anything matching neither goes to the extractor
        // builder.
        if (url.contains("m3u8")) {
            type = Util.TYPE_HLS;
        } else if (url.contains(".mpd")) {
            type = Util.TYPE_DASH;
        } else {
            type = Util.TYPE_OTHER;
        }
        contentUri = Uri.parse(url);

        DemoPlayer.RendererBuilder rendererBuilder = getRendererBuilder(type, contentUri.buildUpon().build());
        // A builder is only given to a newly created player; an existing player keeps the one it
        // was built with.
        if (mMediaPlayer == null) {
            mMediaPlayer = new DemoPlayer(rendererBuilder);
            mMediaPlayer.addListener(this);
            playerNeedsPrepare = true;
        }

        if (playerNeedsPrepare) {
            // Vinculamos el reproductor al rederer y preparamos para la reproducción
            mMediaPlayer.prepare();

            playerNeedsPrepare = false;
        }

        if (wifiLock == null) {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                    createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOG_TAG);
            // Reference counted, so each acquire needs its own release; the null check means this
            // one is acquired once until releaseMediaPlayer clears it.
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }

        if (wakeLock == null) {
            wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).
                    newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            // The timeout is in milliseconds, so the CPU wake lock lets go by itself after ten
            // minutes if it is not released first.
            wakeLock.acquire(600000);
        }

        mMediaPlayer.setPlayWhenReady(true);

        // Inicio el servicio de notificación
        mPlayerNotificationManager.startNotification();
        registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PLAY_PAUSE_HANDLER = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // A message whose obj is not a String fails this cast, and a null obj fails the
                // comparison below.
                final String data = (String) msg.obj;

                if (data.equalsIgnoreCase(getResources().getString(R.string.play))) {
                    pausedByUser = false;
                    // Play works with no player too: startMediaPlayer then builds one for the
                    // stored station.
                    startMediaPlayer();
                } else {
                    if (mMediaPlayer != null) {
                        if (data.equalsIgnoreCase(getResources().getString(R.string.pause))) {
                            pausedByUser = true;
                            pauseMediaPlayer();
                            mClient.updateButtons(false, true);
                        }
                    }
                }
                Log.d(LOG_TAG, "@onStartCommand.PLAY_PAUSE_HANDLER: " + data);
                // Returning false lets the Handler run its own handleMessage as well after this
                // callback.
                return false;
            }
        });

        EXIT_HANDLER = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                releaseMediaPlayer();
                mClient.OnNotificationCerrar();
                Log.d(LOG_TAG, "@onStartCommand.EXIT_HANDLER: " + msg.obj);
                return false;
            }
        });

        //iniciamos el player de notificación
        try {
            // Kept across repeated start commands so only one notification manager exists for the
            // service.
            if (mPlayerNotificationManager == null) {
                mPlayerNotificationManager = new PlayerNotificationManager(this);
                Log.d(LOG_TAG, "@onStartCommand:Notification call");
            } else {
                Log.d(LOG_TAG, "@onStartCommand:Notification not called");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "@onStartCommand:START_STICKY");
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    //Pausa la reproducción
    public void pauseMediaPlayer() {
        Log.d(LOG_TAG, "@pauseMediaPlayer() called");
        // With no player this does nothing, so the notification is not touched.
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlayWhenReady(false);
            mPlayerNotificationManager.updateNotification();
        }
    }

    public void setClient(IPlayerServiceClient client) {
        mClient = client;
    }

    public void startMediaPlayer() {
        Log.d(LOG_TAG, "@startMediaPlayer() called");

        if (mMediaPlayer != null) {
            mMediaPlayer.setPlayWhenReady(true);
            mPlayerNotificationManager.updateNotification();
        } else {
            // Rebuilds the player for the last station, for example after EXIT_HANDLER released
            // it.
            initializePlayer(station);
        }
    }

    public void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            // The notification is stopped before the player is released, and only when a player
            // exists.
            mPlayerNotificationManager.stopNotification();
            mMediaPlayer.release();
            mMediaPlayer = null;
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // it is caught so release can continue to the locks.
                unregisterReceiver(myNoisyAudioStreamReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "IllegalArgumentException unregistering receiver.");
            }
        }

        if (wifiLock != null) {
            if (wifiLock.isHeld())
                wifiLock.release();
            wifiLock = null;
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        }

        // Set even when there was no player, so the next initializePlayer always prepares.
        playerNeedsPrepare = true;
    }

    /**
     * Both checks read the play-when-ready flag rather than the buffering or ready state, and both
     * are false when there is no player.
     */
    public boolean isStarted() {
        return mMediaPlayer != null && mMediaPlayer.getPlayWhenReady();
    }

    public boolean isPaused() {
        return mMediaPlayer != null && !mMediaPlayer.getPlayWhenReady();
    }

    /*
    * Pausa la reproducción cuando la salida de audio se vuelve ruidosa (p. ej., auriculares desconectados).
    * */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.i(LOG_TAG, "BecomingNoisyReceiver");
                // Counted as a user pause so that a call ending later does not restart playback
                // through the speaker.
                pausedByUser = true;
                pauseMediaPlayer();
                mClient.updateButtons(false, true);
            }
        }
    }

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public void setPausedByUser(boolean isPaused) {
        // Lets a screen mark the current pause as the user's, or not, which decides whether
        // call-idle resumes it.
        this.pausedByUser = isPaused;
    }

}
