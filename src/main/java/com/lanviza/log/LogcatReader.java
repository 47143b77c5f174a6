/*
 * Starts a logcat child process and reads its output line by line on the reader thread, matching
 * each line against the threadtime pattern. Lines of this process get the current year added, are
 * parsed and passed to deliver. close destroys the child so a blocked readLine returns.
 */
package com.lanviza.log;

import android.os.Process;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs `logcat -v threadtime` and passes on the lines of the app's process. A threadtime line is
 * "MM-DD HH:MM:SS.mmm  PID  TID P TAG: message".
 */
public class LogcatReader extends LogReader {
    /**
     * Groups: 1 timestamp, 2 pid, 3 tid, 4 tag (lazy, so spaces before the colon stay out of it),
     * 5 message after at most one space; the priority letter is matched but not captured.
     */
    private static final Pattern LINE = Pattern.compile(
        "^(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3})\\s+(\\d+)\\s+(\\d+)\\s+[VDIWEFA]\\s+(.*?)\\s*:\\s?(.*)$");
    /**
     * No time zone is set, so the device's default zone applies when the local timestamp is
     * parsed.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final int myPid = Process.myPid();
    private final String procname = processName(myPid);
    private java.lang.Process logcat;

    public LogcatReader(LogListener listener) {
        super(listener);
    }

    @Override
    protected void read() throws Exception {
        logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime"});
        BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"));

        String line;
        // Ends when stopped or when logcat's output closes; either way LogReader then decides
        // whether onFallback runs.
        while (!stopped && (line = reader.readLine()) != null) {
            parseLine(line);
        }
    }

    /**
     * Passes on a line of the app's process; other lines, and lines that are no threadtime line,
     * are dropped. The line carries no year: the current one is taken.
     */
    public void parseLine(String line) {
        Matcher m = LINE.matcher(line);
        if (!m.matches() || Integer.parseInt(m.group(2)) != myPid) {
            return;
        }

        try {
            Date date = format.parse(Calendar.getInstance().get(Calendar.YEAR) + "-" + m.group(1));
            deliver(date.getTime(), procname, m.group(4), m.group(5));
        } catch (ParseException e) {
        }
    }

    @Override
    protected void close() {
        if (logcat != null) {
            logcat.destroy();
        }
    }
}
