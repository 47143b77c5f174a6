/*
 * Turns one event into JSON: type and time always, plus an attributes object only when a map was
 * given.
 */
package com.lanviza;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One queued event: its type, the time it happened and its attributes.
 */
public class SessionEvent {
    protected final int type;
    protected final long time;
    protected final Map attributes;

    public SessionEvent(int type) {
        this(type, null);
    }

    public SessionEvent(int type, Map attributes) {
        this.type = type;
        this.attributes = attributes;
        // Epoch milliseconds at construction, not at serialization or upload.
        this.time = System.currentTimeMillis();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("time", time);

        if (attributes != null) {
            JSONObject attrs = new JSONObject();
            for (Object key : attributes.keySet()) {
                // Keys become strings; JSONObject.wrap turns maps, collections and arrays into
                // nested JSON.
                attrs.put(String.valueOf(key), JSONObject.wrap(attributes.get(key)));
            }
            json.put("attributes", attrs);
        }

        return json;
    }
}
