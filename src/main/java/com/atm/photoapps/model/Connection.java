/*
 * A mutable bean for one staff row: staff code, staff name and password, filled through its
 * setters. There are no constructor arguments, so every field is null until it is set.
 */
package com.atm.photoapps.model;

/**
 * A staff row as stored on the device.
 */
public class Connection {
    private String staffCode;
    private String staffName;
    private String password;

    public String getStaffCode() {
        return staffCode;
    }

    public void setStaffCode(String staffCode) {
        this.staffCode = staffCode;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
