/*
 * Tracks a duration against System.currentTimeMillis. While running, getRemaining stays fixed at
 * endTime + duration - lastStart; while paused it counts down with wall time. For example,
 * duration 1000 started at t=1000 reads 1000, a pause at t=1200 sets endTime to 1200, and at
 * t=1500 it reads 700. Results below zero are reported as 0.
 */
package unnamed;

public final class PausableTimer {

    public long duration;
    public boolean running;
    private long endTime;
    private long lastStart;

    public PausableTimer(long duration) {
        this.duration = duration;
        start();
    }

    public final void start() {
        running = true;
        lastStart = System.currentTimeMillis();
        endTime = lastStart;
    }

    public final void clear() {
        endTime = 0L;
    }

    public final void delay(long delay) {
        lastStart = System.currentTimeMillis();
        endTime = lastStart + delay - duration;
    }

    public final long getRemaining() {
        long remaining;
        long currentTime = System.currentTimeMillis();
        if ((remaining = endTime + duration - currentTime + (running ? currentTime - lastStart : 0L)) > 0L) {
            return remaining;
        }
        return 0L;
    }

    public final void pause() {
        if (running) {
            running = false;
            endTime = endTime + System.currentTimeMillis() - lastStart;
        }
    }

    public final void resume() {
        if (!running) {
            running = true;
            lastStart = System.currentTimeMillis();
        }
    }
}
