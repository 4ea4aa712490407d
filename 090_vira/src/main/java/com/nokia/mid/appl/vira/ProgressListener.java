package com.nokia.mid.appl.vira;

/**
 * Listener interface for progress callbacks.
 */
public interface ProgressListener {
    /**
     * Called when progress updates.
     *
     * @param progress the current progress
     */
    void onProgress(int progress);

    /**
     * Called when the operation completes.
     *
     * @param code the completion code
     */
    void onComplete(int code);
}
