/*
 * Gson maps the staff sync answer onto this wrapper and its nested StaffList. getStaffResponse, or
 * getStaffs, is null when the answer lacks that key, so callers must check both.
 */
package com.atm.photoapps.model.staff;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The staff sync answer: {"staff_response":{"staffs":[...]}}.
 */
public class StaffResponse {

    @SerializedName("staff_response")
    private StaffList staffResponse;

    public StaffList getStaffResponse() {
        return staffResponse;
    }

    public static class StaffList {

        @SerializedName("staffs")
        private ArrayList<StaffCredentials> staffs;

        public ArrayList<StaffCredentials> getStaffs() {
            return staffs;
        }
    }
}
