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
}
