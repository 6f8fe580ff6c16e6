package com.elvonia.download2;

/**
 * Gathers the logger, storage, preferences and queue behind one lookup.
 */
public interface ComponentProvider {

    Logger getLogger();

    Logger getLoggerFor(String tag);

    DownloadStorage getStorage();

    PreferenceStore getPreferences();

    DownloadQueue getQueue();
}
