/*
 * Drives the inspection checklist screen against a seeded photo database and checks what its
 * three-level expandable list shows and starts. The setup writes photo rows for one staff code,
 * property and inspection, plus two rows that differ only in property or inspection, then opens
 * the screen with the extras it reads. Helpers build area, section and item rows straight from the
 * adapters: each area's child is itself a nested list whose single group is the section and whose
 * children are the items. The tests read the good/repair/total counters, expand and reverse areas,
 * and tap item icons to check the intents started.
 */
package com.atm.photoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The checklist's counts, expand-all, order toggle and item actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class CheckListActivityTest {

    /**
     * Rebuilt by the setup method before every test, so each test starts from the same seeded
     * rows.
     */
    private CheckListActivity screen;
    private ExpandableListView areas;

    // Item ids in checklist.json: area * 10000 + section * 100 + item, e.g. 10203 = Living room / Ceiling / Dampness
    private static void photo(PhotoDatabase db, int itemId, String status, String property, String inspection) {
        // Section and area ids come from the item id by integer division: 10203 / 100 = 102 and
        // 10203 / 10000 = 1. The staff code "amy" matches the one the setup stores.
        db.insertFile(1, "amy", "F1", "Peter Chan", "Move In", "", property, "Harbour View 12A", "12A Harbour Road",
                "photo.jpg", "", "", "", status, "", "", 0, itemId, inspection, itemId / 100, itemId / 10000);
    }

    @Before
    public void openChecklist() {
        // Stored before the activity is built, so the screen and the rows written below share one
        // staff code.
        new PreferenceStore(RuntimeEnvironment.getApplication()).setStaffCode("amy");
        PhotoDatabase db = new PhotoDatabase(RuntimeEnvironment.getApplication());
        // Item 10101 gets two good photos and one repair, so its row reads 2/1/3; the same three
        // photos also feed the Walls and Living room totals.
        photo(db, 10101, "good", "P501", "Move In Inspection");
        photo(db, 10101, "good", "P501", "Move In Inspection");
        photo(db, 10101, "repair", "P501", "Move In Inspection");
        photo(db, 10203, "good", "P501", "Move In Inspection");
        // Area 2 gets only this repair, hence its 0/1/1 row.
        photo(db, 20101, "repair", "P501", "Move In Inspection");
        // Other property and other inspection: not counted here
        photo(db, 10101, "good", "P999", "Move In Inspection");
        photo(db, 10101, "repair", "P501", "Key Handover");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckListActivity.class)
                .putExtra("file_no", "F1").putExtra("transferee_name", "Peter Chan")
                .putExtra("property_code", "P501").putExtra("property_name", "Harbour View 12A")
                .putExtra("service_name", "Move In").putExtra("address", "12A Harbour Road")
                .putExtra("inspection_name", "Move In Inspection");
        // setup() runs create, start and resume; idling the main looper then lets work posted to
        // the main thread run before any view is read.
        screen = Robolectric.buildActivity(CheckListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        areas = (ExpandableListView) screen.findViewById(R.id.MainList);
    }

    /**
     * Joins three counter texts as "good/repair/total", e.g. "3/1/4", so one assert checks a whole
     * row.
     */
    private static String counts(View row, int good, int repair, int total) {
        return text(row, good) + "/" + text(row, repair) + "/" + text(row, total);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh collapsed group view from the adapter rather than reading a laid-out child,
     * so rows beyond the visible ones can be checked too.
     */
    private View areaRow(int position) {
        return areas.getExpandableListAdapter().getGroupView(position, false, null, areas);
    }

    // The nested list of one section: its group row is the section, its children the items
    private ExpandableListView section(int area, int position) {
        // The area adapter's child view is cast to a nested list; position picks the section
        // within the area.
        return (ExpandableListView) areas.getExpandableListAdapter().getChildView(area, position, false, null, areas);
    }

    private static View sectionRow(ExpandableListView section) {
        // Always group 0, because each nested list holds exactly one section.
        return section.getExpandableListAdapter().getGroupView(0, true, null, section);
    }

    private static View itemRow(ExpandableListView section, int position) {
        // Item positions map to item numbers from 1: position 0 is 10101 and position 2 is 10103.
        return section.getExpandableListAdapter().getChildView(0, position, false, null, section);
    }

    @Test
    public void rowsCountGoodRepairAndTotalPerAreaSectionAndItem() {
        // The count comes from the adapter, not the layout, so all ten areas count even if fewer
        // fit on screen.
        assertEquals(10, areas.getExpandableListAdapter().getGroupCount());
        View livingRoom = areas.getChildAt(0);
        assertEquals("Living room", text(livingRoom, R.id.TopTxt));
        // 10101 (2 good, 1 repair) plus 10203 (1 good) gives 3 good, 1 repair, 4 in all; the P999
        // and Key Handover rows add nothing.
        assertEquals("3/1/4", counts(livingRoom, R.id.GoodCount, R.id.RepairCount, R.id.TotalCount));
        assertEquals("0/1/1", counts(areaRow(1), R.id.GoodCount, R.id.RepairCount, R.id.TotalCount));
        assertEquals("0/0/0", counts(areaRow(2), R.id.GoodCount, R.id.RepairCount, R.id.TotalCount));

        ExpandableListView walls = section(0, 0);
        assertEquals("Walls", text(sectionRow(walls), R.id.SubTopTxt));
        assertEquals("2/1/3", counts(sectionRow(walls), R.id.SubGoodCount, R.id.SubRepairCount, R.id.SubTotalCount));
        // The second section of area 1 is 102, which holds only the single good 10203 photo.
        assertEquals("1/0/1", counts(sectionRow(section(0, 1)), R.id.SubGoodCount, R.id.SubRepairCount, R.id.SubTotalCount));
        assertEquals(16, walls.getExpandableListAdapter().getChildrenCount(0));
        View cracks = itemRow(walls, 0);
        assertEquals("Cracks", text(cracks, R.id.ItemTxt));
        assertEquals("2/1/3", counts(cracks, R.id.ItemGoodCount, R.id.ItemRepairCount, R.id.ItemTotalCount));
        assertEquals("0/0/0", counts(itemRow(walls, 1), R.id.ItemGoodCount, R.id.ItemRepairCount, R.id.ItemTotalCount));
    }

    @Test
    public void menuExpandsEveryAreaAndTheAreaIconReversesItsOrder() {
        // One tap on the menu button expands all ten areas at once.
        screen.findViewById(R.id.menuBtn).performClick();
        for (int i = 0; i < 10; i++)
            assertTrue("area " + i, areas.isGroupExpanded(i));

        // The area's icon reverses both its section order and each section's item order: Furniture
        // moves to the top, led by Stains on fabric.
        areas.getChildAt(0).findViewById(R.id.ImageTxt).performClick();
        ExpandableListView last = section(0, 0);
        assertEquals("Furniture", text(sectionRow(last), R.id.SubTopTxt));
        assertEquals("Stains on fabric", text(itemRow(last, 0), R.id.ItemTxt));
        // Other areas keep their order
        assertEquals("Walls", text(sectionRow(section(1, 0)), R.id.SubTopTxt));

        // A second click, sent to a freshly built row, restores the shipped order, so the toggle
        // works through any row view the adapter creates.
        areaRow(0).findViewById(R.id.ImageTxt).performClick();
        assertEquals("Walls", text(sectionRow(section(0, 0)), R.id.SubTopTxt));
        assertEquals("Cracks", text(itemRow(section(0, 0), 0), R.id.ItemTxt));
    }

    @Test
    public void itemOpensItsPhotosOrTheCameraAndToastsWhenEmpty() {
        ExpandableListView walls = section(0, 0);
        // Item position 1 (10102) has no photos, so tapping its text only toasts and starts
        // nothing.
        itemRow(walls, 1).findViewById(R.id.ItemTxt).performClick();
        assertEquals("The photo list is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Cracks has photos; its check icon opens the photo list with its item id, its own name
        // and its area's name.
        itemRow(walls, 0).findViewById(R.id.CheckImg).performClick();
        Intent photos = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoListingActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(10101, photos.getIntExtra("subsubId", 0));
        assertEquals("Cracks", photos.getStringExtra("subsubCategory"));
        assertEquals("Living room", photos.getStringExtra("mainCategory"));

        // The add icon opens the camera screen for position 2, id 10103, even though that item has
        // no photos.
        itemRow(walls, 2).findViewById(R.id.AddImg).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(10103, camera.getIntExtra("subsubId", 0));
        assertEquals("P501", camera.getStringExtra("property_code"));
    }
}
