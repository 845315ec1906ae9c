/*
 * Maps millisecond timestamps to time-step numbers and to the fraction of the current step still
 * remaining. timeStep is in seconds, while startTime and the timestamps are in milliseconds.
 */
package com.dalsano.authenticator.otp;

public class TotpCounter {

    private final long timeStep;
    private final long startTime;

    public TotpCounter(long timeStep) {
        this(timeStep, 0);
    }

    public TotpCounter(long timeStep, long startTime) {
        if (timeStep < 1) {
            throw new IllegalArgumentException("Time step must be positive: " + timeStep);
        }

        validateTime(startTime);
        this.timeStep = timeStep;
        this.startTime = startTime;
    }

    private static void validateTime(long time) {
        if (time < 0) {
            throw new IllegalArgumentException("Negative time: " + time);
        }
    }


    private long toMillis(long seconds) {
        return seconds * 1000L;
    }

    public long getCounter(long t) {
        validateTime(t);
        long adjustedTime = t - startTime;
        if (adjustedTime >= 0) {
            return adjustedTime / toMillis(timeStep);
        }
        // Floors toward negative infinity when t precedes startTime. With a 30-second step,
        // offsets of -1 and -30000 both give -1, where plain division would give 0.
        return (adjustedTime + 1) / toMillis(timeStep) - 1;
    }


    public float getProgress(long time) {
        long adjustedInterval = time - startTime;
        long totalInterval = toMillis(timeStep);
        long elapsedInterval = adjustedInterval % totalInterval;
        if (elapsedInterval < 0) {
            elapsedInterval += totalInterval;
        }
        // Returns the fraction left, falling from 1 toward 0. With a 30-second step and 12000 ms
        // elapsed, (30000 - 12000) / 30000 gives 0.6.
        return (float) (totalInterval - elapsedInterval) / totalInterval;
    }
}
