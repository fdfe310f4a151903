/* Stand-in for ExoPlayer r1's demo ExtractorRendererBuilder (plain streams): holds what to play. */
package com.priveria.radiocanada.player;

import android.content.Context;
import android.net.Uri;

public class ExtractorRendererBuilder extends DemoPlayer.RendererBuilder {
    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        super(userAgent, uri.toString());
    }
}
