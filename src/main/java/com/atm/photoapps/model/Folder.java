/*
 * Carries one photo row of the File table, filled through its setters; the uploader reads it to
 * build the fields sent with each picture. Several getters go by names other than their fields.
 * getDescription returns the inspection name, getFilePath and getPhotoPath both return the photo
 * file name, and getResult returns status. getAreaName, getSectionName and getSubSectionName
 * return area, main section and sub section. setSyncTime and setLastSyncTime both write the same
 * field.
 */
package com.atm.photoapps.model;

/**
 * One photo row of the File table.
 */
public class Folder {
    private int rowId;
    /**
     * recordId and subSubId have setters but no getters, so nothing reads them back through this
     * class.
     */
    private String recordId;
    /**
     * An integer file number kept apart from the text fileNo below. The two are set independently
     * and nothing here keeps them in step.
     */
    private int mainFileNo;
    private String fileNo;
    private String propertyCode;
    private String propertyName;
    private String serviceName;
    private String inspectionName;
    private String photoId;
    /**
     * The uploader opens this path as a File and sends its bytes, so it must name a readable
     * picture on the device.
     */
    private String photoFileName;
    private String area;
    private String mainSection;
    private String subSection;
    private String subSubId;
    /**
     * Read through getResult; the uploader sends it as the status field.
     */
    private String status;
    private String remark;
    /**
     * Sent as sync_time with each uploaded photo; a null value goes out as empty text.
     */
    private String syncTime;
    private int syncStatus;

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public int getMainFileNo() {
        return mainFileNo;
    }

    public void setMainFileNo(int mainFileNo) {
        this.mainFileNo = mainFileNo;
    }

    public String getFileNo() {
        return fileNo;
    }

    public void setFileNo(String fileNo) {
        this.fileNo = fileNo;
    }

    public String getPropertyCode() {
        return propertyCode;
    }

    public void setPropertyCode(String propertyCode) {
        this.propertyCode = propertyCode;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    // The inspection name the photo was taken under
    public String getDescription() {
        return inspectionName;
    }

    public void setInspectionName(String inspectionName) {
        this.inspectionName = inspectionName;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    // photo_file_name holds the full path of the picture file
    public String getFilePath() {
        return photoFileName;
    }

    public String getPhotoPath() {
        return photoFileName;
    }

    public void setPhotoFileName(String photoFileName) {
        this.photoFileName = photoFileName;
    }

    public String getAreaName() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getSectionName() {
        return mainSection;
    }

    public void setMainSection(String mainSection) {
        this.mainSection = mainSection;
    }

    public String getSubSectionName() {
        return subSection;
    }

    public void setSubSection(String subSection) {
        this.subSection = subSection;
    }

    public void setSubSubId(String subSubId) {
        this.subSubId = subSubId;
    }

    // "good" or "repair"
    public String getResult() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }

    public void setLastSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }
}
