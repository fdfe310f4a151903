/* Stand-in for ExoPlayer r1's demo player, which no registry serves here. It renders nothing:
   prepare opens the stream that its renderer builder holds and reads its first bytes, then
   reports buffering and ready, or an error. Nothing is decoded and no sound is made. */
package com.priveria.radiocanada.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

public class DemoPlayer {

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * What to play: the stream's URL and the user agent to ask for it with.
     */
    public static class RendererBuilder {
        final String userAgent;
        final String url;

        RendererBuilder(String userAgent, String url) {
            this.userAgent = userAgent;
            this.url = url;
        }
    }

    private final RendererBuilder rendererBuilder;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean released = false;
    private int playbackState = ExoPlayer.STATE_IDLE;
    private boolean playWhenReady = false;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare() {
        setState(ExoPlayer.STATE_PREPARING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(rendererBuilder.url).openConnection();
                    if (rendererBuilder.userAgent != null)
                        connection.setRequestProperty("User-Agent", rendererBuilder.userAgent);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    InputStream in = connection.getInputStream();
                    int read = in.read(new byte[1024]);
                    in.close();
                    if (read < 0)
                        throw new IOException("empty stream");
                    report(ExoPlayer.STATE_BUFFERING, null);
                    report(ExoPlayer.STATE_READY, null);
                } catch (IOException e) {
                    report(0, new IOException("Cannot play " + rendererBuilder.url + ": " + e, e));
                }
            }
        }).start();
    }

    /**
     * Hands a state or an error to the listeners on the main thread, unless released by then.
     */
    private void report(final int state, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released)
                    return;
                if (error == null) {
                    setState(state);
                } else {
                    playbackState = ExoPlayer.STATE_IDLE;
                    for (Listener listener : listeners)
                        listener.onError(error);
                }
            }
        });
    }

    private void setState(int state) {
        playbackState = state;
        for (Listener listener : listeners)
            listener.onStateChanged(playWhenReady, state);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            setState(playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void release() {
        released = true;
        playbackState = ExoPlayer.STATE_IDLE;
    }
}
