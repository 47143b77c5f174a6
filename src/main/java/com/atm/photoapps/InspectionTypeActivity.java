/*
 * Shows the inspection names passed in by the launching screen as a tappable list, under a header
 * with the transferee name and file number. onCreate sets the layout and then reads every value
 * from the intent extras into fields. A tap forwards those same values, plus the chosen inspection
 * name, to CheckListActivity. The fields are written to and read back from the instance-state
 * bundle under the same keys as the extras, so the click handler keeps its context after the
 * activity is recreated.
 */
package com.atm.photoapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.atm.photoapps.adapter.InspectionAdapter;
import com.atm.photoapps.base.BaseActivity;
import com.atm.photoapps.component.MyTextView;

import java.util.ArrayList;

public class InspectionTypeActivity extends BaseActivity {
    private ListView listView;
    private InspectionAdapter adapter;
    private ArrayList<String> inspections;
    private MyTextView transfereeNameView, fileNoView;
    private String fileNo, transfereeName, serviceName, propertyName, propertyCode, address;

    /**
     * Must run after setContentView, because it looks up views in the inflated layout. rightButton
     * and titleText are inherited from BaseActivity. Every context value comes from the launching
     * intent's extras, and the adapter is built from the "inspection" list taken from those
     * extras.
     */
    private void initViews() {
        rightButton.setVisibility(View.GONE);
        transfereeNameView = (MyTextView) findViewById(R.id.transfere_name_label);
        fileNoView = (MyTextView) findViewById(R.id.filter_file_no_value);
        listView = (ListView) findViewById(R.id.list_view_inspection_type);

        inspections = new ArrayList<>();
        Bundle extras = getIntent().getExtras();
        inspections = extras.getStringArrayList("inspection");
        transfereeName = extras.getString("transferee_name");
        fileNo = extras.getString("file_no");
        serviceName = extras.getString("service_name");
        propertyCode = extras.getString("property_code");
        propertyName = extras.getString("property_name");
        address = extras.getString("address");

        transfereeNameView.setText(transfereeName);
        fileNoView.setText(fileNo);

        // The header string resource is formatted with the service name as its argument.
        titleText.setText(getString(R.string.header_video, serviceName));

        adapter = new InspectionAdapter(this, inspections);

        listView.setAdapter(adapter);
        // The position from the click indexes the inspections field, so the list shown by the
        // adapter and that field must have the same order and size.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(InspectionTypeActivity.this, CheckListActivity.class);
                intent.putExtra("file_no", fileNo);
                intent.putExtra("transferee_name", transfereeName);
                intent.putExtra("inspection_name", inspections.get(position));
                intent.putExtra("service_name", serviceName);
                intent.putExtra("property_name", propertyName);
                intent.putExtra("property_code", propertyCode);
                intent.putExtra("address", address);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first so that the base class handles its own views; the back button
        // then closes this screen.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspection_type);
        initViews();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the saved values replace those read from the extras. The
        // click handler reads these fields, while the adapter keeps the list it was given in
        // initViews.
        inspections = savedInstanceState.getStringArrayList("inspection");
        transfereeName = savedInstanceState.getString("transferee_name");
        fileNo = savedInstanceState.getString("file_no");
        serviceName = savedInstanceState.getString("service_name");
        propertyCode = savedInstanceState.getString("property_code");
        propertyName = savedInstanceState.getString("property_name");
        address = savedInstanceState.getString("address");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys match the extra names read in initViews and restored in
        // onRestoreInstanceState; renaming one means changing all three places.
        savedInstanceState.putStringArrayList("inspection", inspections);
        savedInstanceState.putString("file_no", fileNo);
        savedInstanceState.putString("transferee_name", transfereeName);
        savedInstanceState.putString("property_code", propertyCode);
        savedInstanceState.putString("service_name", serviceName);
        savedInstanceState.putString("property_name", propertyName);
        savedInstanceState.putString("address", address);
    }
}
