/*
 * Lists the files in a directory whose names start with EventQueue.OFFLINE_PREFIX and posts the
 * contents of each through ApiClient.sendOfflineSession. Uploads are only queued here, so this
 * method returns before any of them finishes.
 */
package com.lanviza;

import android.util.Log;

import com.lanviza.api.ApiClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.request.ResponseCallback;
import com.lanviza.viewtree.FileUtils;
import com.lanviza.viewtree.PrefixFilter;

import java.io.File;

/**
 * Uploads the events files offline queues left in the files dir; each file is deleted once the
 * server took it.
 */
public class OfflineSessions {
    public static void upload(String dir, ApiClient apiClient) {
        if (dir == null) {
            return;
        }

        // list returns null when the path is not a readable directory.
        String[] names = new File(dir).list(new PrefixFilter(EventQueue.OFFLINE_PREFIX));
        if (names == null) {
            return;
        }

        for (String name : names) {
            final File file = new File(dir, name);
            try {
                Log.v(LogTag.TAG, "Uploading offline session " + name);
                apiClient.sendOfflineSession(FileUtils.readFile(file), new ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        // The file is deleted only on success, so a failed upload leaves it for a
                        // later call.
                        file.delete();
                    }
                });
            } catch (Exception e) {
                // A file that cannot be read is logged and skipped, and the remaining files are
                // still tried.
                Log.e(LogTag.TAG, "Could not read offline session " + name, e);
            }
        }
    }
}
