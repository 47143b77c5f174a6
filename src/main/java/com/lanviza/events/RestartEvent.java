/*
 * An event of type 16 carrying a "type" attribute of 6 and the given code; the 6 keeps it apart
 * from other type-16 events.
 */
package com.lanviza.events;

import com.lanviza.SessionEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The session was started again after the update dialog; carries the server's code.
 */
public class RestartEvent extends SessionEvent {
    public RestartEvent(int code) {
        super(16, attributes(code));
    }

    private static Map attributes(int code) {
        Map<String, Object> m = new HashMap<String, Object>(2);
        m.put("type", 6);
        m.put("code", code);
        return m;
    }
}
