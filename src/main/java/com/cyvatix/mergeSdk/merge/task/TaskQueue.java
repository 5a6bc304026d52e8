/*
 * FIFO of callbacks: add and poll lock the list, but runAll runs each task outside the lock, so a
 * running task can enqueue more work for the same pass.
 */
package com.cyvatix.mergeSdk.merge.task;

import java.util.LinkedList;

public class TaskQueue {
    private final LinkedList<TaskCallback> tasks = new LinkedList<>();

    public synchronized void add(TaskCallback task) {
        tasks.add(task);
    }

    // 按加入顺序执行,每个任务只执行一次
    public void runAll() {
        TaskCallback task;
        while ((task = poll()) != null) {
            task.run();
        }
    }

    private synchronized TaskCallback poll() {
        return tasks.poll();
    }
}
