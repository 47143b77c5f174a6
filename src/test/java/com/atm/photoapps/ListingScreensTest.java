/*
 * Walks the listing screens in order, from files to services, properties, inspection types and the
 * checklist, and checks the settings screen's switches. One test downloads the file list from a
 * local stub server whose address reaches the app through the "photoapps.api.url" system property;
 * the others seed the database directly. Helpers launch each started intent as a real activity,
 * read list rows through the adapter and tap rows by their text, idling the main looper after each
 * step so work posted to the main thread has run.
 */
package com.atm.photoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.AppServer;

/** From the file list through services, properties and inspection types. */
@RunWith(RobolectricTestRunner.class)
public class ListingScreensTest {

    /**
     * Set only by the test that starts a server; null elsewhere, which the teardown checks.
     */
    private AppServer server;
    private PhotoDatabase db;

    @Before
    public void signIn() {
        // The staff code is stored before any screen opens, and the database rows below use the
        // same "amy".
        new PreferenceStore(RuntimeEnvironment.getApplication()).setStaffCode("amy");
        db = new PhotoDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // The server is stopped and its URL property cleared together, so a later test is not
        // pointed at a server that is gone.
        if (server != null) {
            server.stop();
            System.clearProperty("photoapps.api.url");
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Takes the last intent the given activity started, checks its target class and launches it;
     * if nothing was started, the intent is null and the next line throws.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /**
     * Each row is built fresh by the adapter with no view to reuse. Plain rows are text views
     * themselves; composite rows, as on the property list, are read through their property_name
     * child.
     */
    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.property_name))).getText().toString());
        }
        return texts;
    }

    /**
     * The position also serves as the row id passed to performItemClick; a missing text fails with
     * the full row list in the message.
     */
    private static void tap(ListView list, String text) {
        int position = rows(list).indexOf(text);
        assertTrue(text + " in " + rows(list), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void fileListFromSignInShowsTheDownloadedFilesInsteadOfTheOldOnesAndOpensServices() throws Exception {
        // Stored before sign-in, this file must be gone once the download has run.
        db.insertFileMain("F0999", "amy", "Old Tenant", "", "", 1);
        // Port 0 lets the server take any free port, which url() reports.
        server = AppServer.start(0, new File("stubs/data/app-server.json"));
        System.setProperty("photoapps.api.url", server.url());

        InitialFileListingActivity files = open(InitialFileListingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InitialFileListingActivity.class).putExtra("isFromLogin", true));
        ListView list = (ListView) files.findViewById(R.id.file_listing);
        // Polls up to 100 times at 100 ms, about ten seconds, until the download fills the list
        // with two rows, idling so main-thread callbacks can run.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != 2; i++) {
            Thread.sleep(100);
            idle();
        }
        // Rows show the file number and name separated by two spaces; F0999 is absent because a
        // sign-in load replaces what was stored.
        assertEquals(Arrays.asList("F1001  Peter Chan", "F1002  Mary Lau"), rows(list));

        tap(list, "F1001  Peter Chan");
        Intent services = shadowOf(files).getNextStartedActivity();
        assertEquals(ServiceListingActivity.class.getName(), services.getComponent().getClassName());
        // The service names travel in the intent as a string list, in the order the server sent
        // them.
        assertEquals(Arrays.asList("Move In", "Move Out", "Storage"), services.getStringArrayListExtra("services_list"));
        assertEquals("F1001", services.getStringExtra("file_no"));
        assertEquals("Peter Chan", services.getStringExtra("transferee_name"));
        // Opening the service screen from that intent lists the same three services in the same
        // order.
        ServiceListingActivity serviceScreen = open(ServiceListingActivity.class, services);
        assertEquals(Arrays.asList("Move In", "Move Out", "Storage"), rows((ListView) serviceScreen.findViewById(R.id.service_listing)));

        // The header's right action opens the settings
        files.findViewById(R.id.header_action).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());

        // The upload button reports when the pending photos are sent
        files.findViewById(R.id.upload_btn).performClick();
        // Same polling bound as the download; the toast arrives only after the upload completes,
        // so the loop waits for it.
        for (int i = 0; i < 100 && !"Upload finished".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Upload finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicesLeadToPropertiesThenInspectionTypesThenTheChecklist() {
        // Storage has no property, Key Check has a property but no inspection names, and only Move
        // In has both, so each branch below is reached once.
        db.insertFileMain("F1", "amy", "Peter Chan", "", "", 1);
        db.insertService("Move In", "F1", "amy");
        db.insertService("Storage", "F1", "amy");
        db.insertService("Key Check", "F1", "amy");
        db.insertProperty("amy", "F1", "Move In", "P501", "Harbour View 12A", "12A Harbour Road");
        db.insertProperty("amy", "F1", "Key Check", "P502", "Garden Court 3B", "3B Garden Lane");
        db.insertInspection("Move In", "Move In Inspection");
        db.insertInspection("Move In", "Key Handover");

        InitialFileListingActivity files = open(InitialFileListingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InitialFileListingActivity.class));
        tap((ListView) files.findViewById(R.id.file_listing), "F1  Peter Chan");
        ServiceListingActivity services = follow(files, ServiceListingActivity.class);
        ListView serviceList = (ListView) services.findViewById(R.id.service_listing);

        // A service without properties only toasts
        tap(serviceList, "Storage");
        assertEquals("No property found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(services).getNextStartedActivity());

        // Properties of a service without inspection names toast
        tap(serviceList, "Key Check");
        // The property screen does open for Key Check, so the missing inspection names are
        // reported only when a property is tapped.
        PropertyListingActivity keyProperties = follow(services, PropertyListingActivity.class);
        tap((ListView) keyProperties.findViewById(R.id.property_listing), "Garden Court 3B");
        assertEquals("No inspection type found for this service", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(keyProperties).getNextStartedActivity());

        // The service screen stays alive after starting the property screen, so its list can be
        // tapped again.
        tap(serviceList, "Move In");
        PropertyListingActivity properties = follow(services, PropertyListingActivity.class);
        tap((ListView) properties.findViewById(R.id.property_listing), "Harbour View 12A");
        InspectionTypeActivity types = follow(properties, InspectionTypeActivity.class);
        assertEquals("Move In: inspection types", ((TextView) types.findViewById(R.id.header_title)).getText().toString());
        ListView typeList = (ListView) types.findViewById(R.id.list_view_inspection_type);
        // Inspection types keep the order they were inserted in.
        assertEquals(Arrays.asList("Move In Inspection", "Key Handover"), rows(typeList));

        // An inspection type opens the checklist with the extras it reads
        tap(typeList, "Key Handover");
        Intent checklist = shadowOf(types).getNextStartedActivity();
        assertEquals(CheckListActivity.class.getName(), checklist.getComponent().getClassName());
        assertEquals("Key Handover", checklist.getStringExtra("inspection_name"));
        assertEquals("F1", checklist.getStringExtra("file_no"));
        assertEquals("Peter Chan", checklist.getStringExtra("transferee_name"));
        assertEquals("Move In", checklist.getStringExtra("service_name"));
        assertEquals("P501", checklist.getStringExtra("property_code"));
        assertEquals("Harbour View 12A", checklist.getStringExtra("property_name"));
        assertEquals("12A Harbour Road", checklist.getStringExtra("address"));
        // The checklist takes its header title from the inspection_name extra.
        CheckListActivity screen = open(CheckListActivity.class, checklist);
        assertEquals("Key Handover", ((TextView) screen.findViewById(R.id.header_title)).getText().toString());

        // The back buttons close their screens
        types.findViewById(R.id.back_button).performClick();
        // The two screens use different back views, back_button and left_btn, and both finish
        // their activity.
        properties.findViewById(R.id.left_btn).performClick();
        assertTrue(types.isFinishing() && properties.isFinishing());
    }

    private static Switch[] switches(Activity settings) {
        return new Switch[] { (Switch) settings.findViewById(R.id.first_switch), (Switch) settings.findViewById(R.id.second_switch) };
    }

    @Test
    public void settingSwitchesAreOneChoiceKeptAcrossARestart() {
        // The controller is kept so this instance can be paused, stopped and destroyed before a
        // new one is built.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        // The header's right action, which opens this screen from the file list, is hidden here.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.header_action).getVisibility());
        Switch[] s = switches(settings);
        // Before any choice is made, the first switch is on and the second is off.
        assertTrue(s[0].isChecked());
        assertFalse(s[1].isChecked());

        // The switches act as a single choice: turning on the second turns off the first.
        s[1].performClick();
        assertFalse(s[0].isChecked());
        assertTrue(s[1].isChecked());
        // Destroying the activity and building a new one shows the choice is stored, not merely
        // held by the old instance.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        s = switches(controller.get());
        assertFalse(s[0].isChecked());
        assertTrue(s[1].isChecked());

        // Switching back is checked the same way, so both states are shown to persist across a
        // restart.
        s[0].performClick();
        assertTrue(s[0].isChecked());
        assertFalse(s[1].isChecked());
        controller.pause().stop().destroy();
        s = switches(Robolectric.buildActivity(SettingActivity.class).setup().get());
        assertTrue(s[0].isChecked());
        assertFalse(s[1].isChecked());
    }
}
