/*
 * Hands out reconnect delays in milliseconds that double on each call and stop growing at 64
 * seconds.
 */
package jp.co.obbetec.konnect;

/**
 * Reconnect delays: 1 s, then doubling on every call up to 64 s, until reset.
 */
class ExponentialBackoff {
    private static final int INITIAL_DELAY = 1000;
    private static final int MAX_DELAY = 64 * 1000;

    private int delay = INITIAL_DELAY;

    synchronized int nextDelay() {
        int current = delay;
        // For example: 1000, 2000, 4000, ..., 32000, 64000, then 64000 again.
        delay = Math.min(delay * 2, MAX_DELAY);
        return current;
    }

    synchronized void reset() {
        delay = INITIAL_DELAY;
    }
}
