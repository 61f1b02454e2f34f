// Part of the media session stand-in: an empty shadow of MediaController, so that Robolectric's
// own ShadowMediaController steps aside and the real controller talks to ShadowMediaSessionService.
package com.aldeto.anewfree.host;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

@Implements(MediaController.class)
public class ShadowMediaControllerReal {
}
