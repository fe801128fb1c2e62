package com.fendefen.countdown.tasks;

/**
 * Reports a background task's progress and its end.
 */
public interface TaskCallback {
    void onFinished(boolean success);

    void onProgress(int progressValue);
}
