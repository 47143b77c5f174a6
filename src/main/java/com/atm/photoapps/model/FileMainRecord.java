/*
 * Carries one file row of a staff, filled by setters as it is read from storage. Callers read back
 * the file number, name, download time and sync status. Staff code, last modified time and cleanup
 * date can be set but have no getter here, so they only travel into the object.
 */
package com.atm.photoapps.model;

/**
 * One downloaded file of a staff; sync status 0 means it has photos waiting for upload.
 */
public class FileMainRecord {
    private String staffCode;
    private String fileNo;
    private String fileName;
    private String downloadTime;
    /**
     * 0 marks a file with photos waiting for upload. When the syncer stores a new file list, it
     * writes 1 for every file that was not pending.
     */
    private int syncStatus;
    private String lastModified;
    private String cleanupDate;

    public void setStaffCode(String staffCode) {
        this.staffCode = staffCode;
    }

    public String getFileNo() {
        return fileNo;
    }

    public void setFileNo(String fileNo) {
        this.fileNo = fileNo;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(String downloadTime) {
        this.downloadTime = downloadTime;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setCleanupDate(String cleanupDate) {
        this.cleanupDate = cleanupDate;
    }
}
