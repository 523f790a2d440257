/*
 * Carries a target and two arguments into a Runnable that dispatches on kind.
 */
package com.obtatec.library.emv;

/** Runs one of several small tasks, selected by {@code kind}. */
public final class TransactionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public TransactionRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Any kind other than 2 returns without doing anything. For kind 2, target must be a
        // TransactionHandler and both arguments Strings, or the casts throw.
        switch (kind) {
            case 2:
                TransactionHandler.runEmvTransaction((TransactionHandler) target, (String) first, (String) second);
                break;
        }
    }
}
