/*
 * Read-only map of the SDK properties. Each key is copied with its value trimmed, lookups return
 * null for absent keys, and toJSONString serializes all entries.
 */
package com.cyvatix.mergeSdk.merge.param;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SDKParams {
    private final Map<String, String> configs = new HashMap<>();

    public SDKParams(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            configs.put(key, properties.getProperty(key).trim());
        }
    }

    public boolean contains(String key) {
        return configs.containsKey(key);
    }

    public String getString(String key) {
        return configs.get(key);
    }

    public String toJSONString() {
        return new JSONObject(configs).toString();
    }
}
