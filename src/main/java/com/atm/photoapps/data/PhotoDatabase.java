/*
 * Wraps one SQLite database with six tables: Staff for sign-in checks, FileMain for one row per
 * file in a staff member's list, File for one row per photo taken, and PropertyTable, Services and
 * InspectionTable for the lists used when picking a property, service and inspection. The
 * constructor opens a writable handle at once, and every method runs directly on it. In FileMain
 * and File, sync_status is 0 for pending and 1 for uploaded: markFileNoPending sets a file back to
 * 0 after a new photo, while markFileMainSynced and markFilesSynced set 1. File rows point at
 * FileMain through main_file_no, which relinkFilesToFileMain can recompute by file number.
 */
package com.atm.photoapps.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.atm.photoapps.model.Connection;
import com.atm.photoapps.model.FileMainRecord;
import com.atm.photoapps.model.Folder;
import com.atm.photoapps.model.PropertyInfo;
import com.atm.photoapps.model.staff.StaffCredentials;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

/**
 * Screens create their own instance, as TakePhotoActivity and InitialFileListingActivity do, and
 * each instance holds its own open handle.
 */
public class PhotoDatabase
{

    /**
     * The open handle set by open(); every query and update below goes through it.
     */
    private SQLiteDatabase database;
    private DatabaseHelper helper;

