/*
 * Stand-in for the TV's audio output. Robolectric's audio track counts written audio as played at
 * once; this one plays it at the track's own rate, so a stream lasts as long as its audio does.
 * robolectric.properties installs it.
 */
package stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PlayingAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var played = 0.0
    private var lastNs = System.nanoTime()

    /** The frames played: the sample rate times the time spent playing, up to the frames written. */
    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = System.nanoTime()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - lastNs) * track.sampleRate / 1e9
        lastNs = now
        played = minOf(played, super.getPlaybackHeadPosition().toDouble())
        return played.toInt()
    }
}
