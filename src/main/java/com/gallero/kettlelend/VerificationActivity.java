/*
 * Verifies a phone number with the Sinch Verification SDK, by SMS or by flash call, and hands the
 * number back to the caller once it succeeds. The number and the method come from the intent.
 * Missing permissions are requested first, and createVerification starts the check either straight
 * away or once the permission dialog returns. MyVerificationListener callbacks then drive the UI.
 * A service error on initiation switches method once and restarts. A failed automatic code capture
 * reveals a manual entry field, and onSubmitClicked sends the typed code. On success the activity
 * returns RESULT_OK with a "phone" extra.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sinch.verification.CodeInterceptionException;
import com.sinch.verification.Config;
import com.sinch.verification.InitiationResult;
import com.sinch.verification.InvalidInputException;
import com.sinch.verification.ServiceErrorException;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;

import java.util.ArrayList;
import java.util.List;

public class VerificationActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "VerificationActivity";


    /**
     * Passed to the Sinch config builder every time createVerification runs.
     */
    private final String APPLICATION_KEY = "YOUR_SINCH_APPLICATION_KEY";

    /**
     * All four permissions are checked together, and any that are missing are requested in a
     * single dialog.
     */
    private static final String[] SMS_PERMISSIONS = {

            Manifest.permission.INTERNET,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_NETWORK_STATE

    };

    /**
     * True for SMS and false for flash call; it is set from the "method" extra and flipped at most
     * once, by the service-error fallback.
     */
    private boolean mIsSmsVerification;
    /**
     * Allows only one switch of method; it is cleared on the first switch, so a second service
     * error only shows the failure message.
     */
    private boolean mShouldFallback = true;
    /**
     * The number that is verified, shown in the toolbar title and on screen, and returned in the
     * "phone" extra.
     */
    private String mPhoneNumber = "";
    /**
     * Null until createVerification runs; until then onSubmitClicked ignores taps.
     */
    private Verification mVerification;

    CommonFunction cf;
    Toolbar toolbar;
    /**
     * The title uses mPhoneNumber, so this must run after onCreate has read the intent; for
     * example, "+15550100" gives "Verify +15550100".
     */
    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Verify " + mPhoneNumber);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // setStatusBarColor only exists from API 21, so older devices keep the default status bar.
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.DarkPrimaryColor));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verificationactivity);

        Intent intent = getIntent();
        if (intent != null) {
            mPhoneNumber = intent.getStringExtra("phonenumber");
            // The match ignores case, so "SMS" or "sms" selects SMS and any other value, such as
            // "call", selects flash call.
            mIsSmsVerification = intent.getStringExtra("method").equalsIgnoreCase("sms");
            ((TextView) findViewById(R.id.numberText)).setText(mPhoneNumber);
            // This can start verification at once if every permission is already granted, before
            // cf and the toolbar are set up below.
            requestPermissions();
        } else {
            Log.e(TAG, "The provided intent is null.");
        }

        cf = new CommonFunction(VerificationActivity.this);

        /** Loading navigation bar */
        initToolBar();
    }

    /**
     * Either starts verification directly or asks for the missing permissions and lets
     * onRequestPermissionsResult start it.
     */
    private void requestPermissions() {

        List<String> unsatisfiedPermissions = getMissingPermissions(SMS_PERMISSIONS);
        if (unsatisfiedPermissions.isEmpty()) {
            createVerification();
        } else {

            // The toast appears before the system dialog whenever at least one missing permission
            // has its rationale flag set.
            if (needPermissionsRationale(unsatisfiedPermissions)) {
                Toast.makeText(this, "This application needs permissions to read your "
                        + "SMS" + " to automatically verify your phone.", Toast.LENGTH_LONG).show();
            }

            // Request code 0; the answer comes back through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, unsatisfiedPermissions.toArray(new String[unsatisfiedPermissions.size()]), 0);

        }
    }

    /**
     * Each call builds a new verification and replaces mVerification, so after a fallback the
     * codes typed later go to the new method's verification.
     */
    private void createVerification() {

        Config config = SinchVerification.config().applicationKey(APPLICATION_KEY).context(getApplicationContext()).build();
        TextView progressTextView = (TextView) findViewById(R.id.textView);

        VerificationListener listener = new MyVerificationListener();

        // The status text is set before initiate so the user sees which method is being attempted.
        if (mIsSmsVerification) {
            progressTextView.setText(R.string.sending_sms);
            mVerification = SinchVerification.createSmsVerification(config, mPhoneNumber, listener);
            mVerification.initiate();
        } else {
            progressTextView.setText(R.string.flashcalling);
            mVerification = SinchVerification.createFlashCallVerification(config, mPhoneNumber, listener);
            mVerification.initiate();
        }

        showProgress();
    }

    /**
     * Returns true at the first permission whose rationale flag is set, and false if none has it
     * or the list is empty.
     */
    private boolean needPermissionsRationale(List<String> unsatisfiedPermissions) {

        for (String permission : unsatisfiedPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                //shouldShowRequestPermissionRationale will return false when permission has been denied and user
                //selected 'never ask again', and true when no dialog has been shown yet or when user has clicked deny
                //but not 'never ask again'
                return true;
            }
        }
        return false;
    }

    /**
     * Starts verification whatever the request code or the grant results, so the flow always
     * continues once the dialog closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        createVerification();
    }

    /**
     * Keeps the order of the input array and returns an empty list when everything is granted.
     */
    private List<String> getMissingPermissions(String[] permissions) {

        List<String> missingPermissions = new ArrayList<>();

        for (String permission : permissions) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {

                missingPermissions.add(permission);
            }

        }

        return missingPermissions;
    }

    /**
     * Does nothing for an empty code or before a verification exists; otherwise it sends the code
     * and hides the input until a failure shows it again.
     */
    public void onSubmitClicked(View view) {

        String code = ((EditText) findViewById(R.id.inputCode)).getText().toString();

        if (!code.isEmpty() && mVerification != null) {

            mVerification.verify(code);
            showProgress();
            ((TextView) findViewById(R.id.textView)).setText("Verification in progress");

            enableInputField(false);
        }
    }

    /**
     * Showing the field also resets its prompt and focuses the code box; hiding it uses GONE, so
     * the container takes no space.
     */
    private void enableInputField(boolean enable) {

        View view = findViewById(R.id.inputContainer);

        if (enable) {
            ((TextView) findViewById(R.id.enterToken)).setText(R.string.sms_enter_code);
            view.setVisibility(View.VISIBLE);

            EditText editText = (EditText) findViewById(R.id.inputCode);
            editText.requestFocus();

        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the progress views, then replaces the status line with the given string resource.
     */
    private void hideProgressAndShowMessage(int messageResource) {

        hideProgress();
        ((TextView) findViewById(R.id.textView)).setText(messageResource);
    }

    /**
     * This hides both progressIndicator and progressText, but showProgress only brings back the
     * bar, so progressText stays hidden after the first call.
     */
    private void hideProgress() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressIndicator);
        progressBar.setVisibility(View.INVISIBLE);
        TextView hourGlass = (TextView) findViewById(R.id.progressText);
        hourGlass.setVisibility(View.INVISIBLE);
    }

    private void showProgress() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressIndicator);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showCompleted() {
        ImageView imageView = (ImageView) findViewById(R.id.checkmarkImage);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Sinch callbacks; they update the views directly, and onVerified also sets the result and
     * finishes.
     */
    class MyVerificationListener implements VerificationListener {
        @Override
        public void onInitiated(InitiationResult initiationResult) {

            Log.d(TAG, "Initialized!");
            showProgress();
        }

        @Override
        public void onInitiationFailed(Exception e) {

            Log.e(TAG, "Verification initialization failed: " + e.getMessage());
            // The failure message is shown before the fallback check, so it stays visible while
            // any fallback attempt begins.
            hideProgressAndShowMessage(R.string.failed);

            // Invalid input gets no retry with the other method, because it would fail there as
            // well.
            if (e instanceof InvalidInputException) {

                // Invalid input: no fallback.

            } else if (e instanceof ServiceErrorException) {
                // Example: starting with SMS, a service error sets mIsSmsVerification to false and
                // mShouldFallback to false, then restarts as a flash call; a second service error
                // stops at the failure message.
                if (mShouldFallback) {
                    mIsSmsVerification = !mIsSmsVerification;

                    if (mIsSmsVerification) {
                        Log.i(TAG, "Falling back to sms verification.");
                    } else {
                        Log.i(TAG, "Falling back to flashcall verification.");
                    }

                    mShouldFallback = false;
                    // The retry goes back through requestPermissions, so permissions are checked
                    // again before the new method starts.
                    requestPermissions();
                }

            }
        }

        @Override
        public void onVerified() {
            Log.d(TAG, "Verified!");
            hideProgressAndShowMessage(R.string.verified);
            showCompleted();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("phone",mPhoneNumber);
            // The result is set before finish so the calling activity receives RESULT_OK together
            // with the verified number.
            setResult(RESULT_OK,returnIntent);
            finish();

        }

        @Override
        public void onVerificationFailed(Exception e) {

            Log.e(TAG, "Verification failed: " + e.getMessage());

            // Failing to read the code automatically is not final: only the progress is hidden,
            // and the status text is left as it was.
            if (e instanceof CodeInterceptionException) {

                // Failed to intercept verification code automatically. Require the user to input the code manually.
                hideProgress();

            } else {
                hideProgressAndShowMessage(R.string.failed);
            }
            // Every failure reaches this line and brings up the manual code field, so the user can
            // enter a code by hand.
            enableInputField(true);
        }
    }
}
