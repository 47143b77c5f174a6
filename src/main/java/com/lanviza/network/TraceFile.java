/*
 * A File subclass that adds nothing beyond a path constructor.
 */
package com.lanviza.network;

import java.io.File;

/**
 * A saved crash trace; deleted once its report reached the server.
 */
public class TraceFile extends File {
    public TraceFile(String path) {
        super(path);
    }
}
