/*
 * attributes keeps every value for lookup, while undispatched holds only those set since the last
 * dispatch. All access locks the instance; dispatchAttributes calls the callback outside the lock,
 * so slow callback work never blocks setters.
 */
package com.lanviza;

import java.util.HashMap;

/**
 * Who uses the app: an email, a correlation id and other attributes. Changes mark it dirty until
 * the next start or user-data upload carries them; attributes are handed to the callback once a
 * session is open.
 */
public class UserIdentity {
    private final MapCallback callback;
    private final HashMap<String, String> attributes = new HashMap<String, String>();
    /**
     * Cleared by each dispatch; isDirty is separate, and only setDirty resets it.
     */
    private final HashMap<String, String> undispatched = new HashMap<String, String>();
    private String correlationId;
    private boolean dirty = false;

    public UserIdentity(MapCallback callback) {
        this.callback = callback;
    }

    public synchronized void setCorrelationId(String id) {
        correlationId = id;
        dirty = true;
    }

    public synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
        undispatched.put(key, value);
        dirty = true;
    }

    public synchronized String getCorrelationId() {
        return correlationId;
    }

    public synchronized String getAttribute(String key) {
        return attributes.get(key);
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void dispatchAttributes() {
        HashMap<String, String> batch;
        synchronized (this) {
            if (undispatched.isEmpty()) {
                return;
            }
            batch = new HashMap<String, String>(undispatched);
            // Cleared before the callback runs: setting a=1 and b=2 dispatches {a=1, b=2}, a
            // second dispatch sends nothing, and setting a=3 later sends {a=3}.
            undispatched.clear();
        }
        callback.accept(batch);
    }
}
