/*
 * Lists the properties of one file and service, and opens the inspection-type screen for a tapped
 * property. setUpViews reads the transferee name, file number, service name and a PropertyInfo
 * list from the launching intent, shows the first two in the header and binds the list through
 * PropertyAdapter. A tap looks up inspection names for the service in PhotoDatabase. If any are
 * found, it passes them on with the row's details; if none are found, it shows a toast. The same
 * four values are also saved and restored with the instance state under the same keys.
 */
package com.atm.photoapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.atm.photoapps.adapter.PropertyAdapter;
import com.atm.photoapps.base.BaseActivity;
import com.atm.photoapps.component.MyTextView;
import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.PropertyInfo;

import java.util.ArrayList;

public class PropertyListingActivity extends BaseActivity {

    private MyTextView transfereeNameView, fileNoView;

    private ListView propertyList;

    private ArrayList<PropertyInfo> properties;

    private String transfereeName, serviceName, fileNo;

    private PropertyAdapter adapter;

    private PhotoDatabase repository;

    private void setUpViews() {

        // rightButton and titleText are inherited from BaseActivity. GONE hides the right button
        // and also frees its layout space.
        rightButton.setVisibility(View.GONE);

        // Database helper used only by the item click handler to look up inspection names.
        repository = new PhotoDatabase(this);

        titleText.setText(getResources().getString(R.string.property_listing));

        transfereeNameView = (MyTextView) findViewById(R.id.transferee_name);

        fileNoView = (MyTextView) findViewById(R.id.file_number);

        propertyList = (ListView) findViewById(R.id.property_listing);

        properties = new ArrayList<PropertyInfo>();

        Bundle b = getIntent().getExtras();

        // The cast holds because ServiceListingActivity puts an ArrayList of PropertyInfo under
        // "property", which travels as a Serializable extra. The empty list created just above is
        // replaced here.
        properties = (ArrayList<PropertyInfo>) b.getSerializable("property");

        transfereeName = b.getString("transferee_name");

       fileNo = b.getString("file_no");

        serviceName = b.getString("service_name");

        transfereeNameView.setText(transfereeName);

        fileNoView.setText(fileNo);

        // The adapter and the click handler share one list, so a click position indexes the same
        // PropertyInfo that the row displayed.
        adapter = new PropertyAdapter(this,properties);

        propertyList.setAdapter(adapter);

        propertyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The lookup uses only the service name, so every row of this screen yields the
                // same inspection names. An empty result means there is no inspection screen to
                // open.
                ArrayList<String> inspectionNames = repository.getInspectionNames(serviceName);

                if(inspectionNames.size()>0){

                    Intent i = new Intent(PropertyListingActivity.this,InspectionTypeActivity.class);
                    i.putExtra("inspection",inspectionNames);
                    i.putExtra("file_no",fileNo);
                    i.putExtra("transferee_name",transfereeName);
                    // The code, name and address all come from the PropertyInfo at the tapped
                    // position, alongside the header values and service name received from the
                    // previous screen.
                    i.putExtra("property_code",properties.get(position).getPropertyCode());
                    i.putExtra("service_name",serviceName);
                    i.putExtra("property_name",properties.get(position).getPropertyName());
                    i.putExtra("address",properties.get(position).getAddress());
                    startActivity(i);

                }else{

                    Toast.makeText(PropertyListingActivity.this,getResources().getString(R.string.no_inspection_found),Toast.LENGTH_SHORT).show();

                }

            }
        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // BaseActivity handles the click first. After that, the left button closes this screen.
        super.onClick(v);
        switch (id){

            case R.id.left_btn:

                finish();

                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_property_listing);

        setUpViews();

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this after onCreate, so these saved values replace the ones read from the
        // intent in setUpViews and are the ones later item clicks use.
        properties = (ArrayList<PropertyInfo>) savedInstanceState.getSerializable("property");

        transfereeName = savedInstanceState.getString("transferee_name");

        fileNo = savedInstanceState.getString("file_no");

        serviceName = savedInstanceState.getString("service_name");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("transferee_name",transfereeName);

        savedInstanceState.putSerializable("property",properties);

        savedInstanceState.putString("file_no",fileNo);

        savedInstanceState.putString("service_name",serviceName);

    }
}
