/*
 * Stand-in for the sound device (a device that can't be had here): a Robolectric shadow of
 * AudioTrack, registered in src/test/resources/robolectric.properties, whose track plays at its
 * sample rate on the real clock. Written frames (handed on to the host's audio data listeners) queue in a buffer of the track's size; a blocking
 * write waits while they would overflow it; the play head counts the frames played since play(),
 * never past what was written; pause() and stop() halt it. Nothing is heard. 16-bit PCM (what the
 * app writes) only.
 */
package device;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
	private static final long SECOND = 1_000_000_000L;

	@RealObject private AudioTrack track;
	/* frames written and played; while playing, head counts on from the time since */
	private long written, head, since;
	private boolean playing;

	/** Moves the play head on by the time played, up to what was written. */
	private void advance() {
		long now = System.nanoTime();
		if (!playing) { return; }
		long frames = (now - since) * track.getSampleRate() / SECOND;
		if (head + frames >= written) {
			head = written;
			since = now;
		} else {
			head += frames;
			since += frames * SECOND / track.getSampleRate();
		}
	}

	private synchronized void halt() {
		advance();
		playing = false;
		notifyAll();
	}

	@Implementation
	protected synchronized void native_start() {
		advance();
		since = System.nanoTime();
		playing = true;
	}

	@Implementation protected void native_pause() { halt(); }
	@Implementation protected void native_stop() { halt(); }
	@Implementation protected void native_release() { halt(); }

	@Implementation
	@Override
	protected synchronized int getPlaybackHeadPosition() {
		advance();
		return (int) head;
	}

	/** Queues what fits; a blocking write waits for room while the track plays. */
	@Implementation
	@Override
	protected synchronized int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
		int frameBytes = 2 * track.getChannelCount(), rate = track.getSampleRate();
		long capacity = track.getBufferSizeInFrames(), frames = size / frameBytes, done = 0;
		while (done < frames) {
			advance();
			long room = capacity - (written - head), wanted = Math.min(frames - done, capacity);
			if (room > 0) {
				long n = Math.min(room, frames - done);
				super.native_write_byte(data, offset + (int) (done * frameBytes), (int) (n * frameBytes), format, blocking);
				written += n;
				done += n;
				continue;
			}
			if (!blocking || !playing) { break; }
			long nanos = (wanted - room) * SECOND / rate + 1;
			try {
				wait(nanos / 1_000_000, (int) (nanos % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return (int) (done * frameBytes);
	}
}
