/*
 * Shows a grid of the photos stored for one check item of an inspection and routes the user
 * onward. The screen's context (file, transferee, property, service, inspection, check item id and
 * category names) arrives as intent extras. setupViews copies these into fields, fills the header
 * and queries PhotoDatabase with the staff code read in onCreate, so that code must be read before
 * setupViews runs. Tapping a photo, the camera button and back each start another screen carrying
 * the context and then finish this one. onRestart re-reads the extras from the latest intent and
 * re-queries, while the saved-state pair keeps the context fields across recreation.
 */
package com.atm.photoapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.atm.photoapps.adapter.PhotoAdapter;
import com.atm.photoapps.base.BaseActivity;
import com.atm.photoapps.component.MyTextView;
import com.atm.photoapps.component.MyTextViewLight;
import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.Folder;
import com.atm.photoapps.utils.PreferenceStore;

import java.util.ArrayList;

public class PhotoListingActivity extends BaseActivity {
    private GridView gridView;
    private PhotoAdapter photoAdapter;
    private MyTextView transfereeNameText;
    private MyTextView fileNoText;
    private MyTextView propertyNameText;
    private MyTextViewLight propertyAddressText;
    private String transfereeName;
    private String fileNo;
    private String propertyCode;
    private String propertyName;
    private String serviceName;
    private String address;
    /**
     * Read once in onCreate from PreferenceStore. It is the first argument of every photo query
     * here and is not part of the saved state.
     */
    private String staffCode;
    private PhotoDatabase photoDatabase;
    /**
     * Id of the check item whose photos are listed; it is passed unchanged to the preview and
     * camera screens.
     */
    private int subsubId;
    private Intent launchIntent;
    /**
     * Backs the adapter and is also indexed by the grid's click position, so both must refer to
     * the same list for a tap to open the tapped photo.
     */
    private ArrayList<Folder> photos;
    private String mainCategory = "";
    private String subCategory = "";
    private String subsubCategory = "";
    private String inspectionName = "";

