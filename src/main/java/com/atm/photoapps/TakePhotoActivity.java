/*
 * Runs a capture-then-classify flow for one check item. onCreate reads the file, property and
 * service context from the extras, then either launches the camera into a fresh file or, after
 * recreation, restores that file's path from the saved state. The camera result either previews
 * the picture or deletes the empty file and leaves. Saving walks the checklist from getAreas to
 * find the item's area and section, inserts one pending File row pointing at the picture, and
 * marks the file's FileMain row pending. Every exit rebuilds the check-list intent from the fields
 * carried in.
 */
package com.atm.photoapps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.atm.photoapps.base.BaseActivity;
import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.Area;
import com.atm.photoapps.model.CheckItem;
import com.atm.photoapps.model.Section;
import com.atm.photoapps.utils.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Takes a picture of one check item (subsubId) with the device camera, then stores it as good or
 * repair with a remark under the item's area and section, and returns to the check list.
 */
public class TakePhotoActivity extends BaseActivity {
    /**
     * Request code matched in onActivityResult to pick out the camera's answer.
     */
    private static final int REQUEST_CAMERA = 1;
    private ImageView photoImage;
    private ImageButton goodButton;
    private ImageButton repairButton;
    private EditText remarkEdit;
    private String transfereeName;
    private String fileNo;
    private String propertyCode;
    private String propertyName;
    private String serviceName;
    private String address;
    private String inspectionName;
    private int subsubId;
    /**
     * Absolute path of the picture file, fixed before the camera starts; it is kept in the saved
     * state because the camera reports no path back and the screen may be rebuilt meanwhile.
     */
    private String photoPath;
    /**
     * Either "good" or "repair"; it is saved as the status column and only selectResult changes
     * it.
     */
    private String result = "good";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        rightButton.setVisibility(View.GONE);
        titleText.setText(getResources().getString(R.string.take_photo_activity_title));
        Bundle extras = getIntent().getExtras();
        this.transfereeName = extras.getString("transferee_name");
        this.fileNo = extras.getString("file_no");
        this.propertyCode = extras.getString("property_code");
        this.propertyName = extras.getString("property_name");
        this.serviceName = extras.getString("service_name");
        this.address = extras.getString("address");
        // getInt gives 0 when the extra is missing, and save then stores nothing unless some check
        // item has id 0.
        this.subsubId = extras.getInt("subsubId");
        this.inspectionName = extras.getString("inspection_name");
        ((TextView) findViewById(R.id.textUserName)).setText(this.transfereeName);
        ((TextView) findViewById(R.id.textFileNo)).setText(this.fileNo);
        ((TextView) findViewById(R.id.textPropName)).setText(this.propertyName);
        ((TextView) findViewById(R.id.textPropAddress)).setText(this.address);
        ((TextView) findViewById(R.id.textItemName)).setText(extras.getString("subsubCategory"));
        this.photoImage = (ImageView) findViewById(R.id.photoImage);
        this.remarkEdit = (EditText) findViewById(R.id.textRemark);
        this.goodButton = (ImageButton) findViewById(R.id.ibtnGood);
        this.repairButton = (ImageButton) findViewById(R.id.ibtnRepair);
        this.goodButton.setOnClickListener(this);
        this.repairButton.setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        // Applied before the camera opens so the buttons already show the default choice.
        selectResult("good");
        // A fresh start opens the camera; a restored one must not, or a second capture would
        // replace the path of the first.
        if (savedInstanceState == null) {
            startCamera();
        } else {
            // The camera may have pushed this screen out of memory; the picture's file is kept
            this.photoPath = savedInstanceState.getString("photo_path");
            showPhoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", this.photoPath);
    }

