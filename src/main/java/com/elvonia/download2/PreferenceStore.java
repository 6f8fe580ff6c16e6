package com.elvonia.download2;

/**
 * Stored settings. HttpHelper reads the token for uid and the lang value.
 */
public interface PreferenceStore {

    String getString();

    String getValue(String key);

    boolean contains(String key);

    void remove(String key);

	String getSecret();

	String getToken();

	void setToken(String token);

	void setUserId(String setting);

	void setDeviceId(String id);
	
	public void putString(String name, String value);

    String getUserId();

    String getDeviceId();

    /** An id made once per install and kept until the preferences are wiped. */
    String getInstallId();

    String getDeviceIp();

    // One free key/value map under the names the callers use; "" where nothing is stored.
    default void setPreference(String key, String value) { putString(key, value); }
    default void setValue(String key, String value) { putString(key, value); }
    default void putValue(String key, String value) { putString(key, value); }
    default void set(String key, String value) { putString(key, value); }
    default String getPreference(String key) { return getValue(key); }
    default String getString(String key) { return getValue(key); }
    default String get(String key) { return getValue(key); }

    default String getUid() { return getUserId(); }
    default String getId() { return getUserId(); }
    default void setUserName(String name) { putString("username", name); }
    default void setMessageServiceNo(String number) { putString("messageserviceno", number); }

    default void setBootstrapStatus(String status) { putString("bootstrapstatus", status); }
    default void setStatus(String status) { setBootstrapStatus(status); }
    default String getBootstrapStatus() { return getValue("bootstrapstatus"); }
    default String getStatus() { return getBootstrapStatus(); }
    default String getInstallStatus() { return getBootstrapStatus(); }

    /** The URL the shell loads next (BrowserShell.loadUrl), also the page's last URL that native results come back on. */
    default void setPendingUrl(String url) { putString("pendingurl", url); }
    default void setStartUrl(String url) { setPendingUrl(url); }
    default String getPendingUrl() { return getValue("pendingurl"); }

    default void setLastUrl(String url) { setPendingUrl(url); }
    default String getLastUrl() { return getPendingUrl(); }

    /** Empty while the pages come from the local server. */
    default void setBaseUrl(String url) { putString("baseurl", url); }
    default void setErrors(String url) { setBaseUrl(url); }
    default String getBaseUrl() { return getValue("baseurl"); }
    default String getErrors() { return getBaseUrl(); }
    default String getDomain() { return getBaseUrl(); }

    default String getDatabaseVersion() { return getValue("database_version"); }
    default String getDeviceKey() { return getValue("device_key"); }
    default String getSyncType() { return getValue("sync_type"); }
}
