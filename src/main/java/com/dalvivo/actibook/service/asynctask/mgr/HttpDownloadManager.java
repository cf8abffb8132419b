/*
 * Queues HttpDownloader tasks and starts them one after another while the number of active
 * downloads stays below a limit, 1 by default. addTask attaches the manager to each task and, when
 * no dispatch loop is running, submits DoTask to a single-thread executor. Tasks report
 * downloadStarted and downloadCompleted back, and these counts drive isAvailable. The loop polls
 * the queue under the manager's lock and exits when the queue is empty, clearing isRunning so that
 * the next addTask starts a new loop.
 */
package com.dalvivo.actibook.service.asynctask.mgr;

import com.dalvivo.actibook.service.interfaces.HttpDownloader;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class HttpDownloadManager {
    private int mMaxTaskNumber = 1;
    private volatile int mActiveTaskNumber = 0;

    private boolean isRunning = false;

    private LinkedList<HttpDownloader> tasks = new LinkedList<HttpDownloader>();
    ExecutorService mService = Executors.newSingleThreadExecutor();

    /**
     * Static, so it holds the executor hash of the most recently constructed manager.
     */
    private static int mServiceHashCode;

    public HttpDownloadManager() {
        mServiceHashCode = mService.hashCode();
    }

    public synchronized void addTask(HttpDownloader task) {
        try {
            // Set before queuing so that the task's started and completed calls reach this
            // manager.
            task.setDownloadManager(this);
            tasks.offer(task);
        } catch (RejectedExecutionException  e) {
            e.printStackTrace();
        }
        // After destroy a task is still queued, but no loop is started for it.
        if (!isRunning && !mService.isShutdown()) {
            isRunning = true;
            mService.submit(new DoTask());
        }

    }

    public static int getDownloadServiceHashCode() {
        return mServiceHashCode;
    }

    public synchronized void deleteTasks() {
        // Only pending tasks are dropped; tasks already handed to executeAction keep running.
        tasks.clear();
    }



    public void destroy() {
        if (!mService.isShutdown()) {
            mService.shutdown();
        }
    }

    public final void setMaxTaskNumber(int number) {
        mMaxTaskNumber = number;
    }

    public synchronized void downloadStarted() {
        mActiveTaskNumber++;
    }

    public synchronized void downloadCompleted() {
        mActiveTaskNumber--;
    }

    public Boolean isAvailable() {
        // With the default maximum of 1, a new task starts only while none is active.
        return (mActiveTaskNumber < mMaxTaskNumber) ? true : false;
    }

    class DoTask implements Runnable {

        @Override
        public void run() {
            isRunning = true;
            // start queued tasks whenever the active count allows it
            while (true) {
                HttpDownloader task = null;
                // The empty check and the isRunning reset share the lock with addTask, so while
                // the executor is running, a task added as the loop exits still gets a new loop.
                synchronized (HttpDownloadManager.this) {
                    if (tasks.isEmpty()) {
                        isRunning = false;
                        return;
                    }
                    if (isAvailable()) {
                        task = tasks.poll();
                    }
                }
                if (task != null) {
                    // Called outside the lock so that the task's own started and completed calls,
                    // which take the lock, are not held up by the loop.
                    task.executeAction();
                }
            }
        }

    }
}
