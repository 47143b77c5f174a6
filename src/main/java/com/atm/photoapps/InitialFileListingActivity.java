/*
 * Shows the signed-in staff member's files from the local database and routes taps and button
 * presses. loadFiles reads the FileMain rows for the session's user id and rebuilds the list
 * adapter from them. The item click listener indexes the same files list by row position, so the
 * two stay aligned only because loadFiles sets both together. The download on entry from sign-in
 * and the upload both go through FileListSyncer with a Runnable that hides the loading dialog and
 * calls loadFiles again, so the list shows whatever the sync wrote.
 */
package com.atm.photoapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.atm.photoapps.base.BaseActivity;
import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.FileMainRecord;
import com.atm.photoapps.sync.FileListSyncer;
import com.atm.photoapps.utils.UiUtils;

import java.util.ArrayList;

/**
 * The signed-in staff's files. Opened from sign-in it first downloads the staff's file list.
 * Tapping a file opens its services; the upload button sends the pending photos; signing out
 * returns to the sign-in screen, which keeps the remembered user.
 */
public class InitialFileListingActivity extends BaseActivity {

    private ListView fileList;

    /**
     * Replaced on every loadFiles call; a row position from the list is an index into this list,
     * so it must be the same list the current adapter was built from.
     */
    private ArrayList<FileMainRecord> files;

    private PhotoDatabase repository;

    private void loadFiles() {
        files = repository.getFileMainsByStaff(session.getUserId());
        ArrayList<String> labels = new ArrayList<String>();
        for (FileMainRecord file : files) {
            // Each label is the file number, two spaces, then the file name, in query order, which
            // keeps labels and records aligned.
            labels.add(file.getFileNo() + "  " + file.getFileName());
        }
        fileList.setAdapter(new ArrayAdapter<String>(this, R.layout.row_text, R.id.row_text, labels));
    }

    @Override
    public void onClick(View v) {
        // Calling super first keeps the header's right action opening the settings screen.
        super.onClick(v);
        if (v.getId() == R.id.upload_btn) {
            UiUtils.showLoading(this, getString(R.string.uploading), false, null);
            new FileListSyncer(this).uploadPendingPhotos(session.getStaffCode(), new Runnable() {
                @Override
                public void run() {
                    UiUtils.dismissLoading();
                    Toast.makeText(InitialFileListingActivity.this, getString(R.string.upload_finished), Toast.LENGTH_SHORT).show();
                    // Reloading after the upload lets the list show whatever the upload changed in
                    // the database.
                    loadFiles();
                }
            });
        } else if (v.getId() == R.id.sign_out_btn) {
            // Only the logged-in flag is cleared, and finish() takes this screen off the stack so
            // Back from sign-in cannot return to it.
            session.setLoggedIn(false);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_listing);

        titleText.setText(R.string.file_listing);

        repository = new PhotoDatabase(this);

        fileList = (ListView) findViewById(R.id.file_listing);

        findViewById(R.id.upload_btn).setOnClickListener(this);
        findViewById(R.id.sign_out_btn).setOnClickListener(this);

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileMainRecord file = files.get(position);
                Intent i = new Intent(InitialFileListingActivity.this, ServiceListingActivity.class);
                // The service names are read at tap time and travel as an extra, so the next
                // screen does not query the database for them.
                i.putStringArrayListExtra("services_list", repository.getServiceNames(file.getFileNo()));
                i.putExtra("file_no", file.getFileNo());
                i.putExtra("transferee_name", file.getFileName());
                startActivity(i);
            }
        });

        // Local rows are shown first so the screen has content while the download runs; the
        // callback loads them again once it finishes.
        loadFiles();

        // The extra defaults to false, so the download only starts when the caller set it.
        if (getIntent().getBooleanExtra("isFromLogin", false)) {
            UiUtils.showLoading(this, getString(R.string.downloading_files), false, null);
            new FileListSyncer(this).downloadFileList(session.getStaffCode(), new Runnable() {
                @Override
                public void run() {
                    UiUtils.dismissLoading();
                    loadFiles();
                }
            });
        }
    }
}
