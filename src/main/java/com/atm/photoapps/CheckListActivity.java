/*
 * Shows an inspection checklist as a two-level expandable list: each area is an outer group, and
 * each of its sections is an inner, fully measured list whose rows are checklist items. Every
 * header and row shows good, repair and total photo counts queried from PhotoDatabase by user id,
 * property code and inspection name, with the service name added for area and section totals.
 * initViews runs on every resume and creates the database helper and statusMap before attaching
 * the outer adapter, so both exist when rows are bound. statusMap is shared by both adapters:
 * tapping an area's icon flips its entry, and the rebuilt inner lists sort sections and items in
 * reverse while that entry is "1". Tapping an item opens its photo list or the camera screen,
 * passes the inspection details as intent extras, and closes this screen.
 */
package com.atm.photoapps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.atm.photoapps.base.BaseActivity;
import com.atm.photoapps.component.MyTextView;
import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.Area;
import com.atm.photoapps.model.CheckItem;
import com.atm.photoapps.model.Section;
import com.atm.photoapps.utils.PreferenceStore;
import com.atm.photoapps.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CheckListActivity extends BaseActivity {

	private ArrayList<Area> groups;
	private ExpandableListView expandableList;
	/**
	 * Holds the most recently built inner list; CategoryAdapter.getChildView replaces it on every
	 * call.
	 */
	ExpandedListView childList;
	private PhotoDatabase dbHelper;
	/**
	 * Indexed by area position: area i shows childCounts[i] section rows, and each of those inner
	 * lists shows itemCounts[i] item rows. For example, area 0 gets 8 sections of 16 items each.
	 * Both tables have ten entries, so valid positions run from 0 to 9.
	 */
	public static final int childCounts[] = { 8, 9, 2, 2, 3, 3, 3, 2, 7, 2 };
	public static final int itemCounts[] = { 16, 16, 7, 5, 14, 7, 8, 9, 14, 8 };
	private String inspectionName, fileNo, transfereeName, propertyName,
			userId, address, serviceName, propertyCode;
	// Area id -> "1" when that area's entries are sorted in reverse order, "0" otherwise
	private HashMap<String, String> statusMap;
	private MyTextView transfereeView;
	private MyTextView fileNoView;

	/**
	 * Outer adapter with one group per Area in groups and childCounts entries below each group.
	 * Each child is a whole inner list, not a single row.
	 */
	public class CategoryAdapter extends BaseExpandableListAdapter {
		private Context context;
		int expandedGroup;

		public CategoryAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// convertView is ignored, so a new inner list and adapter are built on every call.
			// This means a data-set change rebuilds them and re-runs the sorting in
			// ItemListAdapter's constructor.
			childList = new ExpandedListView(CheckListActivity.this);
			childList.setAdapter(new ItemListAdapter(this.context, groupPosition, childPosition));
			expandedGroup =  groupPosition;
			childList.setGroupIndicator(null);
			
			return childList;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childCounts[groupPosition];
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			CategoryHolder holder;
			final CategoryHolder holderRef;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_list_sec, null);

				holder = new CategoryHolder();

				holder.titleView = (TextView) convertView
						.findViewById(R.id.TopTxt);
				holder.totalView = (TextView) convertView
						.findViewById(R.id.TotalCount);
				holder.repairView = (TextView) convertView
						.findViewById(R.id.RepairCount);
				holder.goodView = (TextView) convertView
						.findViewById(R.id.GoodCount);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.ImageTxt);

				holder.imageView.setTag(holder);
				convertView.setTag(holder);
			} else {
				holder = (CategoryHolder) convertView
						.getTag();
			}
			
			// Area totals take two queries, one per status, and the total is their sum. For
			// example, 3 good and 2 repair show 5.
			int areaId = groups.get(groupPosition).getId();
			final int goodCount = dbHelper.countFiles(userId, areaId, "good", propertyCode, inspectionName, serviceName);
			final int repairCount = dbHelper.countFiles(userId, areaId, "repair", propertyCode, inspectionName, serviceName);
			holder.titleView.setText(groups.get(groupPosition).getName());
			holder.goodView.setText(String.format("%d", goodCount));
			holder.repairView.setText(String.format("%d", repairCount));
			holder.totalView.setText(String.format("%d", goodCount + repairCount));

			// An area with no entry in statusMap shows the layout's icon, also on a recycled row.
			holder.imageView.setImageResource(R.drawable.expand);
			if (statusMap != null) {
			// Only the entry whose key equals the area id as a string matters. A "1" shows the
			// full icon; any other value shows the plain one.
			for(Map.Entry<String, String> entry : statusMap.entrySet())
		      {
		    	String k = entry.getKey();
		    	String v = entry.getValue();
		      	if (k.equals(groups.get(groupPosition).getId()+""))
		      	{	
		      		if (v.equals("1"))
		      			holder.imageView.setImageResource(R.drawable.expand_full);
		      		else
		      			holder.imageView.setImageResource(R.drawable.expand);
		      	}
		      }
			}
			// A final copy so the listener below can reach the holder. The listener is replaced
			// each time the row is bound, so it acts on the area now shown at this position.
			holderRef = holder;
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Toggle rule: a missing key or "0" becomes "1" (reverse order, full icon),
					// and "1" becomes "0".
					if (statusMap.containsKey("" + groups.get(groupPosition).getId())) {
						if (statusMap.get("" + groups.get(groupPosition).getId()).equals("1")) {
							statusMap.put(""+ groups.get(groupPosition).getId(),"0");
							holderRef.imageView.setImageResource(R.drawable.expand);
						} else {
							statusMap.put(""+ groups.get(groupPosition).getId(),"1");
							holderRef.imageView.setImageResource(R.drawable.expand_full);	
						}
					} else {
						statusMap.put(""+ groups.get(groupPosition).getId(),"1");
						holderRef.imageView.setImageResource(R.drawable.expand_full);
					}
					holderRef.imageView.setTag(holderRef);
					// Redraws the outer list, which rebuilds every inner list through getChildView
					// and applies the new order.
					notifyDataSetChanged();
				}
			});
			return convertView;

		}
		
		public void notifyDataSetChanged() {
		    super.notifyDataSetChanged();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class CategoryHolder {
			TextView titleView;
			ImageView imageView;
			TextView totalView;
			TextView goodView;
			TextView repairView;
		}
	}

	/**
	 * Inner adapter for one section of one area. It has a single group, the section header, whose
	 * child count is itemCounts for the area rather than the size of the section's item list. That
	 * item list must therefore hold at least that many entries.
	 */
	public class ItemListAdapter extends BaseExpandableListAdapter {

		private ArrayList<CheckItem> items;
		private Context context;
		private ArrayList<Section> subCategories;
		/**
		 * selectedSubCategory is set only when the header is drawn expanded. Until then it is null
		 * and is sent as null in the "subCategory" extra.
		 */
		private String mainCategory,selectedSubCategory;
		private int childCount;
		private int childIndex, groupId,subCategoryId;
		private String subCategoryName;

		/**
		 * Opens the photo list for the item at childPosition, carrying the inspection context plus
		 * the item's id and title, then finishes this activity.
		 */
		private void startPhotoListing(int childPosition) {
			Intent photoListIntent = new Intent(CheckListActivity.this,
					PhotoListingActivity.class);
			photoListIntent.putExtra("file_no", fileNo);
			photoListIntent.putExtra("transferee_name", transfereeName);
			photoListIntent.putExtra("property_code", propertyCode);
			photoListIntent.putExtra("inspectionName", inspectionName);
			photoListIntent.putExtra("property_name", propertyName);
			photoListIntent.putExtra("service_name", serviceName);
			photoListIntent.putExtra("address", address);
			photoListIntent.putExtra("subsubId", items.get(childPosition).getId());
			photoListIntent.putExtra("mainCategory", mainCategory);
			photoListIntent.putExtra("subCategory", selectedSubCategory);
			photoListIntent.putExtra("subsubCategory", items.get(childPosition).getTitle());				
			photoListIntent.putExtra("inspection_name", inspectionName);
			photoListIntent.putExtra("subsubCategory", items.get(childPosition).getTitle());
			startActivity(photoListIntent);
			finish();
		}

		/**
		 * Takes the area at groupPosition from the outer list and, within it, the section at
		 * childPosition.
		 */
		public ItemListAdapter(Context context, int groupPosition, int childPosition) {
			this.context = context;
			childIndex = childPosition;
			subCategories = groups.get(groupPosition).getSections();
			subCategoryName = groups.get(groupPosition).getSections().get(childIndex).getName();
			subCategoryId = groups.get(groupPosition).getSections().get(childIndex).getId();
			groupId = groups.get(groupPosition).getId();	
			// Sorts ascending first, so an area with no statusMap entry or a "0" entry keeps the
			// sections' natural order. A "1" entry then reverses them, for example A, B, C becomes
			// C, B, A.
			Collections.sort(subCategories);
			
			for(Map.Entry<String, String> entry : statusMap.entrySet()) {
		    	String k = entry.getKey();
		    	String v = entry.getValue();
		      	if (k.equals(groupId+""))
		      	{	
		      		if (v.equals("1"))
		      			Collections.sort(subCategories,Collections.reverseOrder());
		      		else
		      			Collections.sort(subCategories);
		      	}
		    }

			// Re-read after the sort, so that when getSections hands back the list just sorted,
			// the name, id and items match the section now at childIndex.
			subCategoryName = groups.get(groupPosition).getSections().get(childIndex).getName();
			subCategoryId = groups.get(groupPosition).getSections().get(childIndex).getId();
			items = groups.get(groupPosition).getSections().get(childIndex).getItems();
			mainCategory = groups.get(groupPosition).getName();
			subCategories = groups.get(groupPosition).getSections();
			childCount = itemCounts[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ItemHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_list_item, null);

				holder = new ItemHolder();
				holder.itemTitle = (TextView) convertView
						.findViewById(R.id.ItemTxt);
				holder.addPhotoButton = (ImageButton) convertView
						.findViewById(R.id.AddImg);
				holder.goodCount = (TextView) convertView
						.findViewById(R.id.ItemGoodCount);
				holder.repairCount = (TextView) convertView
						.findViewById(R.id.ItemRepairCount);
				holder.totalCount = (TextView) convertView
						.findViewById(R.id.ItemTotalCount);	
				holder.checkIcon = (ImageView) convertView
						.findViewById(R.id.CheckImg);	
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			// Items are re-sorted in place on every bind, but only when the area has a statusMap
			// entry. Without one they keep whatever order the list already had.
			for(Map.Entry<String, String> entry : statusMap.entrySet())
		      {
		    	String k = entry.getKey();
		    	String v = entry.getValue();
		      	if (k.equals(groupId+""))
		      	{	
		      		if (v.equals("1"))
		      			Collections.sort(items,Collections.reverseOrder());
		      		else
		      			Collections.sort(items);
		      	}
		      }
			
			// Read after sorting, so childPosition indexes the current order.
			CheckItem item = items.get(childPosition);
			holder.itemTitle.setText(item.getTitle());
			int itemId = item.getId();
			
			// Item counts use countPhotoRecords without a service name, unlike the area and
			// section totals. These values are final so the click listeners below capture the
			// counts from this bind.
			final int goodCount = dbHelper.countPhotoRecords(userId, itemId, "good", propertyCode, inspectionName);
			final int repairCount = dbHelper.countPhotoRecords(userId, itemId, "repair", propertyCode, inspectionName);

			holder.goodCount.setText("" + goodCount);
			holder.repairCount.setText("" + repairCount);
			holder.totalCount.setText("" + (goodCount + repairCount));
			
			// Opens the camera screen for this item with the same context extras, then finishes
			// this activity.
			holder.addPhotoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent takePhotoIntent = new Intent(CheckListActivity.this,
							TakePhotoActivity.class);

					takePhotoIntent.putExtra("file_no", fileNo);
					takePhotoIntent.putExtra("transferee_name", transfereeName);
					takePhotoIntent.putExtra("property_code", propertyCode);
					takePhotoIntent.putExtra("property_name", propertyName);
					takePhotoIntent.putExtra("service_name", serviceName);
					takePhotoIntent.putExtra("address", address);
					takePhotoIntent.putExtra("subsubId", items.get(childPosition).getId());
					takePhotoIntent.putExtra("mainCategory", mainCategory);
					takePhotoIntent.putExtra("subCategory", selectedSubCategory);
					takePhotoIntent.putExtra("subsubCategory", items.get(childPosition).getTitle());				
					takePhotoIntent.putExtra("inspection_name", inspectionName);

					startActivity(takePhotoIntent);	
					finish();

				}
			});
			
			holder.itemTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// With zero photos in both statuses, a toast is shown instead of opening an
					// empty list.
					if (goodCount + repairCount == 0)
						UiUtils.showToast(getString(R.string.empty_photo_list));				
					else
						startPhotoListing(childPosition);
				}
			});
			
			holder.checkIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (goodCount + repairCount == 0)
						UiUtils.showToast(getString(R.string.empty_photo_list));				
					else
						startPhotoListing(childPosition);
				}
			});
			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {	
			return this.childCount;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			// Always exactly one group: the section header.
			return 1;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
				
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			ItemHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_list_sec_item, null);

				holder = new ItemHolder();
				holder.groupTitle = (TextView) convertView
						.findViewById(R.id.SubTopTxt);
				holder.groupTotal = (TextView) convertView
						.findViewById(R.id.SubTotalCount);
				holder.groupRepair = (TextView) convertView
						.findViewById(R.id.SubRepairCount);
				holder.groupGood = (TextView) convertView
						.findViewById(R.id.SubGoodCount);	
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			
			// Section totals are counted by subCategoryId, the id re-read after sorting in the
			// constructor.
			final int goodCount = dbHelper.countFilesBySub(userId, subCategoryId, "good", propertyCode, inspectionName, serviceName);
			final int repairCount = dbHelper.countFilesBySub(userId, subCategoryId, "repair", propertyCode, inspectionName, serviceName);

			holder.groupGood.setText("" + goodCount);
			holder.groupRepair.setText("" + repairCount);
			holder.groupTotal.setText("" + (goodCount + repairCount));

			holder.groupTitle.setText(subCategoryName);
			
			if (isExpanded)
				selectedSubCategory=subCategoryName;			
			return convertView;
		}

		class ItemHolder {
			TextView groupTitle, groupTotal, groupGood, groupRepair;
			TextView itemTitle, goodCount, repairCount, totalCount;
			ImageView checkIcon;
			ImageButton addPhotoButton;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		public void notifyDataSetChanged() {
		    super.notifyDataSetChanged();
		}
	}
	/**
	 * Used as each child row of the outer list, one per section, built fresh in
	 * CategoryAdapter.getChildView.
	 */
	public class ExpandedListView extends ExpandableListView {
		public ExpandedListView(Context context) {
			super(context);
		}

		// Measures with a very large AT_MOST height so every row is laid out inside the parent list
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(999999,
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		
		super.onClick(v);
		
		// super.onClick runs first; only the back and menu buttons are handled here, and menuBtn
		// expands every area.
		switch (v.getId()) {
		
		case R.id.backBtn:		
			onBackPressed();			
			break;
			
		case R.id.menuBtn:
			for (int i = 0; i < groups.size(); i++ ) {
				expandableList.expandGroup(i);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_list);

		PreferenceStore preferenceHelper = new PreferenceStore(CheckListActivity.this);

		// userId comes from the stored staff code and is passed to every count query.
		userId = preferenceHelper.getStaffCode();

		groups = new ArrayList<Area>();

		// getAreas is inherited. Its order sets the area positions used to index childCounts and
		// itemCounts.
		groups = getAreas();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs before onResume, whose initViews reads the same keys from the launching intent and
		// overwrites these fields.
		super.onRestoreInstanceState(savedInstanceState);

		this.inspectionName = savedInstanceState.getString("inspection_name");
		this.transfereeName = savedInstanceState.getString("transferee_name");
		this.fileNo = savedInstanceState.getString("file_no");
		this.serviceName = savedInstanceState.getString("service_name");
		this.propertyCode = savedInstanceState.getString("property_code");
		this.propertyName = savedInstanceState.getString("property_name");
		this.address = savedInstanceState.getString("address");
	}

	@Override
	public void onResume() {
		super.onResume();
		initViews();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("inspection_name", inspectionName);
		savedInstanceState.putString("file_no", fileNo);
		savedInstanceState.putString("transferee_name", transfereeName);
		savedInstanceState.putString("property_code", propertyCode);
		savedInstanceState.putString("service_name", serviceName);
		savedInstanceState.putString("property_name", propertyName);
		savedInstanceState.putString("address", address);
	}

	private void initViews() {
		
		headerImage.setVisibility(View.VISIBLE);
		headerImage.setImageResource(R.drawable.ic_checklist);

		// Reset on every resume, so all areas return to the default order.
		statusMap = new HashMap<String, String>();

		dbHelper = new PhotoDatabase(this);

		transfereeView = (MyTextView) this.findViewById(R.id.TransfereeName);
		fileNoView = (MyTextView) this.findViewById(R.id.FileNo);

		expandableList = (ExpandableListView) this.findViewById(R.id.MainList);
		
		// Rows are built later, when the list is laid out, so the extras read below are set before
		// the adapters query the database.
		expandableList.setAdapter(new CategoryAdapter(this));

		// The launching intent must carry extras; getExtras returns null otherwise, and the reads
		// below would throw.
		Bundle extras = getIntent().getExtras();

		transfereeName = extras.getString("transferee_name");
		fileNo = extras.getString("file_no");
		propertyCode = extras.getString("property_code");
		propertyName = extras.getString("property_name");
		inspectionName = extras.getString("inspection_name");
		serviceName = extras.getString("service_name");
		address = extras.getString("address");

		titleText.setText(inspectionName);
		transfereeView.setText(transfereeName);
		fileNoView.setText(fileNo);
	}

}
