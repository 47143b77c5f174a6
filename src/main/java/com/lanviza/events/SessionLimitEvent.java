/*
 * An event of type 16 with only a "type" attribute of 2, the value that sets it apart from
 * RestartEvent's 6.
 */
package com.lanviza.events;

import com.lanviza.SessionEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The session reached the options' maximum length and was cut.
 */
public class SessionLimitEvent extends SessionEvent {
    public SessionLimitEvent() {
        super(16, attributes());
    }

    private static Map attributes() {
        Map<String, Object> m = new HashMap<String, Object>(1);
        m.put("type", 2);
        return m;
    }
}
