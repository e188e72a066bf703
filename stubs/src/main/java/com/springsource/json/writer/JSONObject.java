// Stand-in for the device platform's com.springsource.json.writer.JSONObject (shipped with the
// device's web UI framework, served by no package registry). It holds only the members this project
// calls, kept in an insertion-ordered map.

package com.springsource.json.writer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    /** Reads JSON object text; nested objects become JSONObjects. */
    @SuppressWarnings("unchecked")
    public JSONObject(String text) {
        try {
            Map<String, Object> parsed = new ObjectMapper().readValue(text, LinkedHashMap.class);
            for (Map.Entry<String, Object> e : parsed.entrySet()) {
                map.put(e.getKey(), wrap(e.getValue()));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a JSON object: " + text, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object wrap(Object value) {
        if (value instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                o.map.put(e.getKey(), wrap(e.getValue()));
            }
            return o;
        }
        return value;
    }

    public JSONObject put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public JSONObject put(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    public Object get(String key) {
        return map.get(key);
    }

    public int length() {
        return map.size();
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String optString(String key, String defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public Iterator keys() {
        return map.keySet().iterator();
    }

    /** The object as JSON text. */
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            quote(sb, e.getKey());
            sb.append(':');
            Object v = e.getValue();
            // Any other value is written as its quoted toString text. That includes a list parsed
            // from a JSON array, which wrap leaves unconverted, so an array comes out as a string
            // here where a JSON writer would write an array.
            if (v == null || v instanceof Boolean || v instanceof Number || v instanceof JSONObject) {
                sb.append(v);
            } else {
                quote(sb, v.toString());
            }
        }
        return sb.append('}').toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
