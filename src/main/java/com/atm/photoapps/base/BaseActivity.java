/*
 * Sets up what every screen shares. onCreate creates the PreferenceStore session, and the
 * overridden setContentView looks up the header views right after inflating the layout. A subclass
 * must therefore call setContentView before touching titleText, headerImage, rightButton or
 * backButton, and any of them is null when the layout lacks it. Both header buttons send clicks to
 * onClick; subclasses override it, call super for the right action, and handle their own back id.
 * getAreas parses the checklist asset anew on every call.
 */
package com.atm.photoapps.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.atm.photoapps.R;
import com.atm.photoapps.SettingActivity;
import com.atm.photoapps.model.Area;
import com.atm.photoapps.model.CheckItem;
import com.atm.photoapps.model.Section;
import com.atm.photoapps.utils.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The screens' shared header (title, image, back button, right action), the session and the
 * checklist loader.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    // The back button's id differs from screen to screen; each one is the id its screen's onClick handles
    private static final int[] BACK_IDS = { R.id.backBtn, R.id.btnBack, R.id.left_btn, R.id.back_button };

    /**
     * Created in onCreate, so it is usable only after super.onCreate has run.
     */
    protected PreferenceStore session;
    protected TextView titleText;
    protected ImageView headerImage;
    protected View backButton, rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new PreferenceStore(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        titleText = (TextView) findViewById(R.id.header_title);
        headerImage = (ImageView) findViewById(R.id.header_image);
        rightButton = findViewById(R.id.header_action);
        // Cleared first so a later setContentView never keeps a button from the previous layout.
        backButton = null;
        // The first id present in the layout wins; later ids are tried only while nothing has been
        // found.
        for (int id : BACK_IDS) {
            if (backButton == null)
                backButton = findViewById(id);
        }
        if (rightButton != null)
            rightButton.setOnClickListener(this);
        if (backButton != null)
            backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the right action is handled here; the back button's click has to be handled by the
        // subclass's own onClick.
        if (v.getId() == R.id.header_action)
            startActivity(new Intent(this, SettingActivity.class));
    }

    /** The checklist shipped in assets/checklist.json: areas, their sections and check items. */
    public ArrayList<Area> getAreas() {
        ArrayList<Area> areas = new ArrayList<Area>();
        try {
            InputStream in = getAssets().open("checklist.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies the whole asset in 8 KB chunks until read reports the end of the stream.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            JSONArray areaArray = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < areaArray.length(); i++) {
                JSONObject area = areaArray.getJSONObject(i);
                JSONArray sectionArray = area.getJSONArray("sections");
                ArrayList<Section> sections = new ArrayList<Section>();
                for (int j = 0; j < sectionArray.length(); j++) {
                    JSONObject section = sectionArray.getJSONObject(j);
                    JSONArray itemArray = section.getJSONArray("items");
                    ArrayList<CheckItem> items = new ArrayList<CheckItem>();
                    for (int k = 0; k < itemArray.length(); k++) {
                        // Each item is a two-element array, the numeric id first and the name
                        // second, for example [12, "Door"].
                        JSONArray item = itemArray.getJSONArray(k);
                        items.add(new CheckItem(item.getInt(0), item.getString(1)));
                    }
                    sections.add(new Section(section.getInt("id"), section.getString("name"), items));
                }
                areas.add(new Area(area.getInt("id"), area.getString("name"), sections));
            }
        } catch (IOException e) {
            // Both failures become unchecked exceptions, so a caller either gets the complete
            // checklist or none at all.
            throw new IllegalStateException("checklist.json cannot be read", e);
        } catch (JSONException e) {
            throw new IllegalStateException("checklist.json is malformed", e);
        }
        return areas;
    }
}
