/* Stand-in for ExoPlayer r1's demo WidevineTestMediaDrmCallback: holds the ids it is given, as
   nothing here is decrypted. */
package com.priveria.radiocanada.player;

public class WidevineTestMediaDrmCallback {
    final String contentId;
    final String provider;

    public WidevineTestMediaDrmCallback(String contentId, String provider) {
        this.contentId = contentId;
        this.provider = provider;
    }
}
