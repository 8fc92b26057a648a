package com.valranex.input;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.valranex.EmuEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Streams the core's sound (16-bit PCM, interleaved stereo) through an AudioTrack at the core's
 * sample rate. While it plays unmuted, its blocking writes pace the game loop (see FrameLimiter).
 */
public class AudioOutput {
    /**
     * Buffer length: LOW keeps the delay shortest, HIGH buffers most against underruns.
     */
    public enum AudioQuality {
        LOW(1), NORMAL(2), HIGH(4);

        private final int bufferFactor;

        AudioQuality(int bufferFactor) {
            this.bufferFactor = bufferFactor;
        }
    }

    public enum VolumeAdjust {
        AUDIO_VOLUME_LEVEL_UP,
        AUDIO_VOLUME_LEVEL_DOWN
    }

    private final AudioManager manager;
    private final AudioQuality quality;
    private final float volume;
    private AudioTrack track;
    private int bufferFrames;
    private long framesWritten;
    private long lastWriteNanos;
    private boolean playing;
    private boolean muted;
    private byte[] bytes = new byte[0];

    /**
     * @param volume gain of the track in percent, e.g. 50 plays at half gain.
     */
    public AudioOutput(AudioManager manager, AudioQuality quality, int volume) {
        this.manager = manager;
        this.quality = quality;
        this.volume = volume / 100f;
    }

    /**
     * Creates a new track in place of any previous one. It stays silent until play() or resume().
     */
    public void init() {
        release();
        int rate = EmuEngine.getSoundRate();
        int size = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT) * quality.bufferFactor;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track.setStereoVolume(volume, volume);
        // 4 bytes per stereo frame.
        bufferFrames = size / 4;
        framesWritten = 0;
    }

    public void play() {
        track.play();
        playing = true;
    }

    public void pause() {
        track.pause();
        playing = false;
    }

    public void resume() {
        track.play();
        playing = true;
    }

    /**
     * True while the track is not playing: after pause(), stop() or a fresh init().
     */
    public boolean isPaused() {
        return !playing;
    }

    public void stop() {
        track.stop();
        playing = false;
    }

    public void release() {
        if (track != null) {
            track.release();
            track = null;
        }
        playing = false;
    }

    /**
     * From now on nothing is written, so the frames are paced by FrameLimiter alone.
     */
    public void mute() {
        muted = true;
    }

    /**
     * Raises or lowers the media volume one step and shows the system volume bar.
     */
    public void adjustVolume(VolumeAdjust adjust) {
        manager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                adjust == VolumeAdjust.AUDIO_VOLUME_LEVEL_UP
                        ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Writes the first samples shorts (left and right interleaved) of buffer, blocking until the
     * track has taken them. Nothing is written while muted or not playing.
     */
    public void write(short[] buffer, int samples) {
        if (muted || !playing) {
            lastWriteNanos = 0;
            return;
        }
        if (bytes.length < samples * 2) {
            bytes = new byte[samples * 2];
        }
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().put(buffer, 0, samples);
        long start = System.nanoTime();
        track.write(bytes, 0, samples * 2);
        lastWriteNanos = System.nanoTime() - start;
        framesWritten += samples / 2;
    }

    /**
     * @return whether the sound paces the frames: playing and not muted, so writes block.
     */
    public boolean isPacing() {
        return playing && !muted;
    }

    /**
     * @return whether the track runs short: less than half its buffer is still queued.
     */
    public boolean isRunningShort() {
        long played = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        return framesWritten - played < bufferFrames / 2;
    }

    /**
     * @return the nanoseconds the last write blocked.
     */
    public long getLastWriteNanos() {
        return lastWriteNanos;
    }
}
