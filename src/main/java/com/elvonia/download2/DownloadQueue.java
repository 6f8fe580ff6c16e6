package com.elvonia.download2;

/**
 * Pause, stop and cancel state that HttpHelper polls before range downloads and between segments.
 */
public interface DownloadQueue {

    void setStatus(String state, String code);

    void removeFile(String id);

    boolean isFilePaused(String id);

    boolean isFileCancelled(String id);

    void enqueue(String id);

    boolean isStopped();

    boolean isPaused();

    boolean isFileStopped(String id);

    void pause(String url);

    boolean isQueued(String id);

    boolean isRunning();

}