    /**
     * Owns the schema; both callbacks run inside getWritableDatabase when the file is new or
     * stored at an older version.
     */
    private static class DatabaseHelper
            extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context )
        {
            // Version 2: opening a database stored at a lower version runs onUpgrade, which
            // discards all data.
            super(context, "UberClientForX", null, 2);
        }

        @Override
        public void onCreate( SQLiteDatabase db )
        {
            // Holds the stored sign-ins: checkLogin compares staff_code and pwd, and current
            // receives the time text written by insertStaff.
            db.execSQL("create table Staff "
                    + "(rowid INTEGER  primary key autoincrement,"
                    + "staff_code text not null,"
                    + "staff_name text not null,"
                    + "pwd text,"
                    + "current text"
                    + ");");

            // One row per photo taken. main_file_no points at a FileMain rowid, sub_sub_id is the
            // check item id, sub_id the section id and main_file_id the area id. status is good or
            // repair, photo_id is a random UUID, and sync_status stays 0 until upload.
            db.execSQL("create table File "
                    + "(rowid INTEGER  primary key autoincrement,"
                    + "main_file_no integer,"
                    + "staff_code text,"
                    + "file_no text,"
                    + "file_name text,"
                    + "download_time text,"
                    + "property_code text,"
                    + "property_name text,"
                    + "address text,"
                    + "photo_id text,"
                    + "photo_file_name text,"
                    + "area text,"
                    + "main_section text,"
                    + "sub_section text,"
                    + "status text,"
                    + "remark text,"
                    + "sync_time text,"
                    + "sync_status integer,"
                    + "sub_sub_id integer,"
                    + "inspection_name text,"
                    + "sub_id integer,"
                    + "main_file_id integer,"
                    + "service_name text"
                    + ");");

            // One row per file in a staff member's list; its rowid is what File.main_file_no
            // refers to, and sync_status turns 0 whenever the file gets a new photo.
            db.execSQL("create table FileMain "
                    + "( rowid INTEGER  primary key autoincrement,"
                    + "staff_code text,"
                    + "file_no text,"
                    + "file_name text,"
                    + "download_time text,"
                    + "cleanup_date text,"
                    + "last_modified text,"
                    + "sync_status integer"
                    + ");");

            // Properties of a file, keyed by staff, file number and service, and read back by
            // getPropertiesByFile.
            db.execSQL( "create table PropertyTable "
                    + "(rowid INTEGER  primary key autoincrement,"
                    + "staff_code text,"
                    + "file_no text,"
                    + "staff_name text,"
                    + "property_code text,"
                    + "property_name text,"
                    + "service_name text,"
                    + "address text"
                    + ");" );

            // Inspection names per service, with no staff or file column, so clearInspections
            // empties it for everyone.
            db.execSQL( "create table InspectionTable "
                    + "(rowid INTEGER  primary key autoincrement,"
                    + "service_name text,"
                    + "inspection_name text"
                    + ");" );

            // Service names of a file; getServiceNames reads them back by file number alone.
            db.execSQL( "create table Services "
                    + "(rowid INTEGER  primary key autoincrement,"
                    + "service_name text,"
                    + "staff_code text,"
                    + "file_no text"
                    + ");" );
        }

        // Drops every table and recreates the schema.
        @Override
        public void onUpgrade( SQLiteDatabase db , int oldVersion , int newVersion )
        {
            // No table references another through a constraint, so the drop order does not matter;
            // onCreate then rebuilds the empty schema.
            db.execSQL( "DROP TABLE IF EXISTS Staff" );
            db.execSQL( "DROP TABLE IF EXISTS File" );
            db.execSQL( "DROP TABLE IF EXISTS FileMain" );
            db.execSQL( "DROP TABLE IF EXISTS PropertyTable" );
            db.execSQL( "DROP TABLE IF EXISTS InspectionTable" );
            db.execSQL( "DROP TABLE IF EXISTS Services" );
            onCreate( db );
        }
    }

    public PhotoDatabase( Context context )
    {
        helper = new DatabaseHelper( context );
        // The handle is opened at once; getWritableDatabase may create or upgrade the database
        // file, so construction can do disk work on the calling thread.
        open();
    }

    /**
     * Counts one staff member's photos with a given status under one area id (main_file_id) for a
     * property, inspection and service. The int is joined into the SQL text and the strings are
     * bound; count(*) always yields exactly one row, so moveToFirst cannot fail here.
     */
    public int countFiles( String staffCode , int mainFileId , String status , String propertyCode , String inspectionName , String serviceName )
    {
        String sql = "SELECT count(*) from File where staff_code=? " + "AND main_file_id=" + mainFileId
                + " AND status=? " + "AND property_code=? " + "AND inspection_name=? " + "AND service_name=?";
        Cursor cursor = database.rawQuery( sql , new String[] { staffCode, status, propertyCode, inspectionName, serviceName } );
        cursor.moveToFirst();
        int i = cursor.getInt( 0 );
        cursor.close();
        return i;
    }

    /**
     * Same count as countFiles, but by section id (sub_id) instead of area id.
     */
    public int countFilesBySub( String staffCode , int subId , String status , String propertyCode , String inspectionName , String serviceName )
    {
        String sql = "SELECT count(*) from File where staff_code=? " + "AND sub_id=" + subId
                + " AND status=? " + "AND property_code=? " + "AND inspection_name=? " + "AND service_name=?";
        Cursor cursor = database.rawQuery( sql , new String[] { staffCode, status, propertyCode, inspectionName, serviceName } );
        cursor.moveToFirst();
        int i = cursor.getInt( 0 );
        cursor.close();
        return i;
    }

    /**
     * Counts the photos of one check item with a given status for a property and inspection by
     * stepping through the cursor once per row; the result is 0 when nothing matches. Unlike
     * countFiles it does not filter by service.
     */
    public int countPhotoRecords( String staffCode , int subSubId , String status , String propertyCode , String inspectionName )
    {
        int i = 0;

        Cursor cursor =
                database.query( "File" ,
                        new String[] { "status", "sub_sub_id" },
                        "staff_code=? " + "AND sub_sub_id=" + subSubId
                                + " AND " + "status" + "=?"
                                + " AND " + "property_code" + "=?"
                                + " AND " + "inspection_name" + "=?",
                        new String[] { staffCode, status, propertyCode, inspectionName } , null , null , null );


        if (cursor.moveToFirst())
        {
            do
            {
                Folder folder = new Folder();

                folder.setStatus(  cursor.getString(cursor.getColumnIndex("status")) );
                folder.setSubSubId(  cursor.getString(cursor.getColumnIndex("sub_sub_id")) );
                i++;

            }while (cursor.moveToNext());

        }
        cursor.close();

        return i;
    }

    public void clearInspections()
    {
        // A null where clause removes every row, for all services.
        this.database.delete( "InspectionTable" , null , null );
    }

    public void clearStaff()
    {
        this.database.delete( "Staff" , null , null );
    }

    public void close()
    {
        // After close, no method here works until open() is called again.
        this.helper.close();
        this.database.close();
    }

    public int deleteAllStaff()
    {
        // Same deletion as clearStaff, handing back what delete returns.
        return this.database.delete( "Staff" , null , null );
    }

    public void deleteFileMainByStaff( String staffCode )
    {
        // Only this staff member's rows go; other staff's FileMain rows remain.
        this.database.delete( "FileMain" , "staff_code=?" , new String[] { staffCode } );
        // Clearing the AUTOINCREMENT counter lets new rows restart numbering at the highest
        // remaining rowid plus one, or at 1 when the table is empty. Rowids that File.main_file_no
        // still holds can therefore be handed to different files until relinkFilesToFileMain runs.
        this.database.execSQL( "DELETE FROM SQLITE_SEQUENCE WHERE NAME ='FileMain'" );
    }

    // Points each of the staff's photos at the FileMain row of its own file_no
    public void relinkFilesToFileMain( String staffCode )
    {
        // For a photo whose file_no has no FileMain row the subquery yields NULL, so its
        // main_file_no becomes NULL.
        this.database.execSQL( "UPDATE File SET main_file_no = (SELECT FileMain.rowid FROM FileMain WHERE FileMain.staff_code = File.staff_code AND FileMain.file_no = File.file_no) WHERE staff_code=?" , new Object[] { staffCode } );
    }

    /**
     * Removes one file's photos in one sync state: each matching row's image file is deleted from
     * storage first, then all the rows go in a single delete. A file that cannot be deleted does
     * not stop the loop.
     */
    public void deleteFiles( String staffCode , String fileNo , int syncStatus )
    {
        Iterator iterator = getPhotosByFileAndSync( staffCode , fileNo , syncStatus ).iterator();
        while ( true )
        {
            if (!iterator.hasNext())
            {
                // Reached only after the iterator is exhausted, so the rows go after every file
                // deletion was tried.
                this.database.delete( "File" , "staff_code=? AND file_no=? AND sync_status= " + syncStatus , new String[] { staffCode, fileNo } );
                return;
            }
            Folder folder = (Folder)iterator.next();
            new File( folder.getPhotoPath() ).delete();
        }
    }

    public void deletePropertiesByStaff( String staffCode )
    {
        this.database.delete( "PropertyTable" , "staff_code=?" , new String[] { staffCode } );
    }

    public void deleteServicesByStaff( String staffCode )
    {
        this.database.delete( "Services" , "staff_code=?" , new String[] { staffCode } );
    }

    /**
     * Sign-in check against the stored Staff rows. Both inputs are trimmed, the staff code is
     * compared case-insensitively and the password exactly, so " AB1 " with the right password
     * matches a stored "ab1". Returns true if at least one row matches.
     */
    public boolean checkLogin( String staffCode , String password )
    {
        // sqlEscapeString wraps each value in single quotes and doubles any quote inside, so a
        // code a'b becomes 'a''b' in the SQL text.
        Cursor cursor = this.database.rawQuery( "select * from Staff where lower(staff_code)=lower(" + DatabaseUtils.sqlEscapeString( staffCode.trim() )
                + ") and pwd=" + DatabaseUtils.sqlEscapeString( password.trim() ) , null );
        if ( cursor.moveToFirst() )
        {
            boolean found = false;
            if ( cursor.getCount() > 0 )
            {
                found = true;
            }
            cursor.close();
            return found;
        }
        cursor.close();
        return false;
    }

    /**
     * One Connection per Staff row in query order, carrying staff code, name and stored password;
     * an empty table gives an empty list.
     */
    public ArrayList<Connection> getAllStaff()
    {
        ArrayList list = new ArrayList();
        Cursor cursor = this.database.rawQuery( "SELECT * from Staff" , null );
        if ( cursor.moveToFirst() )
        {
            do
            {
                Connection staff = new Connection();
                staff.setStaffCode( cursor.getString( cursor.getColumnIndex( "staff_code" ) ) );
                staff.setStaffName( cursor.getString( cursor.getColumnIndex( "staff_name" ) ) );
                staff.setPassword( cursor.getString( cursor.getColumnIndex( "pwd" ) ) );
                list.add( staff );
            }while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Names in the order SQLite returns them; duplicates are kept, and an unknown service gives an
     * empty list.
     */
    public ArrayList<String> getInspectionNames( String serviceName )
    {
        
        ArrayList list = new ArrayList();
        Cursor cursor = this.database.query(
                "InspectionTable" ,
                new String[] { "inspection_name" } ,
                "service_name=?" ,
                new String[] { serviceName } , null , null , null );

        if (null != cursor)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    int i = cursor.getColumnIndex("inspection_name");
                    list.add(cursor.getString(i));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }

        return list;

    }

    /**
     * Properties matching all three values exactly; each PropertyInfo gets staff code, property
     * code, name, address and service, and an empty list comes back when nothing matches.
     */
    public ArrayList<PropertyInfo> getPropertiesByFile( String staffCode , String fileNo , String serviceName )
    {
        ArrayList<PropertyInfo> list = new ArrayList<>();

        Cursor cursor =
                this.database.query("PropertyTable" ,
                        new String[] { "rowid", "staff_code", "file_no", "property_code", "property_name", "address", "service_name" },
                       "staff_code=?" + " AND " + "file_no"
                               + "=?" + " AND " + "service_name"
                               + "=?",
                        new String[] { staffCode, fileNo, serviceName } , null , null , null );

        if ( null != cursor )
        {
            
            if ( cursor.moveToFirst() )
            {
                do
                {
                    PropertyInfo property = new PropertyInfo();
                    property.setStaffCode( cursor.getString( cursor.getColumnIndex( "staff_code" ) ) );
                    property.setPropertyCode( cursor.getString( cursor.getColumnIndex( "property_code" ) ) );
                    property.setPropertyName( cursor.getString( cursor.getColumnIndex( "property_name" ) ) );
                    property.setAddress( cursor.getString( cursor.getColumnIndex( "address" ) ) );
                    property.setServiceName( cursor.getString( cursor.getColumnIndex( "service_name" ) ) );
                    list.add( property );
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Service names for a file number across all staff; duplicates stay if a service was inserted
     * twice.
     */
    public ArrayList<String> getServiceNames( String fileNo )
    {
        ArrayList list = new ArrayList();
        Cursor cursor = this.database.query( "Services" , new String[] { "service_name" }, "file_no=?" , new String[] { fileNo } , null , null , null );
        if ( null != cursor )
        {
            if ( cursor.moveToFirst() )
            {
                do
                {
                    int i = cursor.getColumnIndex("service_name");
                    list.add(cursor.getString(i));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns this so calls can be chained; the constructor already calls it once.
     */
    public PhotoDatabase open()
    {
        this.database = this.helper.getWritableDatabase();
        return this;
    }

    /**
     * Rewrites every column of one File row except staff_code, main_file_no and photo_id, so the
     * photo keeps its identity and its link to FileMain. Returns the number of rows changed, 0 if
     * no row has that rowid.
     */
    public int updateFile(int rowId, String fileNo, String fileName, String downloadTime, String serviceName, String propertyCode, String propertyName, String address, String photoFileName, String area, String mainSection, String subSection, String status, String remark, String syncTime, int syncStatus, int subSubId, String inspectionName, int subId, int mainFileId )
    {
        ContentValues values = new ContentValues();
        values.put("file_no", fileNo);
        values.put("file_name", fileName);
        values.put("download_time", downloadTime);
        values.put("property_code", propertyCode);
        values.put("property_name", propertyName);
        values.put("address", address);
        values.put("photo_file_name", photoFileName);
        values.put("area", area);
        values.put("main_section", mainSection);
        values.put("sub_section", subSection);
        values.put("status", status);
        values.put("remark", remark);
        values.put("sync_time", syncTime);
        values.put("sync_status", Integer.valueOf( syncStatus ) );
        values.put("sub_sub_id", Integer.valueOf( subSubId ) );
        values.put("inspection_name", inspectionName);
        values.put("sub_id", Integer.valueOf( subId ) );
        values.put("main_file_id", Integer.valueOf( mainFileId ) );
        values.put("service_name", serviceName);
        return this.database.update( "File" , values, "rowid = " + rowId, null);
    }

    /**
     * Looks up the FileMain rowid for a file number. Every row is visited, and the last one the
     * cursor returns wins when several staff share the number. It returns 0 when there is none, a
     * value no AUTOINCREMENT rowid takes because they start at 1.
     */
    public int getFileMainRowId( String fileNo )
    {
        String sql = "SELECT rowid from FileMain where file_no=?";
        Cursor cursor = this.database.rawQuery( sql , new String[] { fileNo } );
        int i = 0;
        
        if ( cursor.moveToFirst() )
        {
            do
            {
            	i = cursor.getInt( cursor.getColumnIndex( "rowid" ) );
            }while (cursor.moveToNext());
        }
        cursor.close();
        return i;
    }

    /**
     * Adds one photo row and returns its new rowid, or -1 if SQLite rejects it.
     */
    public long insertFile( int mainFileNo, String staffCode, String fileNo, 
            String fileName, String serviceName, String downloadTime, String propertyCode, String propertyName, 
            String address, String photoFileName, String area, String mainSection, String subSection, 
            String status, String remark, String syncTime, int syncStatus, int subSubId, String inspectionName, int subId, int mainFileId )
    {
        ContentValues values = new ContentValues();
        values.put("main_file_no", Integer.valueOf(mainFileNo));
        values.put("staff_code", staffCode);
        values.put("file_no", fileNo);
        values.put("file_name", fileName);
        values.put("download_time", downloadTime);
        values.put("property_code", propertyCode);
        values.put("property_name", propertyName);
        values.put("address", address);
        // A fresh random UUID per insert gives every photo its own id, even when the same picture
        // path is stored twice.
        values.put("photo_id", UUID.randomUUID().toString());
        values.put("photo_file_name", photoFileName);
        values.put("area", area);
        values.put("main_section", mainSection);
        values.put("sub_section", subSection);
        values.put("status", status);
        values.put("remark", remark);
        values.put("sync_time", syncTime);

        values.put("sync_status", Integer.valueOf(syncStatus));
        values.put("sub_sub_id", Integer.valueOf(subSubId));
        values.put("inspection_name", inspectionName);
        values.put("sub_id", Integer.valueOf(subId));
        values.put("main_file_id", Integer.valueOf(mainFileId));
        values.put("service_name", serviceName);

        return this.database.insert( "File" , null , values );
    }

    public long insertFileMain(String fileNo, String staffCode, String fileName, String downloadTime , String cleanupDate , int syncStatus)
    {
        ContentValues values = new ContentValues();
        values.put("file_no", fileNo);
        values.put("staff_code", staffCode);
        values.put("file_name", fileName);
        values.put("download_time", downloadTime);
        values.put("cleanup_date", cleanupDate);
        // last_modified is the current time in milliseconds since the epoch, stored as text.
        values.put("last_modified", String.valueOf(System.currentTimeMillis()));
        values.put("sync_status", Integer.valueOf(syncStatus));
        // Returns the new rowid, the value File rows later reference through main_file_no.
        return this.database.insert( "FileMain" , null , values );
    }

    public long insertInspection( String serviceName , String inspectionName )
    {
        ContentValues values = new ContentValues();
        values.put( "service_name" , serviceName );
        values.put( "inspection_name" , inspectionName );
        // There is no uniqueness check, so inserting the same pair twice gives two rows.
        return this.database.insert( "InspectionTable" , null , values );
    }

    public long insertProperty( String staffCode , String fileNo , String serviceName , String propertyCode , String propertyName , String address )
    {
        ContentValues values = new ContentValues();
        values.put( "staff_code" , staffCode );
        values.put( "file_no" , fileNo );
        values.put( "property_code" , propertyCode );
        values.put( "property_name" , propertyName );
        values.put( "address" , address );
        values.put( "service_name" , serviceName );
        return this.database.insert( "PropertyTable" , null , values );
    }

    public long insertService( String serviceName , String fileNo , String staffCode )
    {
        ContentValues values = new ContentValues();
        values.put( "service_name" , serviceName );
        values.put( "file_no" , fileNo );
        values.put( "staff_code" , staffCode );
        // Rows are kept only by value; repeating a call stores a duplicate service.
        return this.database.insert( "Services" , null , values );
    }

    public long insertStaff( StaffCredentials credentials )
    {
        // Month, day and year as numbers, then 12-hour time with the AM/PM marker of the default
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "MM/dd/yyyy hh:mm:ss a" );
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put( "staff_code" , credentials.getStaffCode() );

        values.put( "staff_name" , credentials.getStaffName() );
        // The password is stored trimmed, matching the trimmed value checkLogin compares.
        values.put( "pwd" , credentials.getPassword().trim() );
        values.put( "current" , dateFormat.format( now ) );
        return this.database.insert( "Staff" , null , values );
    }

    /**
     * Marks one FileMain row uploaded and stamps last_modified with the current time.
     */
    public void markFileMainSynced( int rowId )
    {
        ContentValues values = new ContentValues();
        values.put("sync_status", Integer.valueOf(1));
        values.put("last_modified", String.valueOf(System.currentTimeMillis()));
        // The rowid is joined into the where clause as a number, so no arguments are bound.
        this.database.update( "FileMain" , values, "rowid = " + rowId, null);
    }

    /**
     * Touches every FileMain row with this file number whatever its staff code, setting it pending
     * and stamping last_modified.
     */
    public void markFileNoPending( String fileNo )
    {
        ContentValues values = new ContentValues();
        values.put("sync_status",0);
        values.put("last_modified", String.valueOf(System.currentTimeMillis()));
        this.database.update( "FileMain" , values, "file_no" + "=?", new String[] { fileNo });
    }

    /**
     * Marks all photos linked to one FileMain rowid as uploaded; sync_time keeps its old value.
     */
    public void markFilesSynced( int mainFileNo ) {
        ContentValues values = new ContentValues();
        values.put("sync_status", Integer.valueOf(1));
        // Matches the stored main_file_no values, so photos whose link is NULL are not touched.
        this.database.update( "File" , values, "main_file_no=" + mainFileNo, null);
    }

    /**
     * Sets one FileMain row pending without touching last_modified, unlike markFileNoPending, and
     * returns the number of rows changed. The text "0" is stored as integer 0 because the column
     * has integer affinity.
     */
    public int markFileMainUnsynced( int rowId )
    {
        ContentValues values = new ContentValues();
        values.put("sync_status", "0");
        int i = this.database.update("FileMain" , values, "rowid = " + rowId, null);
        return i;
    }

    /**
     * The staff member's FileMain rows with no ORDER BY, so the order is whatever SQLite returns;
     * an unknown staff code gives an empty list.
     */
    public ArrayList<FileMainRecord> getFileMainsByStaff( String staffCode )
    {
        ArrayList list = new ArrayList();

        Cursor cursor = this.database.query("FileMain",
                new String[] { "rowid", "staff_code", "file_no", "file_name", "download_time", "sync_status", "last_modified", "cleanup_date" },
                                                 "staff_code=?", new String[] { staffCode }, null, null, null );
        if ( null != cursor)
        {
            if ( cursor.moveToFirst())
            {
                do
                {
                    FileMainRecord record = new FileMainRecord();
                    record.setStaffCode( cursor.getString( cursor.getColumnIndex( "staff_code" ) ) );
                    record.setFileNo( cursor.getString( cursor.getColumnIndex( "file_no" ) ) );
                    record.setFileName( cursor.getString( cursor.getColumnIndex( "file_name" ) ) );
                    record.setDownloadTime( cursor.getString( cursor.getColumnIndex( "download_time" ) ) );
                    record.setSyncStatus( cursor.getInt( cursor.getColumnIndex( "sync_status" ) ) );
                    record.setLastModified( cursor.getString( cursor.getColumnIndex( "last_modified" ) ) );
                    record.setCleanupDate( cursor.getString( cursor.getColumnIndex( "cleanup_date" ) ) );
                    list.add( record );

                }while (cursor.moveToNext());

            }
            cursor.close();
        }

        return list;
    }

    /**
     * Distinct file numbers of pending photos linked to one FileMain rowid; each record carries
     * only its file number.
     */
    public ArrayList<com.atm.photoapps.model.FileMainRecord> getFileNosToSync( int mainFileNo )
    {

        ArrayList<com.atm.photoapps.model.FileMainRecord> list = new ArrayList();
        // The id is joined into the SQL text as a number; only rows with sync_status 0 count.
        String sql =  "select DISTINCT " +  "file_no" + " from " + "File" + " where " + "main_file_no" + "=" + mainFileNo + " and " + "sync_status" + "=" + "0";
        Cursor cursor = this.database.rawQuery( sql, null );

        if (cursor.moveToFirst())
        {
            do { com.atm.photoapps.model.FileMainRecord record = new com.atm.photoapps.model.FileMainRecord();
                                            record.setFileNo( cursor.getString( cursor.getColumnIndex( "file_no" ) ) );
                                            list.add( record );

            }while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Pending photos of one property across all files and staff; recordId holds the rowid as a
     * string and photoFileName the stored picture path.
     */
    public ArrayList<Folder> getPendingFilesByProperty(String propertyCode ) {
        ArrayList list = new ArrayList();

        String sql = "select * from " + "File" + " where " + "property_code" + "=?" + " and " + "sync_status" + "=" + "0" ;

        Cursor cursor = this.database.rawQuery( sql, new String[] { propertyCode } );

        if (cursor.moveToFirst())
        {
            do {  Folder folder = new Folder();

                folder.setRecordId( cursor.getInt( cursor.getColumnIndex( "rowid" ) )+ "" );
                folder.setFileNo( cursor.getString( cursor.getColumnIndex( "file_no" ) ) );
                folder.setPhotoFileName( cursor.getString( cursor.getColumnIndex( "photo_file_name" ) ) );
                folder.setArea( cursor.getString( cursor.getColumnIndex( "area" ) ) );
                folder.setMainSection( cursor.getString( cursor.getColumnIndex( "main_section" ) ) );
                folder.setSubSection( cursor.getString( cursor.getColumnIndex( "sub_section" ) ) );
                folder.setInspectionName( cursor.getString( cursor.getColumnIndex( "inspection_name" ) ) );
                folder.setStatus( cursor.getString( cursor.getColumnIndex( "status" ) ) );
                folder.setRemark( cursor.getString( cursor.getColumnIndex( "remark" ) ) );
                folder.setLastSyncTime( cursor.getString( cursor.getColumnIndex( "sync_time" ) ) );
                folder.setPropertyName( cursor.getString( cursor.getColumnIndex( "property_name" ) ) );
                folder.setServiceName( cursor.getString( cursor.getColumnIndex( "service_name" ) ) );
                folder.setPhotoId( cursor.getString( cursor.getColumnIndex( "photo_id" ) ) );
                list.add( folder );

            }while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * All photos of one check item for a staff member, whatever their property, service or sync
     * state, with rowid and main_file_no filled in for later updates.
     */
    public ArrayList<Folder> getPhotoRecords( String staffCode , int subSubId )
    {
        ArrayList list = new ArrayList();
        Cursor cursor = this.database.query(
                "File",

                new String[]
                        {
                                "status", "service_name",
                                "photo_id", "sub_sub_id",
                                "photo_file_name", "area",
                                "main_section",  "sub_section",
                                "inspection_name", "remark",
                                "rowid", "sync_time",
                                "main_file_no"

                        },

                        "staff_code" +  "=?" + " AND " + "sub_sub_id" + "=" + subSubId,
                        new String[] { staffCode } , null , null , null );
        
         
        if ( cursor.moveToFirst() )
        {
            do
            {
                Folder folder = new Folder();
                folder.setStatus( cursor.getString( cursor.getColumnIndex( "status" ) ) );
                folder.setSubSubId( cursor.getString( cursor.getColumnIndex( "sub_sub_id" ) ) );
                folder.setPhotoFileName( cursor.getString( cursor.getColumnIndex( "photo_file_name" ) ) );
                folder.setArea( cursor.getString( cursor.getColumnIndex( "area" ) ) );
                folder.setMainSection( cursor.getString( cursor.getColumnIndex( "main_section" ) ) );
                folder.setSubSection( cursor.getString( cursor.getColumnIndex( "sub_section" ) ) );
                folder.setInspectionName( cursor.getString( cursor.getColumnIndex( "inspection_name" ) ) );
                folder.setRemark( cursor.getString( cursor.getColumnIndex( "remark" ) ) );
                folder.setRowId( cursor.getInt( cursor.getColumnIndex( "rowid" ) ) );
                folder.setSyncTime( cursor.getString( cursor.getColumnIndex( "sync_time" ) ) );
                folder.setMainFileNo( cursor.getInt( cursor.getColumnIndex( "main_file_no" ) ) );
                folder.setServiceName( cursor.getString( cursor.getColumnIndex( "service_name" ) ) );
                folder.setInspectionName( cursor.getString( cursor.getColumnIndex( "inspection_name" ) ) );
                folder.setPhotoId( cursor.getString( cursor.getColumnIndex( "photo_id" ) ) );
                list.add( folder );

            }while(cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * The photos of one check item, narrowed to a property, service and inspection, including each
     * row's sync_status so callers can tell uploaded ones apart.
     */
    public ArrayList<Folder> getPhotoRecordsByInspection( String staffCode , int subSubId , String propertyCode, String serviceName , String inspectionName)
    {
        ArrayList list = new ArrayList();
        Cursor cursor = this.database.query(
                "File", new String[] {
                        "photo_file_name",
                        "remark",
                        "sync_status",
                        "status",
                        "sync_time",
                        "area", "main_section", "sub_section",
                        "inspection_name", "rowid", "main_file_no"
                },
                        "staff_code" +  "=?" + " AND " + "sub_sub_id" + "=" + subSubId
                                + " AND " + "property_code" + "=?"
                                + " AND " + "service_name" + "=?"
                                + " AND " + "inspection_name" + "=?",
                        new String[] { staffCode, propertyCode, serviceName, inspectionName } , null , null , null);

        if (cursor.moveToFirst())
        {
            do
                   {
                    Folder folder = new Folder();
                    folder.setPhotoFileName( cursor.getString( cursor.getColumnIndex( "photo_file_name" ) ) );
                    folder.setRemark( cursor.getString( cursor.getColumnIndex( "remark" ) ) );
                    folder.setSyncStatus( cursor.getInt( cursor.getColumnIndex( "sync_status" ) ) );
                    folder.setStatus( cursor.getString( cursor.getColumnIndex( "status" ) ) );
                    folder.setSyncTime( cursor.getString( cursor.getColumnIndex( "sync_time" ) ) );
                    folder.setArea( cursor.getString( cursor.getColumnIndex( "area" ) ) );
                    folder.setMainSection( cursor.getString( cursor.getColumnIndex( "main_section" ) ) );
                    folder.setSubSection( cursor.getString( cursor.getColumnIndex( "sub_section" ) ) );
                    folder.setInspectionName( cursor.getString( cursor.getColumnIndex( "inspection_name" ) ) );
                    folder.setRowId( cursor.getInt( cursor.getColumnIndex( "rowid" ) ) );
                    folder.setMainFileNo( cursor.getInt( cursor.getColumnIndex( "main_file_no" ) ) );

                    list.add( folder );
                    
                   }while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Photos of one file in one sync state, with only name, remark, sync status and status filled
     * in; deleteFiles iterates this list.
     */
    public ArrayList<Folder> getPhotosByFileAndSync( String staffCode , String fileNo , int syncStatus ) {
        ArrayList list = new ArrayList();
        Cursor cursor = this.database.query(
                "File",
                        new String[]
                        {
                                "photo_file_name", "remark", "sync_status", "status"
                        },"staff_code" + "=?" + " AND " + "file_no" + "=?" + " AND " + "sync_status" + " = " + syncStatus, new String[] { staffCode, fileNo }, null, null, null );

        if ( cursor.moveToFirst() )
        {
        	
        	 do
             {
        		 Folder folder = new Folder();
        		 folder.setPhotoFileName( cursor.getString( cursor.getColumnIndex( "photo_file_name" ) ) );
        		 folder.setRemark( cursor.getString( cursor.getColumnIndex( "remark" ) ) );
        		 folder.setSyncStatus( cursor.getInt( cursor.getColumnIndex( "sync_status" ) ) );
        		 folder.setStatus( cursor.getString( cursor.getColumnIndex( "status" ) ) );

        		 list.add( folder );
        	 }while( cursor.moveToNext() );
        }
        cursor.close();
        return list;
    }

    /**
     * Distinct property codes that still have pending photos in a file, each wrapped in a Folder
     * with only the code set.
     */
    public ArrayList<Folder> getPropertyCodesByFile( String fileNo )
    {
        ArrayList list = new ArrayList();


        String sql = "select DISTINCT " + "property_code" + " from " + "File"
                + " where " + "file_no" + "=?" + " and " + "sync_status" + "=" + "0" ;

        Cursor cursor = this.database.rawQuery( sql, new String[] { fileNo } );

            if (cursor.moveToFirst())
            {
                do{
                    Folder folder = new Folder();
                    folder.setPropertyCode( cursor.getString( cursor.getColumnIndex( "property_code" ) ) );
                    list.add( folder );

                }while (cursor.moveToNext());



            }

        cursor.close();

        return list;
    }

    /**
     * Rowids of the staff member's FileMain rows still pending upload, in query order; an empty
     * list when all are synced.
     */
    public ArrayList<Integer> getUnsyncedFileMainIds( String staffCode )
    {
         ArrayList<Integer> list = new ArrayList<>();
         Cursor cursor;

        cursor = this.database.query("FileMain", new String[] { "rowid" }, "staff_code=?" + " AND " + "sync_status" + "=" + "0", 
                new String[] { staffCode }, null, 
                null, null );
        
        
        if ( cursor.moveToFirst() )
        {
            do {
            	 int i =  cursor.getColumnIndex( "rowid" );
            	 list.add( cursor.getInt( i ) );
            }while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }
}
