/* Stand-in for ExoPlayer r1's demo DashRendererBuilder (mpd streams): holds what to play. */
package com.priveria.radiocanada.player;

import android.content.Context;

public class DashRendererBuilder extends DemoPlayer.RendererBuilder {
    final WidevineTestMediaDrmCallback drmCallback;

    public DashRendererBuilder(Context context, String userAgent, String url, WidevineTestMediaDrmCallback drmCallback) {
        super(userAgent, url);
        this.drmCallback = drmCallback;
    }
}
