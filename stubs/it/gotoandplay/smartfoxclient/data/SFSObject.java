// Stand-in for the SmartFox 1.x Java client library, written from this app's calls; not the vendor's code.
package it.gotoandplay.smartfoxclient.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** A key/value bag used for event params and extension data. */
public class SFSObject {
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public SFSObject put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public Object get(String key) { return map.get(key); }

    /** False when missing; Boolean values as is; otherwise parses the text ("true"). */
    public boolean getBool(String key) {
        Object v = map.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        return v != null && Boolean.parseBoolean(v.toString());
    }

    /** The nested object, or null when missing or not an SFSObject. */
    public SFSObject getObj(String key) {
        Object v = map.get(key);
        return v instanceof SFSObject ? (SFSObject) v : null;
    }

    /** The value as text, or null when missing. */
    public String getString(String key) {
        Object v = map.get(key);
        return v != null ? v.toString() : null;
    }

    /** Converts JSON: objects become SFSObjects, arrays SFSObjects keyed "0", "1", ... */
    public static SFSObject fromJson(JSONObject json) {
        SFSObject obj = new SFSObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            obj.put(k, fromJsonValue(json.opt(k)));
        }
        return obj;
    }

    private static Object fromJsonValue(Object v) {
        if (v instanceof JSONObject) return fromJson((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            SFSObject obj = new SFSObject();
            for (int i = 0; i < a.length(); i++) obj.put(String.valueOf(i), fromJsonValue(a.opt(i)));
            return obj;
        }
        if (v == JSONObject.NULL) return null;
        return v;
    }

    @Override
    public String toString() { return map.toString(); }
}
