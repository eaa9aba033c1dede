package com.priviria.streamtv.playback;

/**
 * A reusable cancel flag: cancel() may come from any thread, and reset() clears it before the
 * next piece of work. Unlike addons.CancellationToken it holds no actions.
 */
final class CancelToken {
    private volatile boolean cancelled;

    void cancel() {
        cancelled = true;
    }

    void reset() {
        cancelled = false;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
