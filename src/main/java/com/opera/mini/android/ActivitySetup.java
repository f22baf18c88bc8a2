/*
 * Points the activity's hardware volume keys at the music audio stream; init keeps no state.
 */
package com.opera.mini.android;

import android.media.AudioManager;

/**
 * What the activity is given once its platform exists: the volume keys set the media volume.
 */
final class ActivitySetup {
    private ActivitySetup() {
    }

    static void init(MainActivity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
