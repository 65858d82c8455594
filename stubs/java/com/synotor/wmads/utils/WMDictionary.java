// Stand-in for the WMAds dictionary: ad zone (or unit) ids by ad location.
package com.synotor.wmads.utils;

import java.util.HashMap;
import java.util.Map;

public class WMDictionary {

    private final Map<Object, Object> entries = new HashMap<>();

    public static WMDictionary initWithKeysAndValues(Object[] keys, Object[] values) {
        WMDictionary dictionary = new WMDictionary();
        for (int i = 0; i < keys.length && i < values.length; i++) {
            dictionary.entries.put(keys[i], values[i]);
        }
        return dictionary;
    }

    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }
}
