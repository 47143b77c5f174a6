/*
 * Exercises PhotoDatabase's photo bookkeeping. Saving a photo from preview and marking its file
 * main unsynced makes the upload queries find it by staff, file number and property. The synced
 * markers then clear it again. A second test checks that deleteFiles removes both rows and picture
 * files, but only for the sync status it is given. addPhoto fills the many insertFile columns with
 * fixed values.
 */
package com.atm.photoapps.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atm.photoapps.model.Folder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoDatabaseTest {
    private PhotoDatabase db;

    @Before
    public void setUp() {
        db = new PhotoDatabase(RuntimeEnvironment.getApplication());
    }

    // A photo row as TakePhotoActivity stores it: main file row, item / section / area ids
    public static long addPhoto(PhotoDatabase db, int mainFileNo, String staff, String fileNo, String property, String status,
                         int itemId, int sectionId, int areaId, String path, int syncStatus) {
        // Argument order must match insertFile's parameters; only the main row, staff, file
        // number, property, result, the three ids, path and sync status vary.
        return db.insertFile(mainFileNo, staff, fileNo, "Peter Chan", "Move In", " ", property, "Flat 12A", "12A Road",
                path, "Kitchen", "Walls", "Paint", status, "", "01/Jan/2018 10:00", syncStatus, itemId, "Move In Inspection",
                sectionId, areaId);
    }

    @Test
    public void previewSaveSendsTheFileBackToPendingAndUploadBookkeepingClearsIt() {
        // Sync status 1 on both the main row and the photo means nothing is pending, so the
        // unsynced list starts empty.
        db.insertFileMain("F1", "amy", "Peter Chan", "now", "", 1);
        int mainFileNo = db.getFileMainRowId("F1");
        addPhoto(db, mainFileNo, "amy", "F1", "P1", "good", 100, 10, 1, "/a.jpg", 1);
        assertTrue(db.getUnsyncedFileMainIds("amy").isEmpty());

        // PreviewActivity's save
        Folder photo = db.getPhotoRecords("amy", 100).get(0);
        // updateFile returns the number of rows changed, 1 for this single photo, and writes sync
        // status 0.
        assertEquals(1, db.updateFile(photo.getRowId(), "F1", "Peter Chan", " ", "Move In", "P1", "Flat 12A", "12A Road",
                photo.getFilePath(), "Kitchen", "Walls", "Paint", "repair", "crack", "02/Jan/2018 10:00", 0, 100,
                "Move In Inspection", 10, 1));
        // The updated photo alone is not enough; the main row must also be marked unsynced before
        // getUnsyncedFileMainIds returns it.
        assertEquals(1, db.markFileMainUnsynced(photo.getMainFileNo()));
        assertEquals("repair", db.getPhotoRecords("amy", 100).get(0).getResult());

        // What the upload walks through
        assertEquals(Arrays.asList(mainFileNo), db.getUnsyncedFileMainIds("amy"));
        assertEquals("F1", db.getFileNosToSync(mainFileNo).get(0).getFileNo());
        assertEquals("P1", db.getPropertyCodesByFile("F1").get(0).getPropertyCode());
        Folder pending = db.getPendingFilesByProperty("P1").get(0);
        assertEquals("crack", pending.getRemark());
        assertEquals("/a.jpg", pending.getFilePath());

        // Both the photo rows and the main row are marked synced, after which neither query
        // returns anything.
        db.markFilesSynced(mainFileNo);
        db.markFileMainSynced(mainFileNo);
        assertTrue(db.getUnsyncedFileMainIds("amy").isEmpty());
        assertTrue(db.getPendingFilesByProperty("P1").isEmpty());
    }

    @Test
    public void deleteFilesRemovesTheRowsAndPictureFilesOfThatSyncStatus() throws Exception {
        File synced = File.createTempFile("synced", ".jpg");
        File pending = File.createTempFile("pending", ".jpg");
        // The two rows share staff and file number and differ only in sync status, 1 and 0, so
        // only the status filter decides which is deleted.
        addPhoto(db, 1, "amy", "F1", "P1", "good", 100, 10, 1, synced.getPath(), 1);
        addPhoto(db, 1, "amy", "F1", "P1", "good", 101, 10, 1, pending.getPath(), 0);

        db.deleteFiles("amy", "F1", 1);

        assertFalse(synced.exists());
        assertTrue(db.getPhotosByFileAndSync("amy", "F1", 1).isEmpty());
        assertTrue(pending.exists());
        assertEquals(1, db.getPhotosByFileAndSync("amy", "F1", 0).size());
    }
}
