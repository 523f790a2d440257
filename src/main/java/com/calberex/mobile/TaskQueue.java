/*
 * Lets a task runner hand control back to its owner once it finishes.
 */
package com.calberex.mobile;

/** An owner told when a task it handed on has run, so that it can start the next one. */
public interface TaskQueue {
    void scheduleNext();
}