    private void setupViews() {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        titleText.setText(getResources().getString(R.string.photo_listing_activity_title));
        this.transfereeNameText = (MyTextView) findViewById(R.id.textUserName);
        this.fileNoText = (MyTextView) findViewById(R.id.textFileNo);
        this.launchIntent = getIntent();
        // Every context value below comes from the launch intent's extras; getInt yields 0 and
        // getString yields null for a missing key.
        Bundle extras = this.launchIntent.getExtras();
        this.transfereeName = extras.getString("transferee_name");
        this.fileNo = extras.getString("file_no");
        this.propertyCode = extras.getString("property_code");
        this.propertyName = extras.getString("property_name");
        this.serviceName = extras.getString("service_name");
        this.address = extras.getString("address");
        this.subsubId = extras.getInt("subsubId");
        this.mainCategory = extras.getString("mainCategory");
        this.subCategory = extras.getString("subCategory");
        this.subsubCategory = extras.getString("subsubCategory");
        this.inspectionName = extras.getString("inspection_name");
        this.propertyNameText = (MyTextView) findViewById(R.id.textPropName);
        this.propertyNameText.setText(this.propertyName);
        this.propertyAddressText = (MyTextViewLight) findViewById(R.id.textPropAddress);
        this.propertyAddressText.setText(this.address);
        this.transfereeNameText.setText(this.transfereeName);
        this.fileNoText.setText(this.fileNo);
        this.gridView = (GridView) findViewById(R.id.grid_view_image_text);
        this.photoDatabase = new PhotoDatabase(this);
        // The query is narrowed by staff code, check item id, property code, service name and
        // inspection name. The preview screen repeats it with the same five values, so the
        // position sent there indexes the same record as long as both queries return rows in the
        // same order.
        this.photos = this.photoDatabase.getPhotoRecordsByInspection(this.staffCode, this.subsubId, this.propertyCode, this.serviceName, this.inspectionName);
        this.photoAdapter = new PhotoAdapter(this, this.photos);
        this.gridView.setAdapter(this.photoAdapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The preview gets the shared context plus the tapped photo's path, remark, result
                // and grid position, which it uses as the starting index into the list it reloads.
                Intent previewIntent = new Intent(PhotoListingActivity.this, PreviewActivity.class);
                previewIntent.putExtra("file_no", PhotoListingActivity.this.fileNo);
                previewIntent.putExtra("transferee_name", PhotoListingActivity.this.transfereeName);
                previewIntent.putExtra("property_code", PhotoListingActivity.this.propertyCode);
                previewIntent.putExtra("property_name", PhotoListingActivity.this.propertyName);
                previewIntent.putExtra("service_name", PhotoListingActivity.this.serviceName);
                previewIntent.putExtra("address", PhotoListingActivity.this.address);
                previewIntent.putExtra("subsubId", PhotoListingActivity.this.subsubId);
                previewIntent.putExtra("file_path", PhotoListingActivity.this.photos.get(position).getFilePath());
                previewIntent.putExtra("remark", PhotoListingActivity.this.photos.get(position).getRemark());
                previewIntent.putExtra("result", PhotoListingActivity.this.photos.get(position).getResult());
                previewIntent.putExtra("position", position);
                previewIntent.putExtra("inspection_name", PhotoListingActivity.this.inspectionName);
                PhotoListingActivity.this.startActivity(previewIntent);
                // The listing is closed, so returning from the preview goes through the preview's
                // back handler, which starts a new listing with its current context.
                PhotoListingActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back leads to the check list and carries only the file, transferee, property, service
        // and inspection values; the check item id and category names are not passed.
        Intent _intent = new Intent(this, CheckListActivity.class);
        _intent.putExtra("file_no", this.fileNo);
        _intent.putExtra("transferee_name", this.transfereeName);
        _intent.putExtra("property_code", this.propertyCode);
        _intent.putExtra("property_name", this.propertyName);
        _intent.putExtra("service_name", this.serviceName);
        _intent.putExtra("address", this.address);
        _intent.putExtra("inspection_name", this.inspectionName);
        startActivity(_intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first. The switch then reacts only to the back and camera buttons and
        // ignores other ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnCamera:
                // The camera screen receives the full context, category names included, and this
                // screen finishes once it is started.
                Intent takePhotoActivity = new Intent(this, TakePhotoActivity.class);
                takePhotoActivity.putExtra("file_no", this.fileNo);
                takePhotoActivity.putExtra("transferee_name", this.transfereeName);
                takePhotoActivity.putExtra("property_code", this.propertyCode);
                takePhotoActivity.putExtra("property_name", this.propertyName);
                takePhotoActivity.putExtra("service_name", this.serviceName);
                takePhotoActivity.putExtra("address", this.address);
                takePhotoActivity.putExtra("subsubId", this.subsubId);
                takePhotoActivity.putExtra("mainCategory", this.mainCategory);
                takePhotoActivity.putExtra("subCategory", this.subCategory);
                takePhotoActivity.putExtra("subsubCategory", this.subsubCategory);
                takePhotoActivity.putExtra("inspection_name", this.inspectionName);
                startActivity(takePhotoActivity);
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, whose findViewById calls need it.
        setContentView(R.layout.activity_list_image_text);
        // Must run before setupViews, because the photo query there uses staffCode.
        this.staffCode = new PreferenceStore(this).getStaffCode();
        setupViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // getIntent returns the intent last stored by onNewIntent, so a newer intent delivered to
        // this instance replaces the context here.
        Bundle bundle = getIntent().getExtras();
        this.transfereeName = bundle.getString("transferee_name");
        this.fileNo = bundle.getString("file_no");
        this.propertyCode = bundle.getString("property_code");
        this.propertyName = bundle.getString("property_name");
        this.serviceName = bundle.getString("service_name");
        this.address = bundle.getString("address");
        this.subsubId = bundle.getInt("subsubId");
        this.mainCategory = bundle.getString("mainCategory");
        this.subCategory = bundle.getString("subCategory");
        this.subsubCategory = bundle.getString("subsubCategory");
        this.inspectionName = bundle.getString("inspection_name");
        this.photoDatabase = new PhotoDatabase(this);
        // Re-querying on each restart lets the grid show photos saved or taken while another
        // screen was in front. The header texts are not reset here.
        this.photos = this.photoDatabase.getPhotoRecordsByInspection(this.staffCode, this.subsubId, this.propertyCode, this.serviceName, this.inspectionName);
        // The adapter built in setupViews is reused. The field and the adapter get the same new
        // list, which keeps click positions aligned with the grid.
        this.photoAdapter.setItems(this.photos);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A null intent is ignored, leaving the previous one in place.
        if (intent != null) {
            setIntent(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Eleven context values are stored. staffCode is not among them, since onCreate reads it
        // again.
        savedInstanceState.putString("file_no", this.fileNo);
        savedInstanceState.putString("transferee_name", this.transfereeName);
        savedInstanceState.putString("property_code", this.propertyCode);
        savedInstanceState.putString("property_name", this.propertyName);
        savedInstanceState.putString("address", this.address);
        savedInstanceState.putInt("subsubId", this.subsubId);
        savedInstanceState.putString("mainCategory", this.mainCategory);
        savedInstanceState.putString("subCategory", this.subCategory);
        savedInstanceState.putString("subsubCategory", this.subsubCategory);
        savedInstanceState.putString("inspection_name", this.inspectionName);
        savedInstanceState.putString("service_name", this.serviceName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate has already queried with the intent's extras. The restored
        // values therefore reach later navigation, not the grid already loaded.
        super.onRestoreInstanceState(savedInstanceState);
        this.transfereeName = savedInstanceState.getString("transferee_name");
        this.fileNo = savedInstanceState.getString("file_no");
        this.propertyCode = savedInstanceState.getString("property_code");
        this.propertyName = savedInstanceState.getString("property_name");
        this.serviceName = savedInstanceState.getString("service_name");
        this.address = savedInstanceState.getString("address");
        this.subsubId = savedInstanceState.getInt("subsubId");
        this.mainCategory = savedInstanceState.getString("mainCategory");
        this.subCategory = savedInstanceState.getString("subCategory");
        this.subsubCategory = savedInstanceState.getString("subsubCategory");
        this.inspectionName = savedInstanceState.getString("inspection_name");
    }
}
