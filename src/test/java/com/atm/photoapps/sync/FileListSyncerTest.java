/*
 * Tests FileListSyncer against a stub app server that serves one staff member's file list from a
 * temporary JSON file and keeps uploads in a temp directory. downloadFileList completes
 * asynchronously and then runs a Runnable. The tests turn that into a flag that is polled while
 * the main looper is idled. One test covers how server replies become return codes. The other
 * checks that a download replaces only that staff member's files, services, properties and
 * inspections.
 */
package com.atm.photoapps.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.FileMainRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FileListSyncerTest {
    private static final String DATA = "{'sign':'YOUR_SYNC_SIGN_CODE','staff':["
            + "{'staff_code':'amy','staff_name':'Amy','password':'x','files':[{'file_no':'F1','file_name':'Peter Chan',"
            + "'cleanup_date':'30/Jun/2018','services':[{'service_name':'Move In','inspections':['Move In Inspection'],"
            + "'properties':[{'property_code':'P1','property_name':'Flat 12A','address':'12A Road'}]}]}]}]}";

    private AppServer server;
    private FileListSyncer syncer;
    private PhotoDatabase db;

    @Before
    public void setUp() throws Exception {
        File data = File.createTempFile("app-server", ".json");
        Files.write(data.toPath(), DATA.replace('\'', '"').getBytes("UTF-8"));
        server = AppServer.start(0, data, Files.createTempDirectory("uploads").toFile());
        // The URL property is set before the syncer is created and used, so every request goes to
        // this stub.
        System.setProperty("photoapps.api.url", server.url());
        syncer = new FileListSyncer(RuntimeEnvironment.getApplication());
        db = new PhotoDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A one-element array gives the callback a flag it can set and the waiting loop can read.
     */
    private static Runnable await(final boolean[] done) {
        return new Runnable() {
            public void run() {
                done[0] = true;
            }
        };
    }

    private static void waitFor(boolean[] done) throws InterruptedException {
        // Ten-second deadline; each round idles the main looper so a callback posted there runs,
        // and assertTrue fails the test on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
    }

    private void download() throws InterruptedException {
        boolean[] done = new boolean[1];
        syncer.downloadFileList("amy", await(done));
        waitFor(done);
    }

    @Test
    public void parseReturnCodeReadsTheServersAnswer() {
        // The code is read from return.return_code as a string and turned into an int. Missing
        // keys, HTML or null give a nonzero result, so callers treat any nonzero value as failure.
        assertEquals(0, syncer.parseReturnCode("{\"return\":{\"return_code\":\"0\",\"comments\":\"ok\"}}"));
        assertEquals(7, syncer.parseReturnCode("{\"return\":{\"return_code\":\"7\"}}"));
        assertNotEquals(0, syncer.parseReturnCode("{}"));
        assertNotEquals(0, syncer.parseReturnCode("<html>error</html>"));
        assertNotEquals(0, syncer.parseReturnCode(null));
    }

    @Test
    public void downloadReplacesTheStaffsListAndKeepsOthers() throws Exception {
        // Rows under file OLD belong to the staff being downloaded and must vanish, while the
        // other staff member's file main must survive.
        db.insertFileMain("OLD", "amy", "Old File", "t", "", 1);
        db.insertService("Old Service", "OLD", "amy");
        db.insertProperty("amy", "OLD", "Old Service", "P9", "Old Flat", "Old Road");
        db.insertInspection("Old Service", "Old Inspection");
        db.insertFileMain("B1", "bob", "Bob File", "t", "", 1);

        download();
        // The second download runs over a row marked pending, and the test then expects exactly
        // one row for F1, with sync status 0.
        db.markFileNoPending("F1");
        download();

        ArrayList<FileMainRecord> files = db.getFileMainsByStaff("amy");
        assertEquals(1, files.size());
        assertEquals("Peter Chan", files.get(0).getFileName());
        assertEquals(0, files.get(0).getSyncStatus());
        assertEquals(Arrays.asList("Move In"), db.getServiceNames("F1"));
        assertTrue(db.getServiceNames("OLD").isEmpty());
        assertEquals("12A Road", db.getPropertiesByFile("amy", "F1", "Move In").get(0).getAddress());
        assertTrue(db.getPropertiesByFile("amy", "OLD", "Old Service").isEmpty());
        // Inspections are keyed by service name, so the old service's inspection goes with the old
        // service.
        assertEquals(Arrays.asList("Move In Inspection"), db.getInspectionNames("Move In"));
        assertTrue(db.getInspectionNames("Old Service").isEmpty());
        assertEquals(1, db.getFileMainsByStaff("bob").size());
    }
}
