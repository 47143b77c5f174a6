/*
 * Talks to the app server for one staff. downloadFileList fetches the file list and rewrites the
 * stored files, services, properties and inspection names. uploadPendingPhotos sends each waiting
 * photo and marks whole files synced. Both take a Runnable that runs on the main thread once the
 * work ends, whether it succeeded or not. Every request carries a sign field and the staff code,
 * both passed through encryptAes, and an answer counts as success only when its return code parses
 * to 0.
 */
package com.atm.photoapps.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.model.FileMainRecord;
import com.atm.photoapps.model.Folder;
import com.atm.photoapps.network.ApiClient;
import com.atm.photoapps.response.UploadFileResponse;
import com.atm.photoapps.utils.Logger;
import com.atm.photoapps.utils.UiUtils;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Brings the staff's file list from the app server and sends the photos taken since back to it.
 */
public class FileListSyncer {
    private static final String TAG = "FileListSyncer";
    /**
     * Encrypted by signedParams into the sign field of every request.
     */
    private static final String SIGN = "YOUR_SYNC_SIGN_CODE";
    /**
     * Media types for the text fields and for the photo part of an upload.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain");
    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    /**
     * Local store that both sync paths read and rewrite. It is built on the application context,
     * so the syncer holds no activity.
     */
    private PhotoDatabase database;

    public FileListSyncer(Context context) {
        database = new PhotoDatabase(context.getApplicationContext());
    }

    // Reads {"return":{"return_code":"0",...}}; a body that is not such an answer gives -1
    public int parseReturnCode(String body) {
        // Any runtime failure gives -1: a null or malformed body, a missing return object or a
        // non-numeric code. For example, a code of " 0" trims and parses to 0, while "ok" gives
        // -1. Callers therefore only compare with 0.
        try {
            UploadFileResponse response = new Gson().fromJson(body, UploadFileResponse.class);
            return Integer.parseInt(response.getResult().getReturnCode().trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Both values are encrypted. The staff code is lowercased and trimmed first, so " AB1" and
     * "ab1" send the same field.
     */
    private HashMap<String, String> signedParams(String staffCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sign", UiUtils.encryptAes(SIGN));
        params.put("staff_code", UiUtils.encryptAes(staffCode.toLowerCase().trim()));
        return params;
    }

    /**
     * Enqueues the request. The callback runs on the main thread through ApiClient's executor, so
     * storeFileList writes the database there.
     */
    public void downloadFileList(final String staffCode, final Runnable onDone) {
        ApiClient.getApiService().downloadFileList(signedParams(staffCode)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // body() is null on a non-2xx answer; parseReturnCode then gives -1 and
                    // nothing is stored. The body is read into a string once, because a
                    // ResponseBody can only be consumed once.
                    String body = response.body() == null ? null : response.body().string();
                    if (parseReturnCode(body) == 0) {
                        // Only a code 0 answer replaces stored data. The same string is parsed
                        // again as JSON to reach the files array.
                        storeFileList(staffCode, new JSONObject(body).getJSONArray("files"));
                    }
                } catch (IOException | JSONException e) {
                    Logger.logInfo(TAG, "file list not read: " + e);
                }
                // Runs after stored and skipped answers alike, so the caller can end its waiting
                // state either way.
                onDone.run();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure leaves the stored list as it was.
                Logger.logInfo(TAG, "file list download failed: " + t);
                onDone.run();
            }
        });
    }

