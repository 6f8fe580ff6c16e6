/*
 * Keeps application settings in one shared JSON object, created eagerly and reached through
 * getInstance. load parses a stream into that object once; while it is set, later loads return at
 * once, and get, set and remove need it to be set. Lookups try the JSON object, then a secondary
 * string map, and answer an empty string when a key is absent or unreadable; get, getValue and
 * getProperty are one lookup.
 */
package com.elvonia.download2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
	private static AppConfig instance = new AppConfig();
	private JSONObject config;
	private Map<String, String> tempConfig;

	public static AppConfig getInstance() {
		return instance;
	}

	/**
	 * Makes one read of up to 8192 bytes, so the configuration must arrive in that read; if
	 * nothing is read, config stays null and a later call tries again.
	 */
	public void load(InputStream inputStream) {
		if(config != null) {
			return;
		}
		try {
			byte b[] = new byte[8192];
			int size = 8192;
			if (inputStream.read(b, 0, size) > 0) {
				String configStr = new String(b, "UTF-8");
				config = new JSONObject(configStr);
			}
			tempConfig = new HashMap<String, String>();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	public boolean remove(String key) {
		if (config.has(key))
			config.remove(key);
		else if (tempConfig.containsKey(key))
			tempConfig.remove(key);
		return true;
	}

	/**
	 * Writes to the JSON object only and answers true even when the put fails.
	 */
	public boolean set(String key, String val) {
		try {
			config.put(key, val);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return true;
	}

	public String get(String key) {
		try {
			if (config.has(key)) {
				return config.getString(key);
			} else if (tempConfig.containsKey(key)) {
				return tempConfig.get(key);
			}
			return "";
		} catch (JSONException e) {
			return "";
		}
	}

	public String getValue(String key) {
		return get(key);
	}

	public String getProperty(String key) {
		return get(key);
	}

	public JSONObject getJsonProperty(String key) {
		return getJsonObject(key);
	}

	public String getNested(String key, String key1) {
		try {
			return config.getJSONObject(key).getString(key1);
		} catch (Exception ex) {
			return "";
		}
	}

	public JSONObject getJsonObject(String key) {
		// An absent key yields a freshly constructed JSONObject rather than null.
		JSONObject retObj = new JSONObject();
		try {
			if (config.has(key)) {
				return config.getJSONObject(key);
			}
		} catch (Exception ex) {
		}
		return retObj;
	}

	@Override
	public String toString() {
		return "Config [configObject=" + config + ", tempConfig=" + tempConfig + "]";
	}
}
