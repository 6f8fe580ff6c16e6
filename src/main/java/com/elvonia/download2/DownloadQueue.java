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

    boolean isDownloading(String id);

    boolean isGlobalPaused();

    boolean isCompleted(String id);

    boolean isCancelled(String id);

    void resume(String path);

    // The names the page's bridge uses.
    default void setPaused(String id, String paused) { setStatus(id, paused); }

    default void setAllPaused(String paused) { enqueue(paused); }

    default boolean isPaused(String id) { return isQueued(id); }

    default boolean isAllPaused() { return isRunning(); }

    default void cancelDownloads(String id) { pause(id); }

}
