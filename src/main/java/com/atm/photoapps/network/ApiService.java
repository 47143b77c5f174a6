/*
 * Declares the app server's endpoints for Retrofit: staff check and staff sync, each with a plain
 * and a production path, plus the file list download and the multipart photo upload. The path
 * constants feed the annotations, so each path is changed in one place.
 */
package com.atm.photoapps.network;

import com.atm.photoapps.model.staff.StaffResponse;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The app server's calls. The paths are the one list of them; the server replacement uses them too.
 */
public interface ApiService {
    String PATH_CHECK_STAFF = "staff/check";
    String PATH_CHECK_STAFF_PRODUCTION = "production/staff/check";
    String PATH_SYNC_STAFF = "staff/sync";
    String PATH_SYNC_STAFF_PRODUCTION = "production/staff/sync";
    String PATH_FILE_LIST = "production/files/list";
    String PATH_UPLOAD_PHOTO = "production/photos/upload";

    /**
     * Form-encoded: each map entry becomes one form field. Check answers come back as raw bodies,
     * for the caller to parse.
     */
    @FormUrlEncoded
    @POST(PATH_CHECK_STAFF)
    Call<ResponseBody> checkStaff(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST(PATH_CHECK_STAFF_PRODUCTION)
    Call<ResponseBody> checkStaffProduction(@FieldMap HashMap<String, String> params);

    /**
     * Sync answers are converted by Gson into StaffResponse instead of a raw body.
     */
    @FormUrlEncoded
    @POST(PATH_SYNC_STAFF)
    Call<StaffResponse> syncStaff(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST(PATH_SYNC_STAFF_PRODUCTION)
    Call<StaffResponse> syncStaffProduction(@FieldMap HashMap<String, String> params);

    // {"return":{...},"files":[{"file_no","file_name","cleanup_date","services":[{"service_name","inspections":[...],"properties":[...]}]}]}
    @FormUrlEncoded
    @POST(PATH_FILE_LIST)
    Call<ResponseBody> downloadFileList(@FieldMap HashMap<String, String> params);

    /**
     * Multipart: every map entry becomes a part named by its key, and the photo part carries the
     * file itself.
     */
    @Multipart
    @POST(PATH_UPLOAD_PHOTO)
    Call<ResponseBody> uploadPhoto(@PartMap Map<String, RequestBody> fields, @Part MultipartBody.Part photo);
}
