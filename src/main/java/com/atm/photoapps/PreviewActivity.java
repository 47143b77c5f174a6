/*
 * Shows one saved inspection photo at a time and lets the user reclassify it, grade it and save
 * the change. loadScreen reads the photo's values from the intent, loads the same photo list the
 * listing screen queried and starts at the tapped position. Next and previous buttons and swipes
 * move currentIndex through that list and redraw the image, remark, description, grade and the
 * three cascading spinners. The area, section and check item spinners feed the name and id fields.
 * The ignore flags keep a programmatic rebuild from cascading a second time. Save writes the
 * screen's values over the current photo's row and then reloads the list.
 */
package com.atm.photoapps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.atm.photoapps.adapter.AreaAdapter;
import com.atm.photoapps.adapter.SectionAdapter;
import com.atm.photoapps.adapter.SubSectionAdapter;
import com.atm.photoapps.base.BaseActivity;
import com.atm.photoapps.component.MyButton;
import com.atm.photoapps.component.MyTextView;
import com.atm.photoapps.component.MyTextViewLight;
import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.Area;
import com.atm.photoapps.model.CheckItem;
import com.atm.photoapps.model.Folder;
import com.atm.photoapps.model.Section;
import com.atm.photoapps.utils.PreferenceStore;
import com.atm.photoapps.utils.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class PreviewActivity extends BaseActivity implements SwipeDetector.OnSwipeListener {
    private ImageView previewImage;
    private MyTextView propertyNameText;
    private MyTextViewLight propertyAddressText;
    private Spinner areaSpinner;
    private Spinner sectionSpinner;
    private Spinner subSectionSpinner;
    private AreaAdapter areaAdapter;
    private String transfereeName;
    private String fileNo;
    private String propertyCode;
    private String serviceName;
    private String inspectionName;
    private String propertyName;
    private String address;
    private String remark;
    /**
     * Grade written by Save; set from the intent, from each photo moved to, and by the good and
     * repair buttons.
     */
    private String result;
    private String areaName;
    private String sectionName;
    private String subSectionName;
    private String filePath;
    private String staffCode;
    private MyTextView transfereeNameText;
    private MyTextView fileNoText;
    private ArrayList<Area> areas;
    private MyButton saveButton;
    /**
     * This and the next two ids are filled by spinner callbacks; Save writes areaId and sectionId.
     */
    private int areaId;
    private int sectionId;
    private int subSectionId;
    private int subsubId;
    private EditText remarkEdit;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ArrayList<Folder> photos;
    private PhotoDatabase photoDatabase;
    /**
     * Index into photos of the photo on screen. The guards in the two move methods keep it within
     * 0 to size minus one.
     */
    private int currentIndex = 0;
    private ImageButton goodButton;
    private ImageButton repairButton;
    private SectionAdapter sectionAdapter;
    private SubSectionAdapter subSectionAdapter;
    /**
     * These three positions are found by locateCurrentSelection for the current photo and used to
     * preselect the spinners.
     */
    private int sectionPosition;
    private int subSectionPosition;
    private int areaPosition;
    /**
     * Area matched by locateCurrentSelection; the section and check item lists shown by the
     * spinners are taken from it.
     */
    private Area currentArea;
    private TextView descriptionText;
    private SwipeDetector swipeDetector;
    // While set, the next selection callback of the spinner does not rebuild the dependent spinners
    private boolean ignoreAreaSelection = true;
    /**
     * Counterpart for the section spinner. Both flags start true, so the callbacks fired by the
     * first load do not rebuild anything.
     */
    private boolean ignoreSectionSelection = true;
    /**
     * Both this and initialPosition take the position extra; currentIndex starts from it.
     */
    private int startPosition = 0;
    private int initialPosition = 0;
    /**
     * subsubId follows whichever check item the spinners select. This field keeps the id the photo
     * list was loaded with; after a save it is the item the saved photo is filed under.
     */
    private int loadedSubsubId;

    /**
     * Order matters here. Views are looked up first, then the intent values are read, then the
     * photo list is loaded, and the spinner setup comes last. It needs currentIndex, which needs
     * the list, and locateCurrentSelection writes to descriptionText, which must already be found.
     */
    private void loadScreen() {
        this.previewImage = (ImageView) findViewById(R.id.previewImage);
        rightButton.setVisibility(View.GONE);
        titleText.setText(getResources().getString(R.string.preview_activity_title));
        this.transfereeNameText = (MyTextView) findViewById(R.id.textUserName);
        this.fileNoText = (MyTextView) findViewById(R.id.textFileNo);
        this.propertyAddressText = (MyTextViewLight) findViewById(R.id.textPropAddress);
        this.propertyNameText = (MyTextView) findViewById(R.id.textPropName);
        this.remarkEdit = (EditText) findViewById(R.id.textRemark);
        this.goodButton = (ImageButton) findViewById(R.id.ibtnGood);
        this.goodButton.setOnClickListener(this);
        this.repairButton = (ImageButton) findViewById(R.id.ibtnRepair);
        this.repairButton.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        this.transfereeName = bundle.getString("transferee_name");
        this.fileNo = bundle.getString("file_no");
        this.propertyCode = bundle.getString("property_code");
        this.propertyName = bundle.getString("property_name");
        this.address = bundle.getString("address");
        this.remark = bundle.getString("remark");
        this.result = bundle.getString("result");
        this.filePath = bundle.getString("file_path");
        // The area, section and item values read here are replaced once the spinners report their
        // first selection. Those callbacks write areaName, sectionName, subSectionName, areaId and
        // sectionId. getInt yields 0 for a missing key.
        this.areaName = bundle.getString("area");
        this.sectionName = bundle.getString("mainArea");
        this.subSectionName = bundle.getString("suSection");
        this.areaId = bundle.getInt("areaI");
        this.sectionId = bundle.getInt("mainSectionI");
        this.subSectionId = bundle.getInt("subSectionI");
        this.subsubId = bundle.getInt("subsubId");
        this.inspectionName = bundle.getString("inspection_name");
        this.serviceName = bundle.getString("service_name");
        this.initialPosition = bundle.getInt("position");
        this.startPosition = this.initialPosition;
        this.staffCode = new PreferenceStore(this).getStaffCode();
        // Any result other than "good" shows the repair state; the unselected button is dimmed to
        // 0.3 alpha.
        if (this.result.equals("good")) {
            this.repairButton.setSelected(false);
            this.goodButton.setSelected(true);
            this.repairButton.setAlpha(0.3f);
            this.goodButton.setAlpha(1.0f);
        } else {
            this.repairButton.setSelected(true);
            this.goodButton.setSelected(false);
            this.goodButton.setAlpha(0.3f);
            this.repairButton.setAlpha(1.0f);
        }
        // Glide decodes the file at 80% of the screen width, e.g. 864 pixels on a 1080-pixel
        // screen, showing the placeholder until it loads.
        Glide.with(this.previewImage).load(new File(this.filePath)).apply(new RequestOptions().override((int) (UiUtils.getScreenWidth() * 0.8d)).placeholder(R.drawable.placeholder1)).into(this.previewImage);
        this.transfereeNameText.setText(this.transfereeName);
        this.fileNoText.setText(this.fileNo);
        this.propertyNameText.setText(this.propertyName);
        this.propertyAddressText.setText(this.address);
        this.remarkEdit.setText(this.remark);
        this.areaSpinner = (Spinner) findViewById(R.id.spArea);
        this.sectionSpinner = (Spinner) findViewById(R.id.spSection);
        this.subSectionSpinner = (Spinner) findViewById(R.id.spSubSection);
        this.descriptionText = (TextView) findViewById(R.id.textInspectorDesc);
        this.areas = new ArrayList();
        this.areas = getAreas();
        this.saveButton = (MyButton) findViewById(R.id.btnSave);
        this.saveButton.setOnClickListener(this);
        this.previousButton = (ImageButton) findViewById(R.id.btnPrevious);
        this.nextButton = (ImageButton) findViewById(R.id.btnNext);
        this.previousButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.photoDatabase = new PhotoDatabase(this);
        this.photos = new ArrayList();
        // Same five arguments as the listing screen's query, so startPosition points to the tapped
        // photo when both return rows in the same order.
        this.photos = this.photoDatabase.getPhotoRecordsByInspection(this.staffCode, this.subsubId, this.propertyCode, this.serviceName, this.inspectionName);
        // Recorded before any spinner callback can change subsubId.
        this.loadedSubsubId = this.subsubId;
        this.currentIndex = 0;
        this.currentIndex = this.startPosition;
        // Computes the three positions and currentArea from the photo at currentIndex; the three
        // spinner calls below rely on them.
        locateCurrentSelection();
        setAreaAdapter(this.areaPosition);
        setSectionAdapter(this.currentArea.getSections(), this.sectionPosition);
        setSubSectionAdapter(this.currentArea.getSections().get(this.sectionPosition).getCheckItems(), this.subSectionPosition);
    }

    /**
     * Keeps the row id of the shown photo, reloads the list of the check item now in subsubId and
     * moves currentIndex to that row. Example: row 42 at index 3 of the old list, re-filed to
     * another item and found at index 0 there, gives currentIndex 0. If no row has that id,
     * currentIndex keeps its old value.
     */
    private void refreshPhotos() {
        int rowId = this.photos.get(this.currentIndex).getRowId();
        this.photos.clear();
        this.loadedSubsubId = this.subsubId;
        this.photos = this.photoDatabase.getPhotoRecordsByInspection(this.staffCode, this.loadedSubsubId, this.propertyCode, this.serviceName, this.inspectionName);
        for (int i = 0; i < this.photos.size(); i++) {
            if (this.photos.get(i).getRowId() == rowId) {
                this.currentIndex = i;
            }
        }
    }

    // Finds the spinner positions of the current photo's area, section and sub section
    private void locateCurrentSelection() {
        // Each name is compared in turn, and its position counter advances on every miss. A photo
        // in the second area, first section and third item gives areaPosition 1, sectionPosition 0
        // and subSectionPosition 2. currentArea is assigned only when all three names match. On a
        // miss inside a matched area the search stops, and currentArea keeps the value it held
        // before.
        ArrayList<Area> areaList = getAreas();
        this.sectionPosition = 0;
        this.subSectionPosition = 0;
        this.areaPosition = 0;
        Folder folder = this.photos.get(this.currentIndex);
        this.descriptionText.setText(this.photos.get(this.currentIndex).getDescription());
        Iterator<Area> areaIterator = areaList.iterator();
        while (areaIterator.hasNext()) {
            Area area = areaIterator.next();
            if (folder.getAreaName().equals(area.getName())) {
                Iterator<Section> sectionIterator = area.getSections().iterator();
                while (sectionIterator.hasNext()) {
                    Section section = sectionIterator.next();
                    if (folder.getSectionName().equals(section.getName())) {
                        Iterator<CheckItem> itemIterator = section.getCheckItems().iterator();
                        while (itemIterator.hasNext()) {
                            if (folder.getSubSectionName().equals(itemIterator.next().getName())) {
                                this.currentArea = area;
                                return;
                            }
                            this.subSectionPosition++;
                        }
                        return;
                    }
                    this.sectionPosition++;
                }
                return;
            }
            this.areaPosition++;
        }
    }

    // A photo marked for repair needs a remark
    private boolean isRemarkValid() {
        // The check uses the trimmed text, as the save stores it, so a remark of spaces is none.
        if (!this.result.equals("repair") || !TextUtils.isEmpty(this.remarkEdit.getText().toString().trim())) {
            return true;
        }
        // e.g. result "repair" with remark "  " reaches here; with "good", any remark passes, even
        // an empty one.
        return false;
    }

    /**
     * Advances only while a later photo exists: with five photos, index 3 moves to 4, and index 4
     * does nothing. The image, remark, description, result and grade buttons are redrawn from the
     * new Folder. The spinners are then rebuilt at the positions locateCurrentSelection finds.
     * Callers set both ignore flags first, so the rebuilt spinners' callbacks only record names
     * and ids instead of resetting the section and item lists.
     */
    private void showNextPhoto() {
        if (this.currentIndex < this.photos.size() - 1) {
            this.currentIndex++;
            Glide.with(this.previewImage).load(new File(this.photos.get(this.currentIndex).getFilePath())).apply(new RequestOptions().override((int) (UiUtils.getScreenWidth() * 0.8d)).placeholder(R.drawable.placeholder1)).into(this.previewImage);
            this.remarkEdit.setText(this.photos.get(this.currentIndex).getRemark());
            this.descriptionText.setText(this.photos.get(this.currentIndex).getDescription());
            // result and the remark field are overwritten from the stored record, so unsaved edits
            // on the previous photo are discarded.
            this.result = this.photos.get(this.currentIndex).getResult();
            if (this.photos.get(this.currentIndex).getResult().equals("good")) {
                this.repairButton.setSelected(false);
                this.goodButton.setSelected(true);
                this.repairButton.setAlpha(0.3f);
                this.goodButton.setAlpha(1.0f);
            } else {
                this.repairButton.setSelected(true);
                this.goodButton.setSelected(false);
                this.goodButton.setAlpha(0.3f);
                this.repairButton.setAlpha(1.0f);
            }
            locateCurrentSelection();
            setAreaAdapter(this.areaPosition);
            setSectionAdapter(this.currentArea.getSections(), this.sectionPosition);
            setSubSectionAdapter(this.currentArea.getSections().get(this.sectionPosition).getCheckItems(), this.subSectionPosition);
            if (this.currentIndex == this.photos.size()) {
                this.currentIndex--;
            }
        }
    }

    /**
     * Mirror of showNextPhoto, stepping back one index; at index 0 nothing happens.
     */
    private void showPreviousPhoto() {
        if (this.currentIndex > 0) {
            this.currentIndex--;
            Glide.with(this.previewImage).load(new File(this.photos.get(this.currentIndex).getFilePath())).apply(new RequestOptions().override((int) (UiUtils.getScreenWidth() * 0.8d)).placeholder(R.drawable.placeholder1)).into(this.previewImage);
            this.remarkEdit.setText(this.photos.get(this.currentIndex).getRemark());
            this.descriptionText.setText(this.photos.get(this.currentIndex).getDescription());
            this.result = this.photos.get(this.currentIndex).getResult();
            if (this.photos.get(this.currentIndex).getResult().equals("good")) {
                this.repairButton.setSelected(false);
                this.goodButton.setSelected(true);
                this.repairButton.setAlpha(0.3f);
                this.goodButton.setAlpha(1.0f);
            } else {
                this.repairButton.setSelected(true);
                this.goodButton.setSelected(false);
                this.goodButton.setAlpha(0.3f);
                this.repairButton.setAlpha(1.0f);
            }
            locateCurrentSelection();
            setAreaAdapter(this.areaPosition);
            setSectionAdapter(this.currentArea.getSections(), this.sectionPosition);
            setSubSectionAdapter(this.currentArea.getSections().get(this.sectionPosition).getCheckItems(), this.subSectionPosition);
        }
    }

    /**
     * Fills the section spinner with the given sections and preselects selectedPosition. Its
     * listener always records the selected section's name and id. It rebuilds the check item list,
     * starting at the first item, only after ignoreSectionSelection has been cleared. The first
     * callback after each rebuild clears it.
     */
    public void setSectionAdapter(final ArrayList<Section> sections, int selectedPosition) {
        this.sectionAdapter = new SectionAdapter(this, R.layout.spinner_item, sections);
        this.sectionAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.sectionSpinner.setAdapter(this.sectionAdapter);
        this.sectionSpinner.setSelection(selectedPosition);
        this.sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                PreviewActivity.this.sectionName = sections.get(position).getName();
                PreviewActivity.this.sectionId = sections.get(position).getId();
                if (!PreviewActivity.this.ignoreSectionSelection) {
                    // Looks the section up in currentArea rather than in the sections argument;
                    // both callers pass currentArea.getSections(), so the two match.
                    PreviewActivity.this.setSubSectionAdapter(PreviewActivity.this.currentArea.getSections().get(position).getCheckItems(), 0);
                }
                PreviewActivity.this.ignoreSectionSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Fills the check item spinner and preselects subSelectedPosition. Setting the listener here
     * replaces the one populateSubSpinners installs.
     */
    public void setSubSectionAdapter(final ArrayList<CheckItem> subsections, int subSelectedPosition) {
        this.subSectionAdapter = new SubSectionAdapter(this, R.layout.spinner_item, subsections);
        this.subSectionAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.subSectionSpinner.setAdapter(this.subSectionAdapter);
        this.subSectionSpinner.setSelection(subSelectedPosition);
        this.subSectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The save writes this id, so picking another check item re-files the photo.
                // loadedSubsubId, and with it the loaded list, stays unchanged until a save.
                PreviewActivity.this.subsubId = subsections.get(position).getId();
                PreviewActivity.this.subSectionName = subsections.get(position).getName();
                Log.d("ddd", "dddf   setAdapterforSubSection subsubId " + PreviewActivity.this.subsubId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onSwipe(int direction) {
        // Directions 3 and 4 move to the next and previous photo with both ignore flags set, as
        // the buttons do; 1, 2 and any other value are ignored.
        switch (direction) {
            case 1:
            case 2:
                return;
            case 3:
                this.ignoreAreaSelection = true;
                this.ignoreSectionSelection = true;
                showNextPhoto();
                return;
            case 4:
                this.ignoreAreaSelection = true;
                this.ignoreSectionSelection = true;
                showPreviousPhoto();
                return;
            default:
                return;
        }
    }

    /**
     * Always shows the full areas list and preselects areaIndex. The listener records the area's
     * name and id. Once an earlier callback has cleared ignoreAreaSelection, a new pick calls
     * populateSubSpinners to rebuild the section and item spinners for that area.
     */
    public void setAreaAdapter(int areaIndex) {
        this.areaAdapter = new AreaAdapter(this, R.layout.spinner_item, this.areas);
        this.areaAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.areaSpinner.setAdapter(this.areaAdapter);
        this.areaSpinner.setSelection(areaIndex);
        this.areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                PreviewActivity.this.areaName = PreviewActivity.this.areas.get(position).getName();
                PreviewActivity.this.areaId = PreviewActivity.this.areas.get(position).getId();
                if (!PreviewActivity.this.ignoreAreaSelection) {
                    PreviewActivity.this.populateSubSpinners(position);
                }
                PreviewActivity.this.ignoreAreaSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the swipe detector before normal dispatch, so swipes register over
        // the spinners and text field too. The super call still delivers the event to those views.
        this.swipeDetector.handleTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onTap() {
    }

    @Override
    public void onBackPressed() {
        // Starts a new listing with the current context. subsubId and the three category names are
        // the spinners' current values, so the listing opens on the item the spinners show, which
        // differs from loadedSubsubId if a selection changed without a save.
        Intent _intent = new Intent(this, PhotoListingActivity.class);
        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        _intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        _intent.putExtra("file_no", this.fileNo);
        _intent.putExtra("transferee_name", this.transfereeName);
        _intent.putExtra("property_code", this.propertyCode);
        _intent.putExtra("property_name", this.propertyName);
        _intent.putExtra("address", this.address);
        _intent.putExtra("subsubId", this.subsubId);
        _intent.putExtra("mainCategory", this.areaName);
        _intent.putExtra("subCategory", this.sectionName);
        _intent.putExtra("subsubCategory", this.subSectionName);
        _intent.putExtra("inspection_name", this.inspectionName);
        _intent.putExtra("service_name", this.serviceName);
        startActivity(_intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Base handling runs first; the grade buttons below only change the screen and result, and
        // nothing is stored until Save.
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnNext:
                this.ignoreAreaSelection = true;
                this.ignoreSectionSelection = true;
                showNextPhoto();
                return;
            case R.id.btnPrevious:
                this.ignoreAreaSelection = true;
                this.ignoreSectionSelection = true;
                showPreviousPhoto();
                return;
            case R.id.btnSave:
                // A fresh PhotoDatabase is opened per save. createDate is ordered day, month,
                // year, hour and minute, with an English month abbreviation whatever the device
                // locale.
                PhotoDatabase aPhotoDatabase = new PhotoDatabase(this);
                String createDate = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                // Nothing is written when a repair grade has no remark; the no-remarks toast is
                // shown instead.
                if (isRemarkValid()) {
                    // The name and file path of the photo come from the current Folder. Its area,
                    // section, check item, result and remark come from the screen. A positive
                    // return counts as updated. The success toast also needs markFileMainUnsynced to
                    // send the photo's file back to pending; otherwise nothing is shown.
                    if (aPhotoDatabase.updateFile(this.photos.get(this.currentIndex).getRowId(), this.fileNo, this.transfereeName, " ", this.serviceName, this.propertyCode, this.propertyName, this.address, this.photos.get(this.currentIndex).getFilePath(), this.areaName, this.sectionName, this.subSectionName, this.result, this.remarkEdit.getText().toString().trim(), createDate, 0, this.subsubId, this.inspectionName, this.sectionId, this.areaId) > 0) {
                        if (aPhotoDatabase.markFileMainUnsynced(this.photos.get(this.currentIndex).getMainFileNo()) > 0) {
                            Toast.makeText(this, getResources().getString(R.string.toast_save_successful), Toast.LENGTH_SHORT).show();
                            // Reloads the list of the item the photo is now filed under, so going to
                            // another photo and back shows the saved values, and currentIndex
                            // follows the saved photo.
                            refreshPhotos();
                            return;
                        }
                        return;
                    }
                    // Reached when updateFile returns 0 or less.
                    Toast.makeText(this, getResources().getString(R.string.toast_save_failed), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(this, getResources().getString(R.string.toast_save_unsuccessful_no_remarks), Toast.LENGTH_SHORT).show();
                return;
            case R.id.ibtnGood:
                this.repairButton.setSelected(false);
                this.goodButton.setSelected(true);
                this.repairButton.setAlpha(0.3f);
                this.goodButton.setAlpha(1.0f);
                // result is assigned at load, on moving to another photo and by these two
                // buttons, and Save writes whatever value it holds.
                this.result = "good";
                return;
            case R.id.ibtnRepair:
                this.repairButton.setSelected(true);
                this.goodButton.setSelected(false);
                this.goodButton.setAlpha(0.3f);
                this.repairButton.setAlpha(1.0f);
                this.result = "repair";
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before loadScreen, whose findViewById calls need it. The detector
        // is built first because dispatchTouchEvent uses it on every touch.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_mid);
        this.swipeDetector = new SwipeDetector(this, this);
        loadScreen();
    }

    /**
     * Rebuilds the section spinner for the area at areaIndex in areas without preselecting a
     * section. It then builds the item list from the section the spinner reports as selected right
     * after the swap. Both listeners look their values up through areaIndex, so they stay tied to
     * that area until the next area pick installs new ones.
     */
    private void populateSubSpinners(final int areaIndex) {
        this.sectionAdapter = new SectionAdapter(this, R.layout.spinner_item, this.areas.get(areaIndex).getSections());
        this.sectionAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.sectionSpinner.setAdapter(this.sectionAdapter);
        this.sectionAdapter.notifyDataSetChanged();
        // This listener replaces the one from setSectionAdapter. After an area change, picking a
        // section records its name and id and rebuilds the check item list from that section.
        this.sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                PreviewActivity.this.sectionName = PreviewActivity.this.areas.get(areaIndex).getSections().get(position).getName();
                PreviewActivity.this.sectionId = PreviewActivity.this.areas.get(areaIndex).getSections().get(position).getId();
                Log.d("ddd", "dddf   sub id section " + PreviewActivity.this.sectionId);
                // When a section is picked, setSubSectionAdapter replaces the item listener
                // installed below with its own.
                PreviewActivity.this.setSubSectionAdapter(PreviewActivity.this.areas.get(areaIndex).getSections().get(position).getCheckItems(), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.subSectionAdapter = new SubSectionAdapter(this, R.layout.spinner_item, this.areas.get(areaIndex).getSections().get(this.sectionSpinner.getSelectedItemPosition()).getCheckItems());
        this.subSectionAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.subSectionSpinner.setAdapter(this.subSectionAdapter);
        this.subSectionAdapter.notifyDataSetChanged();
        this.subSectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                PreviewActivity.this.subSectionName = PreviewActivity.this.areas.get(areaIndex).getSections().get(PreviewActivity.this.sectionSpinner.getSelectedItemPosition()).getCheckItems().get(position).getName();
                PreviewActivity.this.subSectionId = PreviewActivity.this.areas.get(areaIndex).getSections().get(PreviewActivity.this.sectionSpinner.getSelectedItemPosition()).getCheckItems().get(position).getId();
                // Unlike setSubSectionAdapter's listener, this one also fills subSectionId and
                // copies it into subsubId, which Save writes.
                PreviewActivity.this.subsubId = PreviewActivity.this.subSectionId;
                Log.d("ddd", "dddf  main subsubId " + PreviewActivity.this.subsubId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.currentIndex = 0;
        this.initialPosition = 0;
        this.startPosition = 0;
    }
}
