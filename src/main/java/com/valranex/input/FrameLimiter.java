package com.valranex.input;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valranex.EmuEngine;
import com.matsuemulator.psxlite.R;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

public class FrameLimiter {
    /**
     * Each row is a six-frame mask where true means draw, ordered from drawing every frame down to
     * drawing one frame in six.
     */
    private static boolean[][] SKIP_PATTERNS = {
            {true, true, true, true, true, true},
            {true, true, true, true, true, false},
            {true, true, false, true, true, false},
            {true, false, true, false, true, false},
            {true, false, false, true, false, false},
            {true, false, false, false, false, false}
    };

    private double speed;
    private int phase;
    private FrameSkipMode skipMode;
    private TextView fpsView;
    private AudioOutput audioOutput;
    private Boolean showFps;
    private Handler handler;
    private final String tag = "EmuFps";
    private final int drawnBucket = 0;
    private final int skippedBucket = 1;
    private int[] bucketCounts;
    private long frameIntervalNanos;
    private long startTime;
    private long[][] frameTimes;
    private boolean[] skipPattern;
    private boolean allowSkip;
    private boolean skipping;
    private int patternIndex;
    private double targetFps;
    private int frameCounter;
    private long elapsedNanos;
    private double measuredFps;
    private int drawnFrames;
    private int skippedFrames;

    public FrameLimiter(FrameLayout container, Handler handlerArg) {
        handler = handlerArg;
        fpsView = container.findViewById(R.id.tv_fps);
    }

    /**
     * Integer mean. The array is fixed at six entries, so there is no division by zero.
     */
    private long average(long[] data) {
        long sum = 0;
        for (int i = 0; i < data.length; ++i) {
            sum += data[i];
        }
        return sum / data.length;
    }

    /**
     * This estimates the cost of six frames. With 4 draws at 20 ms and 2 skips at 5 ms, it gives
     * 90 ms.
     */
    private long weightedSum(boolean[] pattern, long drawWeight, long skipWeight) {
        long sum = 0;
        for (int i = 0; i < pattern.length; ++i) {
            sum += pattern[i] ? drawWeight : skipWeight;
        }
        return sum;
    }

