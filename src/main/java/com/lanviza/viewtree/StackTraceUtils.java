/*
 * Turns a throwable into its printed stack trace, causes included, and cuts a trace down to its
 * first line.
 */
package com.lanviza.viewtree;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtils {
    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * The first line of a stack trace: the exception and its message.
     */
    public static String extractMessage(String stackTrace) {
        int end = stackTrace.indexOf('\n');
        // With no newline the whole text counts as the first line; trim also drops a trailing
        // carriage return.
        return (end < 0 ? stackTrace : stackTrace.substring(0, end)).trim();
    }
}
