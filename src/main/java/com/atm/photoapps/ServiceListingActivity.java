/*
 * Lists the services of one file and, when a service is tapped, loads its properties and opens
 * PropertyListingActivity with them. setUpViews takes the service names, transferee name and file
 * number from the launching intent, shows the last two in the header and binds the names through
 * ServiceAdapter. A tap queries PhotoDatabase with the session's user id, the file number and the
 * tapped service. A non-empty result is forwarded, and an empty one produces a toast. These three
 * values are also kept across recreation through the saved instance state.
 */
package com.atm.photoapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.atm.photoapps.adapter.ServiceAdapter;
import com.atm.photoapps.base.BaseActivity;
import com.atm.photoapps.component.MyTextView;
import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.PropertyInfo;

import java.util.ArrayList;

public class ServiceListingActivity extends BaseActivity {

    private ListView serviceList;

    private MyTextView transfereeNameView, fileNoView;

    private String transfereeName, fileNo;

    private ArrayList<String> services;

    private ServiceAdapter adapter;

    private PhotoDatabase repository;

    private void setUpViews() {

        rightButton.setVisibility(View.GONE);

        repository = new PhotoDatabase(this);

        titleText.setText(getResources().getString(R.string.service_listing));

        transfereeNameView = (MyTextView) findViewById(R.id.transferee_name);

        fileNoView = (MyTextView) findViewById(R.id.file_number);

        serviceList = (ListView) findViewById(R.id.service_listing);

        services = new ArrayList<String>();

        Bundle b = getIntent().getExtras();

        // The service names arrive under "services_list", and this list replaces the empty one
        // created just above.
        services = getIntent().getExtras().getStringArrayList("services_list");

        transfereeName = b.getString("transferee_name");

        fileNo = b.getString("file_no");

        transfereeNameView.setText(transfereeName);

        fileNoView.setText(fileNo);

        adapter = new ServiceAdapter(this, services);

        serviceList.setAdapter(adapter);

        serviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Properties are filtered by the user id from the inherited session, the file
                // number and the service at the tapped position. That service matches the
                // displayed row because the adapter and this handler share the services list.
                ArrayList<PropertyInfo> properties = repository.getPropertiesByFile(session.getUserId(),fileNo,services.get(position));

                if(properties.size()>0){

                    Intent i = new Intent(ServiceListingActivity.this,PropertyListingActivity.class);
                    // These keys must match what PropertyListingActivity reads: an ArrayList of
                    // PropertyInfo under "property", plus "file_no", "transferee_name" and
                    // "service_name".
                    i.putExtra("property",properties);
                    i.putExtra("file_no",fileNo);
                    i.putExtra("transferee_name",transfereeName);
                    i.putExtra("service_name",services.get(position));
                    startActivity(i);

                }else{

                    Toast.makeText(ServiceListingActivity.this,getResources().getString(R.string.no_property_found),Toast.LENGTH_SHORT).show();

                }
            }
        });

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Only the left button is handled, and it closes this screen. Any other clicked view does
        // nothing here.
        switch (id) {

            case R.id.left_btn:

                finish();

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_listing);

        setUpViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so these values overwrite the ones taken from the intent. The keys
        // match those written in onSaveInstanceState.
        services = savedInstanceState.getStringArrayList("services_list");

        transfereeName = savedInstanceState.getString("transferee_name");

        fileNo = savedInstanceState.getString("file_no");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("transferee_name",transfereeName);

        savedInstanceState.putStringArrayList("services_list",services);

        savedInstanceState.putString("file_no",fileNo);

    }
}
