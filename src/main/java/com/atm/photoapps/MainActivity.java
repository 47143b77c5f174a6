/*
 * Login screen that checks a staff code and password against the local staff table and then opens
 * the file listing. onCreate builds the database and preference helpers; if the staff table
 * already has rows and the session is marked logged in, it goes straight to the listing. Otherwise
 * it shows the form, and initViews starts a background download that replaces the staff table.
 * With "remember me", the saved login name and password are reused, either through the sign-in
 * button or after a fingerprint dialog whose cipher is backed by an AndroidKeyStore key. A
 * staff-code lookup dialog checks a code against the server without logging in.
 */
package com.atm.photoapps;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atm.photoapps.component.FingerprintSettingsDialog;
import com.atm.photoapps.data.PhotoDatabase;
import com.atm.photoapps.fragment.FingerprintDialogFragment;
import com.atm.photoapps.model.staff.StaffCredentials;
import com.atm.photoapps.model.staff.StaffResponse;
import com.atm.photoapps.network.ApiClient;
import com.atm.photoapps.sync.FileListSyncer;
import com.atm.photoapps.utils.Logger;
import com.atm.photoapps.utils.PreferenceStore;
import com.atm.photoapps.utils.UiUtils;
import com.lanviza.LanviZa;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends Activity implements View.OnClickListener {
    private final String logTag = "MainActivity";
    private Dialog progressDialog;
    private TextView userNameLabel;
    private PreferenceStore session;
    private PhotoDatabase inspectionStore;
    /**
     * Used here only to read the return code from the staff-lookup response body.
     */
    private FileListSyncer staffRepository;
    private AppCompatCheckBox rememberCheckBox;
    private AppCompatEditText passwordField, staffCodeField;
    /**
     * Filled on successful login with the unsynced file ids for the staff code; nothing else in
     * this class reads it.
     */
    private ArrayList<Integer> fileIds;
    private LinearLayout savedLoginLayout, bannerLayout;

    /**
     * Holds the settings prompt while it is showing, so that a second request does not open a
     * duplicate.
     */
    private FingerprintSettingsDialog fingerprintDialog;
    private SharedPreferences preferences;

    /**
     * Depends on session and inspectionStore, so onCreate must create them before calling this. It
     * wires the buttons, clears stored inspections, starts the staff sync, and then picks either
     * the saved-user layout or the full form.
     */
    private void initViews() {
        AppCompatTextView version = (AppCompatTextView) findViewById(R.id.version_label);
        version.setText("2.0.0");
        userNameLabel = (TextView) findViewById(R.id.user_name_label);

        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        findViewById(R.id.btn_check_fingerprint).setOnClickListener(this);
        findViewById(R.id.btn_login_different_user).setOnClickListener(this);
        findViewById(R.id.btn_no_credential).setOnClickListener(this);
        findViewById(R.id.dismiss_banner).setOnClickListener(this);

        bannerLayout = (LinearLayout) findViewById(R.id.banner_container);
        savedLoginLayout = (LinearLayout) findViewById(R.id.saved_userinfo_layout);
        passwordField = (AppCompatEditText) findViewById(R.id.et_password);
        staffCodeField = (AppCompatEditText) findViewById(R.id.et_staff_code);
        rememberCheckBox = (AppCompatCheckBox) findViewById(R.id.cb_remember_me);
        rememberCheckBox.setChecked(session.isRememberMe());

        // Inspections are cleared every time the login form is built; the staff sync below runs
        // asynchronously and may finish after the user has already typed.
        inspectionStore.clearInspections();
        syncInspections();

        // The saved-user layout is shown only when both a login name and a password are stored. If
        // remember-me is on but either one is empty, the views keep their layout defaults.
        if (session.isRememberMe()) {
            if (!TextUtils.isEmpty(session.getLoginName()) && !TextUtils.isEmpty(session.getPassword())) {
                staffCodeField.setVisibility(View.GONE);
                savedLoginLayout.setVisibility(View.VISIBLE);
                userNameLabel.setText(session.getLoginName());
                findViewById(R.id.btn_login_different_user).setVisibility(View.VISIBLE);
                // FingerprintManager exists from API 23. Below that the fingerprint button keeps
                // its layout state, and onClick also ignores it there.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                    if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                        findViewById(R.id.btn_check_fingerprint).setEnabled(true);
                        findViewById(R.id.btn_check_fingerprint).setOnClickListener(this);
                    } else {
                        findViewById(R.id.btn_check_fingerprint).setEnabled(false);
                    }
                }
            }
        } else {
            Logger.logInfo(logTag, "is not remember");
            staffCodeField.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_login_different_user).setVisibility(View.GONE);
            findViewById(R.id.btn_check_fingerprint).setEnabled(false);
            savedLoginLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server whether a staff code exists, with no local login. The code is lower-cased
     * and trimmed, then encrypted the same way as the sign value. The loading dialog is dismissed
     * first in both callbacks, so it never stays up after a reply or a failure.
     */
    private void lookupStaff(String username) {
        if (UiUtils.isNetworkAvailable(this)) {
            String loadingMessage = getResources().getString(R.string.loading);
            UiUtils.showLoading(this, loadingMessage, false, null);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sign", UiUtils.encryptAes("YOUR_SYNC_SIGN_CODE"));
            params.put("staff_code", UiUtils.encryptAes(username.toLowerCase().trim()));

            Call<ResponseBody> call;
            if (TextUtils.equals("atoms-production", "atoms-production")) {
                call = ApiClient.getApiService().checkStaffProduction(params);
            } else {
                call = ApiClient.getApiService().checkStaff(params);
            }

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    UiUtils.dismissLoading();
                    String body;
                    try {
                        // A non-2xx status or an empty body is turned into an IOException, so it
                        // reaches the same "invalid user" toast as a body that cannot be read.
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IOException("HTTP " + response.code());
                        }
                        body = response.body().string();
                        int code = staffRepository.parseReturnCode(body);
                        Toast info = null;
                        // A parsed return code of 0 means the staff member was found; any other
                        // code, including an unexpected one, is reported as an invalid user.
                        if (code == 0) {
                            info = Toast.makeText(MainActivity.this, getResources().getString(R.string.fetch_user_successful), Toast.LENGTH_SHORT);
                        } else {
                            info = Toast.makeText(MainActivity.this, getResources().getString(R.string.invalid_user), Toast.LENGTH_SHORT);
                        }
                        info.show();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.invalid_user), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    UiUtils.dismissLoading();
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.invalid_user), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            UiUtils.showToastIn(getResources().getString(R.string.network_not_connected), this);
        }
    }

    /**
     * Tries both hash forms against the local staff table. On a match it saves the trimmed code as
     * both staff code and login name, saves the trimmed password and the remember-me choice, marks
     * the session as logged in, opens the listing with isFromLogin set to true, and finishes so
     * Back does not return here. A mismatch only shows a toast.
     */
    private void attemptLogin(String code, String password) {
        // The stored hash may be of the plain password or of the password with the "ATOMS" suffix
        if (inspectionStore.checkLogin(code.trim(), md5Hex(password.trim())) || inspectionStore.checkLogin(code.trim(), md5Hex(password.trim() + "ATOMS"))) {
            session.setStaffCode(code.trim());
            session.setLoginName(code.trim());
            session.setPassword(password.trim());
            session.setRememberMe(rememberCheckBox.isChecked());
            session.setLoggedIn(true);

            fileIds = new ArrayList<>();
            fileIds = inspectionStore.getUnsyncedFileMainIds(session.getStaffCode());
            Intent intent = new Intent(this, InitialFileListingActivity.class);
            intent.putExtra("isFromLogin", true);
            startActivity(intent);
            finish();
        } else {
            Toast .makeText(this, getResources().getString(R.string.invalid_credential),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encrypts a fixed message with the cipher that was unlocked by authentication; success then
     * leads to a login with the session's stored credentials. A padding or block-size error shows
     * a toast, and no login happens.
     */
    private void encryptTestMessage(Cipher cipher) {
        try {
            byte[] encryptedUserInfo = cipher.doFinal("Very secret message".getBytes());
            loginWithSavedCredentials(encryptedUserInfo);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(this, "Failed to encrypt the data with the generated key. "
                    + "Retry the purchase", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The login uses only the session's stored name and password, whatever is passed in.
     */
    private void loginWithSavedCredentials(byte[] encryptedInfo) {
        // Logs in with the stored credentials after the authentication dialog finished
        attemptLogin(session.getLoginName(), session.getPassword());
    }

    /**
     * Returns the lowercase hex of the MD5 of the string's bytes in the platform default charset,
     * always 32 characters. For example, a digest byte of 0x0A becomes "a" and is padded to "0a",
     * and a byte of -1 is masked to 255 and becomes "ff".
     */
    private String md5Hex(String message) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] messageDigest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        }
        // Reached only if MD5 is unavailable. The empty string is then compared as the password
        // hash.
        return "";
    }

    /**
     * Downloads the full staff list and replaces the local staff table with it. The old rows are
     * deleted only once a body has arrived, so a failed call or an empty body leaves the previous
     * table in place for offline login.
     */
    private void syncInspections() {
        if (UiUtils.isNetworkAvailable(this)) {
            String loadingMessage = getResources().getString(R.string.loading);
            UiUtils.showLoading(MainActivity.this, loadingMessage, false, null);
            HashMap<String, String> params = new HashMap<>();
            params.put("sign", UiUtils.encryptAes("YOUR_SYNC_SIGN_CODE"));

            Call<StaffResponse> call;
            if (TextUtils.equals("atoms-production", "atoms-production")) {
                call = ApiClient.getApiService().syncStaffProduction(params);
            } else {
                call = ApiClient.getApiService().syncStaff(params);
            }
            call.enqueue(new Callback<StaffResponse>() {
                @Override
                public void onResponse(Call<StaffResponse> call, Response<StaffResponse> response) {
                    UiUtils.dismissLoading();
                    StaffResponse staffWrapper = response.body();
                    if (staffWrapper != null) {
                        inspectionStore.deleteAllStaff();
                        for (StaffCredentials staff : staffWrapper.getStaffResponse().getStaffs()) {
                            inspectionStore.insertStaff(staff);
                        }
                    }
                }

                @Override
                public void onFailure(Call<StaffResponse> call, Throwable t) {
                    UiUtils.dismissLoading();
                }
            });
        } else {
            UiUtils.showToastIn(getResources().getString(R.string.network_not_connected), this);
        }
    }

    /**
     * Opens a full-screen dialog where a staff code can be checked through lookupStaff. The dialog
     * stays open after a lookup, so several codes can be tried; it closes only through cancel.
     */
    private void showStaffSearchDialog() {
        final Dialog staffSearchDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        staffSearchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        staffSearchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CFD8DC")));
        staffSearchDialog.setContentView(R.layout.dialog_login);
        staffSearchDialog.setCancelable(true);
        staffSearchDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        staffSearchDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        final EditText userNameField = (EditText) staffSearchDialog.findViewById(R.id.username_field);
        AppCompatTextView loginButton = (AppCompatTextView) staffSearchDialog.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or all-space code only shows a toast and no request is made; otherwise
                // the trimmed code is passed on.
                if (TextUtils.isEmpty(userNameField.getText().toString().trim())) {
                    Toast.makeText(MainActivity.this, getString(R.string.enter_staff_code), Toast.LENGTH_SHORT).show();
                } else {
                    lookupStaff(userNameField.getText().toString().trim());
                }
            }
        });

        staffSearchDialog.show();
    }

    /**
     * Requires API 23 (the only caller checks this). A new AES/CBC/PKCS7 key is generated under
     * keyName on every call, replacing any earlier one, and it can only be used after user
     * authentication. The cipher is initialised with that key and handed to the dialog fragment,
     * which reports back through onFingerprintResult. Any keystore or cipher setup failure other
     * than an invalidated key is rethrown as a RuntimeException.
     */
    private void initFingerprintKey(String keyName) {
        FingerprintManager fingerprintManager;
        KeyGenerator keyGenerator;
        Cipher cipher;
        KeyStore keyStore;

        // Set up the crypto object for later. The object will be authenticated by use
        // of the fingerprint.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        // Note that we are using the default shared preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        fingerprintManager = getSystemService(FingerprintManager.class);

        // With no secure lock screen, or with no enrolled fingerprints, the key cannot be used, so
        // the user is sent to the settings prompt and no key is made.
        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a fingerprint or lock screen.
            showFingerprintSettingsPrompt();
            return;
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            // Show a message that the user hasn't set up a fingerprint or lock screen.
            showFingerprintSettingsPrompt();
            return;
        } else {
            try {
                keyStore.load(null);
                // The key requires fingerprint authentication for every use
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7);
                // From API 24 the key is also invalidated when a new fingerprint is enrolled; on
                // API 23 that flag is not set.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(true);
                }
                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                    | CertificateException | IOException e) {
                throw new RuntimeException(e);
            }

            try {
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                FingerprintDialogFragment f = new FingerprintDialogFragment();
                f.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                // The preference defaults to true, so fingerprint mode is used unless it has been
                // turned off.
                boolean useFingerprintPreference = preferences.getBoolean(getString(R.string.use_fingerprint_to_authenticate_key), true);
                f.setAuthMode(useFingerprintPreference ? FingerprintDialogFragment.AuthMode.FINGERPRINT : FingerprintDialogFragment.AuthMode.PASSWORD);
                f.show(getFragmentManager(), "myFragment");
            } catch (KeyPermanentlyInvalidatedException e) {
                // Reached when cipher.init rejects an invalidated key; the dialog opens in its
                // new-enrollment mode with the same, uninitialised cipher.
                FingerprintDialogFragment f = new FingerprintDialogFragment();
                f.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                f.setAuthMode(FingerprintDialogFragment.AuthMode.NEW_FINGERPRINT_ENROLLED);
                f.show(getFragmentManager(), "myFragment");
            } catch (KeyStoreException | CertificateException | UnrecoverableKeyException
                    | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        }
    }

    /**
     * Does nothing if a prompt is already showing. The positive button closes the prompt and opens
     * system settings; the negative button only closes it.
     */
    private void showFingerprintSettingsPrompt() {
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            return;
        }

        fingerprintDialog = new FingerprintSettingsDialog(this,
                getResources().getString(R.string.security_settings),
                getResources().getString(R.string.fingerprint_settings_message),
                getResources().getString(R.string.lt_settings)
        ) {
            @Override
            public void onPositiveClick() {
                dismissFingerprintPrompt();
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                MainActivity.this.startActivityForResult(intent, 789);
            }

            @Override
            public void onNegativeClick() {
                dismissFingerprintPrompt();
            }
        };
        fingerprintDialog.show();
    }

    /**
     * The field is cleared only when the dialog was showing, so a later
     * showFingerprintSettingsPrompt builds a fresh one.
     */
    private void dismissFingerprintPrompt() {
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
            fingerprintDialog = null;
        }
    }

    /**
     * Called by the fingerprint dialog. On success, the authenticated cipher from the crypto
     * object is used to encrypt the test message.
     */
    public void onFingerprintResult(boolean result, FingerprintManager.CryptoObject cryptoObject) {
        if (result) {
            assert cryptoObject != null;
            Cipher cipher = cryptoObject.getCipher();
            encryptTestMessage(cipher);
        } else {
            loginWithSavedCredentials(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_in:
                String staffCode = staffCodeField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                // When remember-me is on and the code field is hidden, the saved login name is
                // used instead of the hidden field. The password is always taken from the field.
                if (session.isRememberMe() && staffCodeField.getVisibility() == View.GONE) {
                    staffCode = session.getLoginName();
                }

                if (TextUtils.isEmpty(staffCode)) {
                    UiUtils.showToast(getString(R.string.enter_staff_code));
                } else if (TextUtils.isEmpty(password)) {
                    UiUtils.showToast(getString(R.string.enter_password));
                } else {
                    attemptLogin(staffCode, password);
                }
                break;

            case R.id.dismiss_banner:
                bannerLayout.setVisibility(View.GONE);
                break;

            // Shows the code field and hides the saved-user layout. Because sign-in checks the
            // field's visibility, the typed code is used from now on while remember-me stays set.
            case R.id.btn_login_different_user:
                staffCodeField.setVisibility(View.VISIBLE);
                savedLoginLayout.setVisibility(View.GONE);
                Animation slideLeftIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);
                staffCodeField.startAnimation(slideLeftIn);
                findViewById(R.id.btn_login_different_user).setVisibility(View.GONE);
                break;

            case R.id.btn_no_credential:
                showStaffSearchDialog();
                break;

            case R.id.btn_check_fingerprint:
                // On devices below API 23 this tap does nothing.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    initFingerprintKey("default_key");
                }
                break;
        }
    }

    /**
     * The database and session must exist before the logged-in check and before initViews. If the
     * redirect branch runs, no layout is set and the activity finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        staffRepository = new FileListSyncer(this);
        LanviZa.begin(this, getResources().getString(R.string.lanviza_app_token));

        progressDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inspectionStore = new PhotoDatabase(getApplicationContext());
        session = new PreferenceStore(this);

        // Both conditions are needed: a logged-in flag with an empty staff table still shows the
        // login form.
        if (inspectionStore.getAllStaff().size() > 0 && session.isLoggedIn()) {
            Intent intent = new Intent(this, InitialFileListingActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_main);
            initViews();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Repeats the saved-user check from initViews when coming back to this screen. With
        // remember-me set but no stored credentials, or below API 23, it returns and leaves the
        // views as they were. With fingerprint hardware it enables the button; otherwise control
        // falls through to disable it.
        if (session.isRememberMe()) {
            if (!TextUtils.isEmpty(session.getLoginName()) && !TextUtils.isEmpty(session.getPassword())) {
                staffCodeField.setVisibility(View.GONE);
                savedLoginLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.btn_login_different_user).setVisibility(View.VISIBLE);
            } else {
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                    findViewById(R.id.btn_check_fingerprint).setEnabled(true);
                    findViewById(R.id.btn_check_fingerprint).setOnClickListener(this);
                    return;
                }
            } else {
                return;
            }
        } else {
            staffCodeField.setVisibility(View.VISIBLE);
            savedLoginLayout.setVisibility(View.GONE);
            findViewById(R.id.btn_login_different_user).setVisibility(View.GONE);
        }
        // Reached when remember-me is off, or when fingerprint hardware is missing on API 23 or
        // later.
        findViewById(R.id.btn_check_fingerprint).setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
