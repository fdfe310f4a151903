/* Stand-in for ExoPlayer r1's demo HlsRendererBuilder (m3u8 streams): holds what to play. */
package com.priveria.radiocanada.player;

import android.content.Context;

public class HlsRendererBuilder extends DemoPlayer.RendererBuilder {
    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(userAgent, url);
    }
}
