/*
 * Covers the photo flow end to end: taking a photo from a checklist item, the item's photo grid,
 * the preview screen's paging and re-filing, and uploads to a local stub server. Photos are real
 * JPEGs in one flat colour, written under the app's external pictures folder and registered in the
 * database for one staff code, file, property, service and inspection; the centre pixel a screen
 * draws shows which photo it displays. Database count and record queries check what each save
 * wrote, and the upload test rewrites the stub server's data between runs to change which files
 * the server lists.
 */
package com.atm.photoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.Folder;
import com.atm.photoapps.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.AppServer;

/**
 * Native graphics mode makes bitmap drawing and JPEG encoding and decoding real, which the colour
 * checks and screenshots depend on; the qualifiers fix the screen size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PhotosTest {
    // The first item of the shipped checklist: area 1 "Living room", section 101 "Walls"
    private static final int AREA = 1, SECTION = 101, CRACKS = 10101, STAINS = 10102;
    /**
     * Every photo shares this file, service and inspection; only the property can be changed per
     * photo.
     */
    private static final String STAFF = "amy", FILE_NO = "F1001", PROP = "P501", SERVICE = "Move In", INSP = "Move In Inspection";
    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoDatabase db;
    private AppServer server;

    @Before
    public void setUp() {
        new PreferenceStore(app).setStaffCode(STAFF);
        db = new PhotoDatabase(app);
        // Every photo row refers to this file main, whose row id photo() looks up.
        db.insertFileMain(FILE_NO, STAFF, "Peter Chan", "", "", 1);
    }

    @After
    public void tearDown() {
        // Only the upload test starts a server, so the field is null elsewhere.
        if (server != null) server.stop();
    }

    /**
     * The extras each photo screen reads; subsubId picks the item, and the checklist test passes 0
     * because it reaches the item through the list.
     */
    private Intent screen(Class<?> type, int itemId) {
        return new Intent(app, type).putExtra("file_no", FILE_NO).putExtra("transferee_name", "Peter Chan")
                .putExtra("property_code", PROP).putExtra("property_name", "Harbour View Flat 12A")
                .putExtra("address", "12A Harbour Road").putExtra("service_name", SERVICE)
                .putExtra("inspection_name", INSP).putExtra("subsubId", itemId);
    }

    private static void writeJpeg(OutputStream out, int color) throws Exception {
        // 160 by 120 in the given colour with a white circle of radius 25 at (40, 40); the centre
        // pixel (80, 60) lies about 44.7 from the circle's centre, so it keeps the fill colour
        // that centrePixel checks.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawCircle(40, 40, 25, paint);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The stream is closed here, so every caller passes a stream it does not need afterwards.
        out.close();
    }

    private String photo(String item, int itemId, String status, String remark, int color) throws Exception {
        return photo(PROP, item, itemId, status, remark, color);
    }

    private String photo(String prop, String item, int itemId, String status, String remark, int color) throws Exception {
        // createTempFile gives each photo a unique name in the same pictures folder the camera
        // flow writes to.
        File file = File.createTempFile("test", ".jpg", app.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        writeJpeg(new FileOutputStream(file), color);
        // The row names Living room / Walls with the given item name and id, a fixed timestamp,
        // and the constant SECTION and AREA, so even a Stains photo counts toward section 101 and
        // area 1.
        db.insertFile(db.getFileMainRowId(FILE_NO), STAFF, FILE_NO, "Peter Chan", SERVICE, " ", prop, "Harbour View Flat 12A", "12A Harbour Road",
                file.getAbsolutePath(), "Living room", "Walls", item, status, remark, "01/Jan/2018 10:00", 0, itemId, INSP, SECTION, AREA);
        // The absolute path returned is what preview and record checks compare against.
        return file.getAbsolutePath();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        // Measures at 360 px wide and up to 4000 px tall, then lays out at the measured height, so
        // an expanded list creates its child views and getChildAt can find them.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 360, view.getMeasuredHeight());
    }

    // The picture at the image view's centre, as the screen draws it once Glide has decoded it
    private static int centrePixel(ImageView view) throws InterruptedException {
        // Waits up to 5 s, idling every 10 ms, for the image loader to set a bitmap; if none
        // arrives, the next line throws and the test errors.
        for (long end = System.currentTimeMillis() + 5000; !(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples the middle of the decoded bitmap, not of the view, where the fill colour lies.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void assertNear(int expected, int actual) {
        // JPEG shifts colours slightly, so the summed channel difference only has to stay under
        // 30: expected red (255, 0, 0) against (250, 8, 3) gives 5 + 8 + 3 = 16 and passes. On
        // failure the message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 30);
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The window must already be laid out, because Bitmap.createBitmap rejects a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Images go to target/screens, relative to the working directory, for viewing after the
        // run.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String remark(Activity activity) {
        return ((EditText) activity.findViewById(R.id.textRemark)).getText().toString();
    }

    /**
     * One swipe at y = 200: a down at fromX, four moves 10 ms apart and an up at 50 ms. From 300
     * to 40 the moves land at 235, 170, 105 and 40, a leftward swipe, which the preview test shows
     * pages forward; 40 to 300 pages back.
     */
    private static void fling(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }

    @Test
    public void takesPhotoFromChecklistItem() throws Exception {
        CheckListActivity checkList = Robolectric.buildActivity(CheckListActivity.class, screen(CheckListActivity.class, 0)).setup().get();
        ExpandableListView areas = (ExpandableListView) checkList.findViewById(R.id.MainList);
        // With area 0 expanded and laid out, child 0 is the area row and child 1 is the nested
        // list of its first section.
        areas.expandGroup(0);
        layout(areas);
        ExpandableListView section = (ExpandableListView) areas.getChildAt(1);
        section.expandGroup(0);
        layout(section);
        // In the section list, child 0 is the Walls row and child 1 the Cracks row.
        section.getChildAt(1).findViewById(R.id.AddImg).performClick();
        Intent started = shadowOf(checkList).getNextStartedActivity();
        assertEquals(CRACKS, started.getIntExtra("subsubId", 0));

        TakePhotoActivity take = Robolectric.buildActivity(TakePhotoActivity.class, started).setup().get();
        // The camera is started for a result; Robolectric records the intent and no camera app
        // runs.
        Intent camera = shadowOf(take).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes where EXTRA_OUTPUT points: the provider's "photos" path is the pictures folder
        Uri output = (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Removing the last segment leaves the provider authority plus the "photos" path.
        assertEquals("content://com.atm.photoapps.fileprovider/photos", output.toString().replace("/" + output.getLastPathSegment(), ""));
        // Acts as the camera app: writes a red JPEG to the file the output URI names, then returns
        // RESULT_OK with no data, so the red picture can only come from that file.
        writeJpeg(new FileOutputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())), Color.RED);
        shadowOf(take).receiveResult(camera, Activity.RESULT_OK, null);
        assertNear(Color.RED, centrePixel((ImageView) take.findViewById(R.id.photoImage)));

        // A repair without a remark is refused and nothing is written.
        take.findViewById(R.id.ibtnRepair).performClick();
        take.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.toast_save_unsuccessful_no_remarks), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.countPhotoRecords(STAFF, CRACKS, "repair", PROP, INSP));

        ((EditText) take.findViewById(R.id.textRemark)).setText("Crack by the door");
        // With a remark the photo counts once at item, section and area level for repair under
        // this property, inspection and service, and its file main is marked unsynced.
        take.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.toast_save_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.countPhotoRecords(STAFF, CRACKS, "repair", PROP, INSP));
        assertEquals(1, db.countFilesBySub(STAFF, SECTION, "repair", PROP, INSP, SERVICE));
        assertEquals(1, db.countFiles(STAFF, AREA, "repair", PROP, INSP, SERVICE));
        assertTrue(db.getUnsyncedFileMainIds(STAFF).contains(db.getFileMainRowId(FILE_NO)));
        // A successful save returns to the checklist and finishes the camera screen.
        assertEquals(CheckListActivity.class.getName(), shadowOf(take).getNextStartedActivity().getComponent().getClassName());
        assertTrue(take.isFinishing());
    }

    @Test
    public void gridShowsItemPhotos() throws Exception {
        // Two photos under Cracks and one under Stains; the grid must show only the two.
        String first = photo("Cracks", CRACKS, "good", "", Color.RED);
        photo("Cracks", CRACKS, "repair", "Deep", Color.BLUE);
        photo("Stains", STAINS, "good", "", Color.GREEN);
        PhotoListingActivity grid = Robolectric.buildActivity(PhotoListingActivity.class, screen(PhotoListingActivity.class, CRACKS)).setup().get();
        idle();
        GridView gridView = (GridView) grid.findViewById(R.id.grid_view_image_text);
        // Cells follow insertion order: red first, then blue.
        assertEquals(2, gridView.getChildCount());
        assertNear(Color.RED, centrePixel((ImageView) gridView.getChildAt(0).findViewById(R.id.gridImage)));
        assertNear(Color.BLUE, centrePixel((ImageView) gridView.getChildAt(1).findViewById(R.id.gridImage)));
        // The stored status "repair" is shown as "Repair".
        assertEquals("Repair", ((TextView) gridView.getChildAt(1).findViewById(R.id.gridStatus)).getText().toString());
        screenshot(grid, "grid.png");

        // Tapping a cell opens the preview with that photo's own path.
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        Intent preview = shadowOf(grid).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(first, preview.getStringExtra("file_path"));
        // The camera button opens the camera screen and the back button returns to the checklist.
        grid.findViewById(R.id.btnCamera).performClick();
        assertEquals(TakePhotoActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        grid.findViewById(R.id.btnBack).performClick();
        assertEquals(CheckListActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewMovesRefilesAndSaves() throws Exception {
        // Inserted in this order: r0 red and good, r1 green and repair, r2 blue and good.
        String first = photo("Cracks", CRACKS, "good", "r0", Color.RED);
        photo("Cracks", CRACKS, "repair", "r1", Color.GREEN);
        photo("Cracks", CRACKS, "good", "r2", Color.BLUE);
        PhotoListingActivity grid = Robolectric.buildActivity(PhotoListingActivity.class, screen(PhotoListingActivity.class, CRACKS)).setup().get();
        GridView gridView = (GridView) grid.findViewById(R.id.grid_view_image_text);
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Living room", ((TextView) ((Spinner) preview.findViewById(R.id.spArea)).getSelectedView()).getText().toString());
        assertEquals("Walls", ((TextView) ((Spinner) preview.findViewById(R.id.spSection)).getSelectedView()).getText().toString());
        assertEquals("Cracks", ((TextView) ((Spinner) preview.findViewById(R.id.spSubSection)).getSelectedView()).getText().toString());
        ImageView image = (ImageView) preview.findViewById(R.id.previewImage);
        assertNear(Color.RED, centrePixel(image));
        screenshot(preview, "preview.png");

        String[] seen = new String[6];
        // Next stops at the last photo and previous at the first: three nexts give r1 r2 r2, then
        // three previouses give r1 r0 r0.
        for (int i = 0; i < 3; i++) {
            preview.findViewById(R.id.btnNext).performClick();
            seen[i] = remark(preview);
        }
        for (int i = 3; i < 6; i++) {
            preview.findViewById(R.id.btnPrevious).performClick();
            seen[i] = remark(preview);
        }
        assertEquals("r1 r2 r2 r1 r0 r0", String.join(" ", seen));
        fling(preview, 300, 40);
        assertEquals("r1", remark(preview));
        assertNear(Color.GREEN, centrePixel(image));
        // r1 is a repair: the save checks its own result, and its remark may not be emptied
        ((EditText) preview.findViewById(R.id.textRemark)).setText("");
        preview.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.toast_save_unsuccessful_no_remarks), ShadowToast.getTextOfLatestToast());
        fling(preview, 40, 300);
        assertEquals("r0", remark(preview));

        // Repair needs a remark; then the photo moves to the item picked in the spinner
        preview.findViewById(R.id.ibtnRepair).performClick();
        // The repair button reads as selected, so r0 is now being saved as a repair.
        assertTrue(preview.findViewById(R.id.ibtnRepair).isSelected());
        ((EditText) preview.findViewById(R.id.textRemark)).setText("");
        preview.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.toast_save_unsuccessful_no_remarks), ShadowToast.getTextOfLatestToast());
        ((EditText) preview.findViewById(R.id.textRemark)).setText("Big stain");
        ((Spinner) preview.findViewById(R.id.spSubSection)).setSelection(1);
        idle();
        // The file main is marked synced first, so the check below proves this save marks it
        // unsynced again.
        db.markFileMainSynced(db.getFileMainRowId(FILE_NO));
        // Saving now writes the status, the remark and the item picked in the spinner, whose
        // position 1 under Walls is Stains (10102).
        preview.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.toast_save_successful), ShadowToast.getTextOfLatestToast());
        ArrayList<Folder> moved = db.getPhotoRecords(STAFF, STAINS);
        assertEquals(1, moved.size());
        // Same file path, now repair with the new remark and item name: the record is moved, not
        // copied.
        assertEquals(first + " repair Big stain Stains", moved.get(0).getFilePath() + " " + moved.get(0).getResult() + " " + moved.get(0).getRemark() + " " + moved.get(0).getSubSectionName());
        // Cracks keeps only r1 and r2.
        assertEquals(2, db.getPhotoRecords(STAFF, CRACKS).size());
        assertTrue(db.getUnsyncedFileMainIds(STAFF).contains(db.getFileMainRowId(FILE_NO)));
        // A second save writes the same re-filed photo, the one still on screen
        ((EditText) preview.findViewById(R.id.textRemark)).setText("Bigger stain");
        preview.findViewById(R.id.btnSave).performClick();
        assertEquals("Bigger stain", db.getPhotoRecords(STAFF, STAINS).get(0).getRemark());
        // The photos left under Cracks are untouched by either save.
        assertEquals("r1 r2", db.getPhotoRecords(STAFF, CRACKS).get(0).getRemark() + " " + db.getPhotoRecords(STAFF, CRACKS).get(1).getRemark());

        // Back from the preview returns to the grid.
        preview.findViewById(R.id.btnBack).performClick();
        assertEquals(PhotoListingActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewSavesTheTappedPhotoUnderTheItemShown() throws Exception {
        // Same item on two properties; the grid opened for P502 lists only the second photo, so
        // its first cell is the one tapped.
        photo("Cracks", CRACKS, "good", "first property", Color.RED);
        String tapped = photo("P502", "Cracks", CRACKS, "good", "second property", Color.GREEN);
        PhotoListingActivity grid = Robolectric.buildActivity(PhotoListingActivity.class,
                screen(PhotoListingActivity.class, CRACKS).putExtra("property_code", "P502")).setup().get();
        GridView gridView = (GridView) grid.findViewById(R.id.grid_view_image_text);
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        idle();
        // Kitchen, then its "Cupboards" section, then that section's second item
        ((Spinner) preview.findViewById(R.id.spArea)).setSelection(1);
        idle();
        ((Spinner) preview.findViewById(R.id.spSection)).setSelection(3);
        idle();
        Spinner items = (Spinner) preview.findViewById(R.id.spSubSection);
        items.setSelection(1);
        idle();
        assertEquals("Drawers", items.getSelectedItem().toString());
        preview.findViewById(R.id.btnSave).performClick();
        // Area position 1, section position 3 and item position 1 give id 20402: area 2, section
        // 204, item 02.
        ArrayList<Folder> saved = db.getPhotoRecordsByInspection(STAFF, 20402, "P502", SERVICE, INSP);
        assertEquals(tapped + " Drawers", saved.get(0).getFilePath() + " " + saved.get(0).getSubSectionName());
        // The P501 photo under Cracks keeps its remark, so only the tapped row changed.
        assertEquals("first property", db.getPhotoRecords(STAFF, CRACKS).get(0).getRemark());

        // The photo's row is gone: the save says it failed
        db.deleteFiles(STAFF, FILE_NO, 0);
        preview.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.toast_save_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Toasts are cleared first, so the wait ends on this upload's toast and not an earlier one; it
     * polls up to 200 times at 50 ms, about ten seconds.
     */
    private void upload(InitialFileListingActivity files) throws Exception {
        ShadowToast.reset();
        files.findViewById(R.id.upload_btn).performClick();
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(app.getString(R.string.upload_finished), ShadowToast.getTextOfLatestToast());
    }

    private void serve(String data) throws Exception {
        // A new temp JSON file and server on every call; any previous server is stopped first, so
        // only the latest data is served.
        if (server != null) server.stop();
        File file = File.createTempFile("app-server", ".json");
        Files.write(file.toPath(), data.getBytes("UTF-8"));
        server = AppServer.start(0, file);
        System.setProperty("photoapps.api.url", server.url());
    }

    @Test
    public void uploadSendsPendingPhotosWithTheirOwnFileAfterTheListChanged() throws Exception {
        // The stub data is read as text so each serve() call can edit it with string replacements.
        String data = new String(Files.readAllBytes(Paths.get("stubs/data/app-server.json")), "UTF-8");
        String path = photo("Cracks", CRACKS, "repair", "Deep", Color.RED);
        // Flags the file as having photos waiting; the photo row itself carries status repair and
        // remark Deep.
        db.markFileNoPending(FILE_NO);

        // The server no longer lists the file: the photo is refused and stays pending
        serve(data.replace(FILE_NO, "F1009"));
        InitialFileListingActivity files = Robolectric.buildActivity(InitialFileListingActivity.class).setup().get();
        upload(files);
        // Nothing reached the server, and both the photo and its file main are still pending.
        assertEquals(0, server.uploads().size());
        assertEquals(1, db.getPendingFilesByProperty(PROP).size());
        assertEquals(1, db.getUnsyncedFileMainIds(STAFF).size());

        // A file added before it, sharing its service: the sign-in's download numbers the files anew
        serve(data.replaceFirst("\\{\\s*\"file_no\": \"" + FILE_NO, "{\"file_no\": \"F1000\", \"file_name\": \"Ann Ho\", \"services\": [{\"service_name\": \""
                + SERVICE + "\", \"inspections\": [\"" + INSP + "\"], \"properties\": []}]}, $0"));
        // The served data now has an F1000 entry with one service and no properties: the regex
        // matches the opening brace of F1001's entry up to its number, and $0 puts that matched
        // text back after the new entry, so F1000 comes first.
        files = Robolectric.buildActivity(InitialFileListingActivity.class, new Intent(app, InitialFileListingActivity.class).putExtra("isFromLogin", true)).setup().get();
        // Waits for three file mains: F1000 plus the two the stub already lists.
        for (int i = 0; i < 200 && db.getFileMainsByStaff(STAFF).size() < 3; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("F1000 F1001", db.getFileMainsByStaff(STAFF).get(0).getFileNo() + " " + db.getFileMainsByStaff(STAFF).get(1).getFileNo());
        // Inspection names come from the downloaded data, in its order.
        assertEquals(Arrays.asList(INSP, "Key Handover"), db.getInspectionNames(SERVICE));
        upload(files);
        // The photo is sent once, with its own fields and file number F1001, even though F1000 now
        // comes first.
        assertEquals(1, server.uploads().size());
        AppServer.UploadedPhoto received = server.uploads().get(0);
        assertEquals("Cracks repair Deep " + FILE_NO + " " + PROP, received.fields.get("sub_section") + " " + received.fields.get("status") + " "
                + received.fields.get("remark") + " " + received.fields.get("file_no") + " " + received.fields.get("property_code"));
        // The received file has the same byte length as the one on disk.
        assertEquals(new File(path).length(), received.file.length());
        // After a successful upload, no photo or file main stays pending.
        assertEquals(0, db.getPendingFilesByProperty(PROP).size());
        assertEquals(0, db.getUnsyncedFileMainIds(STAFF).size());
    }
}
