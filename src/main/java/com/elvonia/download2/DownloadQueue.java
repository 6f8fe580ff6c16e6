/*
 * Tracks pause, stop and cancel flags for the whole queue and for single files keyed by id. Pause
 * states are passed in as strings. The HTTP helper polls these flags between segment and range
 * downloads.
 */
package com.elvonia.download2;

public interface DownloadQueue {

    void setPaused(String id, String paused);

    void removeFile(String id);

    boolean isFilePaused(String id);

    boolean isFileCancelled(String id);

    void setAllPaused(String paused);

    boolean isStopped();

    boolean isPaused();

    boolean isFileStopped(String id);

    void cancelDownloads(String id);

    boolean isPaused(String id);

    boolean isAllPaused();

    boolean isLastFilePaused(String id);

    boolean isGlobalPaused();

    boolean getSavedFilePauseState(String id);

    boolean isCancelled(String id);

    void deleteCanceledFile(String path);

}
