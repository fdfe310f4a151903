/* Stand-in for ExoPlayer r1 (com.google.android.exoplayer.util.Util): the stream types. */
package com.google.android.exoplayer.util;

public final class Util {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
}