    private void updateFpsText(double targetFps, double fps) {
        if (handler != null) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(3);
            final String msg =
                nf.format(fps) + "/" +
                nf.format(targetFps) + " : " +
                String.valueOf(drawnFrames) + "/" +
                String.valueOf(skippedFrames);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    fpsView.setText(msg);
                    fpsView.setTextSize(10f);
                    fpsView.setTextColor(Color.RED);
                }
            });
        }
    }

    private void recordFrame(long frameLength) {
        int bucket = skippedBucket;

        skipping = false;
        if (allowSkip && audioOutput.isPacing()
                && skipMode == FrameSkipMode.AUTO && audioOutput.isRunningShort()) {
            skipping = true;
        }

        if (shouldDrawFrame()) {
            drawnFrames++;
            bucket = drawnBucket;
        } else {
            skippedFrames++;
        }

        // Each bucket is a six-slot ring of recent frame lengths, split into drawn and skipped
        // frames.
        frameTimes[bucket][bucketCounts[bucket]] = frameLength;
        bucketCounts[bucket] = (bucketCounts[bucket] + 1) % 6;

        patternIndex = (patternIndex + 1) % 6;

        // Sample frames updated.
        if (patternIndex == 0 && skipMode == FrameSkipMode.AUTO && speed == 1.0) {
            adjustSkipPattern();
        }
    }

    private void adjustSkipPattern() {
        long drawWeight = average(frameTimes[drawnBucket]);
        long skipWeight = average(frameTimes[skippedBucket]);

        // Loop over the bit masks for painting and skipping.
        int index = 0;
        // Picks the first pattern whose estimated six-frame cost fits in six frame intervals. If
        // none does, the pattern drawing one frame in six is kept.
        for (index = 0; index < 6; ++index) {
            if (weightedSum(SKIP_PATTERNS[index], drawWeight, skipWeight)
                <= 6 * frameIntervalNanos) {
                break;
            }
        }

        if (index == 6) {
            index = 5;
        }

        skipPattern = SKIP_PATTERNS[index];
        patternIndex = 0;
    }

    private void updateFps() {
        // Rounds targetFps, so 59.94 becomes 60. The modulo would throw if targetFps were below
        // 0.5.
        int roundedFps = (int) (targetFps + 0.5);

        // Update the frame count.
        frameCounter = (frameCounter + 1) % roundedFps;
        long currentTime = System.nanoTime();
        long frameLength = currentTime - startTime;
        // Above normal speed, startTime marks the start of a group of frames, so the time is
        // added once a group, on its sync frame.
        if (phase == 0) {
            elapsedNanos += frameLength;
        }

        if (frameCounter == 0) {
            try {
                // Floating-point division never throws, so zero elapsed time yields infinity
                // rather than reaching the catch.
                measuredFps = roundedFps / (elapsedNanos / 1000000000.0);
            } catch (ArithmeticException e) {
                measuredFps = targetFps;
            }
            if (showFps) {
                updateFpsText(targetFps, measuredFps);
            }
            elapsedNanos = 0;
            drawnFrames = 0;
            skippedFrames = 0;
        }
    }

    public void beginFrame() {
        // Above normal speed, only one frame in (int) speed starts timing. Speed 3 times each
        // third frame.
        if (speed > 1.0) {
            if (phase == 0) {
                startTime = System.nanoTime();
            }
            phase = (phase + 1) % (int) speed;
        } else {
            startTime = System.nanoTime();
            phase = 0;
        }
    }

    public void reset(double emuSpeed) {
        speed = emuSpeed;
        phase = 0;
        startTime = 0L;
        frameCounter = 0;
        elapsedNanos = 0L;
        measuredFps = 0.0;
        drawnFrames = 0;
        skippedFrames = 0;
        skipping = false;
        patternIndex = 0;
        frameTimes = new long[2][6];
        bucketCounts = new int[2];
        bucketCounts[drawnBucket] = 0;
        bucketCounts[skippedBucket] = 0;
    }

    public void start(FrameSkipMode newSkipMode, AudioOutput newAudioOutput,
                      boolean newShowFps, boolean newAllowSkip) {
        targetFps = EmuEngine.getFps();
        Log.i(tag, "Emu target fps = " + targetFps);

        // One second divided by the target rate. At 60 fps this is 16666666 ns.
        frameIntervalNanos = (long) Math.floor(
                TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS) / targetFps);

        // Always false here. The interval is computed before this override would apply.
        if ("PSX".equals("WSC")) {
            targetFps = 60;
            Log.i(tag, "WSC Emu target fps rewrited = " + targetFps);
        }

        audioOutput = newAudioOutput;
        allowSkip = newAllowSkip;
        skipping = false;
        skipMode = newSkipMode;
        showFps = newShowFps;

        speed = 1.0;
        phase = 0;
        startTime = 0L;
        frameCounter = 0;
        elapsedNanos = 0L;
        measuredFps = 0.0;
        drawnFrames = 0;
        skippedFrames = 0;
        frameTimes = new long[2][6];
        bucketCounts = new int[2];
        bucketCounts[drawnBucket] = 0;
        bucketCounts[skippedBucket] = 0;
        patternIndex = 0;

        switch (skipMode) {
            case OFF:
                skipPattern = SKIP_PATTERNS[0];
                break;

            case SKIP1:
                skipPattern = SKIP_PATTERNS[3];
                break;

            case SKIP2:
                skipPattern = SKIP_PATTERNS[4];
                break;

            case SKIP3:
                skipPattern = SKIP_PATTERNS[5];
                break;

            default:
                skipPattern = SKIP_PATTERNS[0];
                break;
        }
    }

    public boolean waitForNextFrame() {
        if (phase == 0) {
            long elapsedTime = System.nanoTime() - startTime;
            if (audioOutput.isPacing()) {
                // While audioOutput.isPacing() holds, the time reported by getLastWriteNanos() is
                // excluded from the frame length.
                elapsedTime -= audioOutput.getLastWriteNanos();
            }
            // A non-positive elapsed time skips recording and sleeping, and also skips the fps
            // update.
            if (elapsedTime <= 0L) {
                // Not ready yet.
                return true;
            } else {
                recordFrame(elapsedTime);
            }

            // Sleeps only when isPacing() is false. Sub-millisecond remainders are dropped.
            if (!audioOutput.isPacing()) {
                long sleepNanos = frameIntervalNanos - elapsedTime;
                long sleepMillis = sleepNanos / 1000000L;
                try {
                    if (sleepMillis > 0L) {
                        Thread.sleep(sleepMillis);
                    }
                } catch (InterruptedException e) {
                    // An interrupt makes the caller see false. The fps update does not run.
                    return false;
                }
            }
        }

        updateFps();

        return true;
    }

    public boolean shouldDrawFrame() {
        // A frame is drawn only on a sync phase, when the pattern allows it and auto-skip is not
        // active.
        return (skipPattern[patternIndex] && phase == 0 && !skipping);
    }

    public boolean isSyncFrame() {
        return (phase == 0);
    }

    public enum FrameSkipMode {
        OFF,
        SKIP1,
        SKIP2,
        SKIP3,
        AUTO
    }
}
