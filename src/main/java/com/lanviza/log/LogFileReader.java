/*
 * Opens the log device and reads one entry per read call into a fixed buffer, decoding the header
 * little-endian. It skips entries of other processes and entries that do not fit what was read.
 * The tag, the trimmed message and a millisecond timestamp go to deliver, and reading ends when
 * stopped or when a read returns too few bytes.
 */
package com.lanviza.log;

import android.os.Process;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the kernel logger device /dev/log/main, one entry per read: a header (payload length,
 * header size, pid, tid, seconds, nanoseconds) and a payload of priority byte, tag and message,
 * both NUL-terminated. Entries of other processes are skipped.
 */
public class LogFileReader extends LogReader {
    private static final String LOG_DEVICE = "/dev/log/main";
    // header v1 is 20 bytes; later versions give their size in the second field
    private static final int HEADER_V1 = 20;
    private static final int MAX_ENTRY = 5 * 1024 + 100;
    private FileInputStream in;

    public LogFileReader(LogListener listener) {
        super(listener);
    }

    @Override
    protected void read() throws IOException {
        in = new FileInputStream(LOG_DEVICE);
        int myPid = Process.myPid();
        String procname = processName(myPid);
        byte[] buf = new byte[MAX_ENTRY];

        while (!stopped) {
            int n = in.read(buf);
            // A short read or end of stream (-1) ends read(), and LogReader then calls onFallback
            // unless shutdown was called.
            if (n < HEADER_V1) {
                return;
            }

            ByteBuffer entry = ByteBuffer.wrap(buf, 0, n).order(ByteOrder.LITTLE_ENDIAN);
            // The 0xffff masks read the 16-bit fields as unsigned, and the 0xffffffffL masks below
            // do the same for the 32-bit time fields.
            int len = entry.getShort(0) & 0xffff;
            int headerSize = entry.getShort(2) & 0xffff;
            int pid = entry.getInt(4);
            long sec = entry.getInt(12) & 0xffffffffL;
            long nsec = entry.getInt(16) & 0xffffffffL;
            if (headerSize < HEADER_V1) {
                headerSize = HEADER_V1;
            }

            // Drops entries whose declared size goes past what was read, and entries too short for
            // a priority byte and two NULs.
            if (pid != myPid || headerSize + len > n || len < 3) {
                continue;
            }

            // The payload starts with one priority byte, so the tag begins just after it.
            int tagStart = headerSize + 1;
            int tagEnd = indexOfNul(buf, tagStart, headerSize + len);
            int msgEnd = indexOfNul(buf, tagEnd + 1, headerSize + len);
            String tag = new String(buf, tagStart, tagEnd - tagStart, "UTF-8");
            // When no NUL ends the tag, tagEnd is the payload end and the message comes out empty.
            String message = new String(buf, tagEnd + 1, Math.max(0, msgEnd - tagEnd - 1), "UTF-8");

            // e.g. 10 s and 500000000 ns give 10500 ms.
            deliver(sec * 1000 + nsec / 1000000, procname, tag, message.trim());
        }
    }

    /**
     * Returns end when no NUL comes before it.
     */
    private static int indexOfNul(byte[] buf, int from, int end) {
        int i = from;
        while (i < end && buf[i] != 0) {
            i++;
        }
        return i;
    }

    @Override
    protected void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }
}
