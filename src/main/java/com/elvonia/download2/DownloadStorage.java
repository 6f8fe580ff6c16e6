/*
 * Exposes device identity, filesystem paths, session details and saved download entries to the
 * download code. The HTTP helper reads the device id, IMEI and user agent from it to build request
 * URLs, and it records download events through saveState.
 */
package com.elvonia.download2;

import java.io.File;

public interface DownloadStorage {

    String getRootPath();

    String getDeviceId();

    String getDeviceImei();

    String getTempPath();

    String getUserAgent();

    String getSessionToken();

    void saveState(String video, String url, String image);

    boolean exists(String path);

    void removeEntry(String fileId);
    
    void deleteFile(String path);

    String resolvePath(String input);

    boolean isReady();

    void clearAll();

	boolean isEnabled();

	void flush();

	void reload();

	void saveEntry(String url, String state, String video, String image);
	
	String getUserId();
    
    String getEntryPath(String fileId);
    
    String getCachePath();
    
    File getFileHandle();
    
    String getBaseUrl();
    
    String getLanguage();

    String getIpAddress();

    String getMacAddress();

    String getVersionName();

    String getVersionCode();

    default String getImei() { return getDeviceImei(); }

    default String getPrivateIp() { return getIpAddress(); }

    /**
     * The autoDataSwitch argument is ignored. Both network checks simply report isReady().
     */
    default boolean isNetworkAvailable(String autoDataSwitch) { return isReady(); }

    default boolean isConnected() { return isReady(); }
}
