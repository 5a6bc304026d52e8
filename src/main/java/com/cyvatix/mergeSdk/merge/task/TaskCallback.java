/*
 * Parameterless unit of work, queued in TaskQueue and run by runAll.
 */
package com.cyvatix.mergeSdk.merge.task;

public interface TaskCallback {
    void run();
}
