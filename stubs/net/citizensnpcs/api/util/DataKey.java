// Stand-in for Citizens' DataKey: where a trait saves its values.
package net.citizensnpcs.api.util;

import java.util.Map;

public class DataKey {
    private final Map<String, Object> values;

    public DataKey(Map<String, Object> values) { this.values = values; }

    public String getString(String key, String def) {
        Object value = values.get(key);
        return value == null ? def : value.toString();
    }

    public void setString(String key, String value) { values.put(key, value); }
}
