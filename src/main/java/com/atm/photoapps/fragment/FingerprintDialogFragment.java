/*
 * Shows a dialog that either runs a fingerprint scan or checks a typed password against the one in
 * PreferenceStore, then dismisses itself and reports the outcome to the hosting MainActivity
 * through onFingerprintResult. The caller must call setAuthMode and, for fingerprint mode,
 * setCryptoObject before the dialog is shown, because onCreateView lays out the view by mode and
 * onResume starts the scan. The cancellationSignal field is shared by onResume, the scan callback
 * and onPause: it is created when a scan starts and cleared on success or pause.
 */
package com.atm.photoapps.fragment;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.atm.photoapps.MainActivity;
import com.atm.photoapps.R;
import com.atm.photoapps.utils.PreferenceStore;

/**
 * Asks for the fingerprint (or, in the password modes, the saved password) before MainActivity
 * signs in with the saved credentials.
 */
public class FingerprintDialogFragment extends DialogFragment {

    public enum AuthMode {
        FINGERPRINT, PASSWORD, NEW_FINGERPRINT_ENROLLED
    }

    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Defaults to a fingerprint scan when setAuthMode is never called.
     */
    private AuthMode authMode = AuthMode.FINGERPRINT;
    private CancellationSignal cancellationSignal;
    private TextView statusText;
    private EditText passwordField;

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setAuthMode(AuthMode authMode) {
        this.authMode = authMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint, container, false);
        TextView description = (TextView) view.findViewById(R.id.fingerprint_description);
        statusText = (TextView) view.findViewById(R.id.fingerprint_status);
        passwordField = (EditText) view.findViewById(R.id.fingerprint_password);
        view.findViewById(R.id.fingerprint_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (authMode == AuthMode.FINGERPRINT) {
            description.setText(R.string.fingerprint_description);
        } else {
            // Both password modes show the same field and OK button and differ only in this
            // description text.
            description.setText(authMode == AuthMode.PASSWORD
                    ? R.string.fingerprint_password_description : R.string.fingerprint_new_enrolled);
            passwordField.setVisibility(View.VISIBLE);
            Button okButton = (Button) view.findViewById(R.id.fingerprint_ok);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPassword();
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh scan starts on every resume, since onPause cancels the previous one.
        if (authMode == AuthMode.FINGERPRINT) {
            FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
            cancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // Cleared first so the onPause that follows dismissal does not cancel a scan
                    // that has already finished.
                    cancellationSignal = null;
                    // The activity is fetched before dismiss(), while the fragment is still
                    // attached.
                    MainActivity activity = (MainActivity) getActivity();
                    dismiss();
                    activity.onFingerprintResult(true, cryptoObject);
                }

                @Override
                public void onAuthenticationFailed() {
                    statusText.setText(R.string.fingerprint_not_recognized);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Cancelling in onPause also arrives here as an error, but onPause nulls the
                    // signal first, so only errors from a scan that is still running are shown.
                    if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                        statusText.setText(errString);
                    }
                }
            }, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void checkPassword() {
        String password = passwordField.getText().toString().trim();
        // The input is trimmed, so "  abc " matches a stored "abc". Blank input is rejected
        // whatever the stored value is.
        if (!TextUtils.isEmpty(password) && password.equals(new PreferenceStore(getActivity()).getPassword())) {
            MainActivity activity = (MainActivity) getActivity();
            dismiss();
            // Passing false and no CryptoObject tells the activity that the password path
            // succeeded, not the fingerprint path.
            activity.onFingerprintResult(false, null);
        } else {
            statusText.setText(R.string.fingerprint_wrong_password);
        }
    }
}
