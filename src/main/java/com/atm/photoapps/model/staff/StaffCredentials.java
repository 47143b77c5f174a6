/*
 * Gson fills the three fields by reflection from the JSON keys staff_code, staff_name and
 * password. There are no setters, so the values are read-only after parsing.
 */
package com.atm.photoapps.model.staff;

import com.google.gson.annotations.SerializedName;

/**
 * One staff entry of the server's staff list; the password is an MD5 hex digest.
 */
public class StaffCredentials {

    @SerializedName("staff_code")
    private String staffCode;

    @SerializedName("staff_name")
    private String staffName;

    @SerializedName("password")
    private String password;

    public String getStaffCode() {
        return staffCode;
    }

    public String getStaffName() {
        return staffName;
    }

    public String getPassword() {
        return password;
    }
}
