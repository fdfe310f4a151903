/* Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no registry serves here: the
   playback states that PlayerService and the notification read. */
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}
