/*
 * Packs a receiver, a payload and an integer selector into one Runnable, so one class can carry
 * four different deferred actions. run() casts target and payload to the types its branch expects,
 * so callers must pair each kind with matching objects or a ClassCastException follows.
 */
package com.calberex.mobile;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.obtatec.library.TransactionMonitor;
import com.obtatec.library.emv.TransactionHandler;

/** Runs one of several small tasks, selected by {@code kind}. */
public final class DispatchRunnable implements Runnable {
    /**
     * Selector read by run(): 0, 1 and 2 pick explicit branches, and every other value falls to
     * the font callback branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CrashLogger.sendCrashReport((String) target, (String) payload);
                break;
            case 1:
                TaskQueue owner = (TaskQueue) target;
                Runnable runnable = (Runnable) payload;
                // Dereferences owner before the task runs, so a null queue fails here instead of
                // after the task inside the finally block.
                owner.getClass();
                try {
                    runnable.run();
                } finally {
                    // Inside finally so the queue advances even when the task throws; skipping it
                    // on an exception would leave the next task unscheduled.
                    owner.scheduleNext();
                }
                break;
            case 2:
                TransactionHandler.notifyMonitor(
                        (TransactionHandler) target,
                        (TransactionMonitor) payload
                );
                break;
            default:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) payload);
                break;
        }
    }
}