    // Replaces the staff's files, services and properties and the inspection names
    private void storeFileList(String staffCode, JSONArray files) throws JSONException {
        // A file whose photos still wait for upload stays pending
        ArrayList<String> pendingFileNos = new ArrayList<>();
        // The pending file numbers must be read before the deletes below, which remove the rows
        // holding their sync status.
        for (FileMainRecord record : database.getFileMainsByStaff(staffCode)) {
            if (record.getSyncStatus() == 0) {
                pendingFileNos.add(record.getFileNo());
            }
        }
        // The staff's rows are cleared, then rebuilt from the answer. clearInspections takes no
        // staff code.
        database.deleteFileMainByStaff(staffCode);
        database.deleteServicesByStaff(staffCode);
        database.deletePropertiesByStaff(staffCode);
        database.clearInspections();
        // Every file of one download gets the same timestamp, formatted as day/short English
        // month/year hour:minute.
        String downloadTime = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.ENGLISH).format(new Date());
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String fileNo = file.getString("file_no");
            // cleanup_date is optional and becomes empty text when absent. A file number that was
            // pending keeps status 0 and every other gets 1, so a refresh keeps unsent photos
            // pending. For example, pending ["F1"] with files F1 and F2 gives F1 → 0 and F2 → 1.
            database.insertFileMain(fileNo, staffCode, file.getString("file_name"), downloadTime,
                    file.optString("cleanup_date"), pendingFileNos.contains(fileNo) ? 0 : 1);
            // services, properties, inspections and their string fields are required. A missing
            // key throws JSONException, which downloadFileList logs; by then the deletes are done
            // and only the earlier files are inserted.
            JSONArray services = file.getJSONArray("services");
            for (int j = 0; j < services.length(); j++) {
                JSONObject service = services.getJSONObject(j);
                String serviceName = service.getString("service_name");
                database.insertService(serviceName, fileNo, staffCode);
                JSONArray properties = service.getJSONArray("properties");
                for (int k = 0; k < properties.length(); k++) {
                    JSONObject property = properties.getJSONObject(k);
                    database.insertProperty(staffCode, fileNo, serviceName, property.getString("property_code"),
                            property.getString("property_name"), property.getString("address"));
                }
                JSONArray inspections = service.getJSONArray("inspections");
                for (int k = 0; k < inspections.length(); k++) {
                    // A service that several files share keeps each name once
                    if (!database.getInspectionNames(serviceName).contains(inspections.getString(k))) {
                        database.insertInspection(serviceName, inspections.getString(k));
                    }
                }
            }
        }
        // The rows were numbered anew: each photo follows its own file
        database.relinkFilesToFileMain(staffCode);
    }

    /**
     * Collects pending photos on the calling thread, sends them one at a time with blocking calls
     * on a new thread, then marks files synced back on the main thread.
     */
    public void uploadPendingPhotos(final String staffCode, final Runnable onDone) {
        // Pending photos grouped by the file (FileMain row) they belong to
        final LinkedHashMap<Integer, ArrayList<Folder>> pending = new LinkedHashMap<>();
        for (int mainFileNo : database.getUnsyncedFileMainIds(staffCode)) {
            ArrayList<Folder> photos = new ArrayList<>();
            for (FileMainRecord file : database.getFileNosToSync(mainFileNo)) {
                for (Folder property : database.getPropertyCodesByFile(file.getFileNo())) {
                    for (Folder photo : database.getPendingFilesByProperty(property.getPropertyCode())) {
                        // Photos are fetched by property code across files, so this keeps only
                        // those with the current file number. The property code is set on each
                        // kept photo for its upload fields.
                        if (file.getFileNo().equals(photo.getFileNo())) {
                            photo.setPropertyCode(property.getPropertyCode());
                            photos.add(photo);
                        }
                    }
                }
            }
            // A file with no matching photos gets an empty list, which counts as fully sent below
            // and is marked synced.
            pending.put(mainFileNo, photos);
        }
        // Network calls cannot run on the main thread. The pending map is complete before start
        // and is only read afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Integer> sent = new ArrayList<>();
                for (Map.Entry<Integer, ArrayList<Folder>> entry : pending.entrySet()) {
                    boolean allSent = true;
                    for (Folder photo : entry.getValue()) {
                        // The first failed photo stops that file's uploads. The file stays
                        // unmarked, so all its photos are still pending at the next sync.
                        if (!sendPhoto(staffCode, photo)) {
                            allSent = false;
                            break;
                        }
                    }
                    if (allSent) {
                        sent.add(entry.getKey());
                    }
                }
                // Database marks run back on the main thread after every file has been tried, and
                // onDone follows them.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (int mainFileNo : sent) {
                            // Marks the photos, then the file row, of each fully sent file. A file
                            // with any failure keeps both unmarked.
                            database.markFilesSynced(mainFileNo);
                            database.markFileMainSynced(mainFileNo);
                        }
                        onDone.run();
                    }
                });
            }
        }).start();
    }

    // Sends one photo with its fields; true when the server answers code 0
    private boolean sendPhoto(String staffCode, Folder photo) {
        // Starts from the signed fields, so each photo carries the same sign and staff code as the
        // list request.
        Map<String, RequestBody> fields = new HashMap<>();
        HashMap<String, String> values = signedParams(staffCode);
        values.put("file_no", photo.getFileNo());
        values.put("photo_id", photo.getPhotoId());
        values.put("property_code", photo.getPropertyCode());
        values.put("property_name", photo.getPropertyName());
        values.put("service_name", photo.getServiceName());
        values.put("inspection_name", photo.getDescription());
        values.put("area", photo.getAreaName());
        values.put("main_section", photo.getSectionName());
        values.put("sub_section", photo.getSubSectionName());
        values.put("status", photo.getResult());
        values.put("remark", photo.getRemark());
        values.put("sync_time", photo.getSyncTime());
        // Each value becomes a text/plain part. A null value is sent as empty text rather than
        // left out.
        for (Map.Entry<String, String> value : values.entrySet()) {
            fields.put(value.getKey(), RequestBody.create(TEXT, value.getValue() == null ? "" : value.getValue()));
        }
        // The part is named photo and carries the file's own name; for example, /sdcard/x/p1.jpg
        // is sent as p1.jpg.
        File file = new File(photo.getFilePath());
        MultipartBody.Part part = MultipartBody.Part.createFormData("photo", file.getName(), RequestBody.create(JPEG, file));
        try {
            // execute blocks, which is why sendPhoto is only called from the worker thread.
            // getApiService is synchronized, so these calls can share it.
            Response<ResponseBody> response = ApiClient.getApiService().uploadPhoto(fields, part).execute();
            // A missing body or any code other than 0 counts as a failure, as does an IOException
            // from the call or from reading the body.
            return response.body() != null && parseReturnCode(response.body().string()) == 0;
        } catch (IOException e) {
            Logger.logInfo(TAG, "photo upload failed: " + e);
            return false;
        }
    }
}
