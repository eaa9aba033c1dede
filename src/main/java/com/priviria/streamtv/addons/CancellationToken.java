/*
 * Lets one party cancel work that others watch by polling isCancelled or throwIfCancelled, or by
 * registering callbacks such as disconnecting an HTTP connection. The flag flips once. Each
 * registered action runs at most once, either during cancel or at once if it is registered after
 * cancellation.
 */
package com.priviria.streamtv.addons;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CancellationToken {
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final List<Runnable> cancelActions = new ArrayList<>();

    public boolean isCancelled() {
        return cancelled.get();
    }

    public void cancel() {
        // Only the first call runs the actions. They are copied and cleared under the lock, then
        // run outside it with their exceptions swallowed, so one failure does not stop the rest.
        if (!cancelled.compareAndSet(false, true)) {
            return;
        }
        List<Runnable> actions;
        synchronized (cancelActions) {
            actions = new ArrayList<>(cancelActions);
            cancelActions.clear();
        }
        for (Runnable action : actions) {
            try {
                action.run();
            } catch (Throwable ignored) {
            }
        }
    }

    public void throwIfCancelled(String addonId) throws AddonException.CancelledException {
        if (isCancelled()) {
            throw new AddonException.CancelledException(addonId);
        }
    }

    public void onCancel(Runnable action) {
        if (action == null) {
            return;
        }
        if (isCancelled()) {
            try {
                action.run();
            } catch (Throwable ignored) {
            }
            return;
        }
        synchronized (cancelActions) {
            // Checked again under the lock because cancel sets the flag before taking its
            // snapshot. Without this check, an action added after that snapshot would never run.
            if (isCancelled()) {
                try {
                    action.run();
                } catch (Throwable ignored) {
                }
                return;
            }
            cancelActions.add(action);
        }
    }

    public void register(final HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        onCancel(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        });
    }
}
