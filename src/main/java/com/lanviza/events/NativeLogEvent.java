/*
 * A SessionEvent of type 2 whose four attributes hold one log line.
 */
package com.lanviza.events;

import com.lanviza.SessionEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * One log line of the app: seconds into the session, process name, tag and message.
 */
public class NativeLogEvent extends SessionEvent {
    private static final int EVENT_TYPE = 2;

    public NativeLogEvent(double time, String proc, String tag, String msg) {
        super(EVENT_TYPE, attributes(time, proc, tag, msg));
    }

    /**
     * Static because the map must exist before the super call, which has to come first in the
     * constructor.
     */
    private static Map<String, Object> attributes(double time, String proc, String tag, String msg) {
        Map<String, Object> attributes = new HashMap<String, Object>(4);
        attributes.put("t", time);
        attributes.put("proc", proc);
        attributes.put("tag", tag);
        attributes.put("msg", msg);
        return attributes;
    }
}