    // The camera app writes the picture into a new file in the app's pictures folder
    private void startCamera() {
        try {
            // createTempFile puts a unique part between the prefix and the .jpg suffix, so each
            // capture gets its own file in the app's external pictures folder.
            File photo = File.createTempFile("IMG_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            this.photoPath = photo.getAbsolutePath();
            // The authority must match a FileProvider declared for this package; the camera app
            // receives a content URI rather than the raw path.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Without the write grant the camera app could not write the picture through the URI.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, REQUEST_CAMERA);
        } catch (IOException e) {
            // No file was created, so the screen only reports the failure and returns to the check
            // list.
            Toast.makeText(this, getResources().getString(R.string.toast_save_failed), Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (resultCode == RESULT_OK) {
            showPhoto();
        } else {
            // No picture was taken: drop the empty file and go back
            new File(this.photoPath).delete();
            onBackPressed();
        }
    }

    private void showPhoto() {
        // Glide decodes the picture at about 80 percent of the screen width, for example 864 px on
        // a 1080 px screen, and shows placeholder1 until it is ready.
        Glide.with(this.photoImage).load(new File(this.photoPath)).apply(new RequestOptions().override((int) (UiUtils.getScreenWidth() * 0.8d)).placeholder(R.drawable.placeholder1)).into(this.photoImage);
    }

    private void selectResult(String result) {
        this.result = result;
        boolean good = result.equals("good");
        this.goodButton.setSelected(good);
        this.repairButton.setSelected(!good);
        // The unselected choice is dimmed to 30 percent opacity so the current one stands out.
        this.goodButton.setAlpha(good ? 1.0f : 0.3f);
        this.repairButton.setAlpha(good ? 0.3f : 1.0f);
    }

    private void save() {
        String remark = this.remarkEdit.getText().toString();
        // As in the preview, a repair needs a remark
        if (this.result.equals("repair") && TextUtils.isEmpty(remark.trim())) {
            Toast.makeText(this, getResources().getString(R.string.toast_save_unsuccessful_no_remarks), Toast.LENGTH_SHORT).show();
            return;
        }
        // The first check item whose id equals subsubId decides the area and section; if none
        // matches, nothing is stored and no message is shown.
        for (Area area : getAreas()) {
            for (Section section : area.getSections()) {
                for (CheckItem item : section.getCheckItems()) {
                    if (item.getId() == this.subsubId) {
                        store(area, section, item, remark.trim());
                        return;
                    }
                }
            }
        }
    }

    private void store(Area area, Section section, CheckItem item, String remark) {
        PhotoDatabase photoDatabase = new PhotoDatabase(this);
        // The creation time is formatted as day, English short month and year, then 24-hour hours
        // and minutes, and is stored in the sync_time column.
        String createDate = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        // Arguments in order: the FileMain rowid for the file (0 if none), staff code, file
        // number, transferee name as file name, service, a single space as download time, property
        // details, picture path, area, section and item names, result, remark, time, sync status 0
        // meaning pending, check item id, inspection, section id and area id. insertFile returns
        // -1 when the insert fails.
        if (photoDatabase.insertFile(photoDatabase.getFileMainRowId(this.fileNo), session.getStaffCode(), this.fileNo, this.transfereeName, this.serviceName, " ", this.propertyCode, this.propertyName, this.address, this.photoPath, area.getName(), section.getName(), item.getName(), this.result, remark, createDate, 0, this.subsubId, this.inspectionName, section.getId(), area.getId()) < 0) {
            Toast.makeText(this, getResources().getString(R.string.toast_save_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // The file has a new photo to upload
        photoDatabase.markFileNoPending(this.fileNo);
        Toast.makeText(this, getResources().getString(R.string.toast_save_successful), Toast.LENGTH_SHORT).show();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back never pops to an earlier screen; it starts a new check list carrying the same
        // context extras and finishes this one.
        Intent checkListIntent = new Intent(this, CheckListActivity.class);
        checkListIntent.putExtra("file_no", this.fileNo);
        checkListIntent.putExtra("transferee_name", this.transfereeName);
        checkListIntent.putExtra("property_code", this.propertyCode);
        checkListIntent.putExtra("property_name", this.propertyName);
        checkListIntent.putExtra("service_name", this.serviceName);
        checkListIntent.putExtra("address", this.address);
        checkListIntent.putExtra("inspection_name", this.inspectionName);
        startActivity(checkListIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // super handles the header's right action before the ids below are checked.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.ibtnGood:
                selectResult("good");
                return;
            case R.id.ibtnRepair:
                selectResult("repair");
                return;
            case R.id.btnSave:
                save();
                return;
            default:
                return;
        }
    }
}
