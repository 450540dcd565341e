/*
 * Wraps MethodChannel results so that each one is answered at most once, always on the dispatcher
 * executor. A generation counter marks each attach. Results started while detached, or under an
 * earlier attachment, are answered with PLUGIN_DETACHED. detach fails every outstanding result.
 * start, attach and detach are synchronized on the registry, and the completion tasks remove
 * entries from the shared concurrent set.
 */
package com.jalderio.jpush;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

final class PendingResultRegistry {

    private final Set<Pending> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Executor dispatcher;
    private volatile boolean attached;
    private volatile long generation;

    PendingResultRegistry(Executor dispatcher) {
        this.dispatcher = dispatcher;
    }

    synchronized void attach() {
        // For example, a result started in generation 1 that finishes after a detach and a
        // re-attach (generation 2) is reported as detached rather than delivered.
        generation++;
        attached = true;
    }

    synchronized Pending start(MethodChannel.Result result) {
        Pending value = new Pending(result, generation);
        pending.add(value);
        if (!attached) {
            // The wrapper is still returned, so callers can use it as usual; the queued error
            // wins, and any later success is dropped.
            value.error("PLUGIN_DETACHED", "Plugin is detached");
        }
        return value;
    }

    synchronized void detach() {
        attached = false;
        // Loops over an array copy of the set, while the queued tasks remove entries from it on
        // the dispatcher.
        for (Pending value : pending.toArray(new Pending[0])) {
            value.error("PLUGIN_DETACHED", "Plugin is detached");
        }
    }

    final class Pending {
        private final long ownerGeneration;
        private final AtomicBoolean completed = new AtomicBoolean();
        private MethodChannel.Result result;

        Pending(MethodChannel.Result result, long generation) {
            this.result = result;
            this.ownerGeneration = generation;
        }

        void success(Object value) {
            finish(value, null, null);
        }

        void error(String code, String message) {
            finish(null, code, message);
        }

        private void finish(Object value, String errorCode, String errorMessage) {
            // The attach state and generation are read when the task runs, not when finish is
            // called, so a detach in between still turns a success into an error.
            dispatcher.execute(() -> {
                // Only the first queued completion answers; later success or error calls become
                // no-ops.
                if (!completed.compareAndSet(false, true)) {
                    return;
                }

                pending.remove(this);
                MethodChannel.Result target = this.result;
                // Clears the reference once it has been answered, so the finished wrapper no
                // longer holds on to the channel result.
                this.result = null;
                // Results started under an earlier attachment are reported as detached.
                if (!attached || ownerGeneration != generation) {
                    target.error("PLUGIN_DETACHED", "Plugin is detached", null);
                } else if (errorCode != null) {
                    target.error(errorCode, errorMessage, null);
                } else {
                    target.success(value);
                }
            });
        }
    }
}
