// Stands in for Android 10+'s playback capture (AudioPlaybackCaptureConfiguration: an audio-policy
// mix whose sink is an AudioRecord): Robolectric's audio service registers no policy, so building
// such a record fails. This shadow builds a plain AudioRecord in the requested format instead;
// Robolectric's ShadowAudioRecord then reads from the source Host.install sets.
package tr.pelverel.robolectric

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(AudioRecord.Builder::class)
class ShadowPlaybackCapture {
    @RealObject
    private lateinit var real: AudioRecord.Builder

    @Implementation
    protected fun buildAudioPlaybackCaptureRecord(): AudioRecord {
        val f = ReflectionHelpers.getField<AudioFormat>(real, "mFormat")
        return AudioRecord(MediaRecorder.AudioSource.DEFAULT, f.sampleRate, f.channelMask, f.encoding, 32 * 1024)
    }
}
