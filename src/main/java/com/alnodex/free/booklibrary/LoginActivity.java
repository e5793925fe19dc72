/*
 * Shows the sign-in screen, checks the email, password and image-code fields, and sends them
 * through SoapClient on a background AsyncTask. The task parses the XML reply. A reply holding a
 * colon is split into a token and a user id, which are stored through BookLibraryDatabase before
 * the activity finishes. Failures at each stage are reported as toasts posted to the UI thread.
 * The login button stays disabled from the moment a task starts until it reports success or
 * failure. The screen also pre-fills the last user name, loads a validation-code image, hosts a
 * banner ad that follows the activity lifecycle, and opens registration unless the app is
 * debuggable or running on an emulator.
 */
package com.alnodex.free.booklibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alnodex.free.booklibrary.customview.YQImageView;
import com.alnodex.free.booklibrary.net.SoapClient;
import com.alnodex.free.booklibrary.net.XmlResponseParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    /**
     * Request code for RegisterActivity; onActivityResult finishes this screen when that request
     * comes back with RESULT_OK.
     */
    private static final int REQUEST_SIGNUP = 0;
    /**
     * Endpoint handed to the SoapClient that each LoginTask builds.
     */
    private static String SERVICE_URL =  "https://www.booklibrary.example/PublicWeb.asmx";

    /**
     * Created anew in each LoginTask's onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog progressDialog;
    private ImageView refreshImage;
    private TextView signupText;
    private Button loginButton;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText codeInput;
    private YQImageView captchaImage;
    private AdView adView;

    /**
     * Always returns 0, so in the sign-up check only the debuggable and emulator tests can block
     * registration.
     */
    public static int getStatus(Context context) {
        return 0;
    }

    public static boolean isDebuggable(Context context) {
        return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * True when either the manufacturer or the model string looks like an emulator. Any exception
     * thrown while reading or testing the build strings is caught and yields false.
     */
    public static boolean isEmulator() {
        boolean result = false;
        try {
            String strManufacturer = Build.MANUFACTURER.toString();
            String strModel = Build.MODEL.toString();

            boolean isManufacturedBad = isEmulatorManufacturer(strManufacturer);
            boolean isModelBad = isEmulatorModel(strModel);

            result = (isManufacturedBad || isModelBad);
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    public static boolean isEmulatorManufacturer(String value) {
        boolean result = false;
        // Null counts as not an emulator. The test is a substring match for one name or an exact
        // match for unknown.
        if (value != null && (value.contains("Genymotion") || value.equals("unknown"))) {
            result = true;
        }
        return result;
    }

    /**
     * Throws NullPointerException on null, unlike isEmulatorManufacturer; isEmulator catches that
     * exception.
     */
    public static boolean isEmulatorModel(String value) {
        return (value.startsWith("sdk") ||
                "google_sdk".equals(value) ||
                value.contains("Emulator") ||
                value.contains("Android SDK"));
    }

    /**
     * Disables the button before starting the task so a second tap cannot start a parallel login.
     * The button is enabled again by onLoginSucceeded or showLoginFailed.
     */
    public void attemptLogin() {
        Log.d(TAG, "Login");

        if (!validateInputs()) {
            showLoginFailed();
        } else {
            loginButton.setEnabled(false);
            String email = emailInput.getText().toString();
            String password = passwordInput.getText().toString();
            String code = codeInput.getText().toString();
            new LoginTask(email, password, code).execute();
        }
    }

    /**
     * Called from onPostExecute only after the credentials were stored; it closes the login
     * screen.
     */
    public void onLoginSucceeded() {
        loginButton.setEnabled(true);
        finish();
    }

    public void showLoginFailed() {
        Toast.makeText(getBaseContext(), getResources().getString(R.string.loginfailed), Toast.LENGTH_LONG).show();
        loginButton.setEnabled(true);
    }

    /**
     * Checks every field instead of stopping at the first failure, so each invalid field shows its
     * own error at once. The password must be 4 to 10 characters inclusive: 3 or 11 characters
     * fail, while 4 and 10 pass. Errors on valid fields are cleared to remove messages left by
     * earlier attempts.
     */
    public boolean validateInputs() {
        boolean valid = true;

        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        String code = codeInput.getText().toString();

        if (email.isEmpty()) {
            emailInput.setError(getResources().getString(R.string.entervalidemail));
            valid = false;
        } else {
            emailInput.setError(null);
        }

        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            passwordInput.setError(getResources().getString(R.string.entervalidpw));
            valid = false;
        } else {
            passwordInput.setError(null);
        }

        if (code.isEmpty()) {
            codeInput.setError(getResources().getString(R.string.entervalidcode));
            valid = false;
        } else {
            codeInput.setError(null);
        }

        return valid;
    }

    /**
     * Only a successful sign-up closes this screen; a cancelled one or any other request code
     * leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // send the task to the background instead of leaving the login screen
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginButton = (Button) findViewById(R.id.btn_login);
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_password);
        signupText = (TextView) findViewById(R.id.txtSignup);
        codeInput = (EditText) findViewById(R.id.input_code);
        captchaImage = (YQImageView) findViewById(R.id.vcodeImg);
        refreshImage = (ImageView) findViewById(R.id.btnRefresh);

        // The stored last user name pre-fills the email field. Any failure while opening or
        // reading the database is swallowed and leaves the field as laid out.
        try {
            BookLibraryDatabase db = new BookLibraryDatabase(this);
            String lastUserName = db.getLastUserName();
            if ((lastUserName != null && lastUserName.length() > 0) && (emailInput != null)) {
                emailInput.setText(lastUserName);
            }
            db.close();
        } catch (Exception ex) {
        }

        // The ad loads once per creation; onPause, onResume and onDestroy forward the activity
        // lifecycle to it.
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Tapping refresh reloads the validation-code image from the same address as the initial
        // load, so the user can ask for a new code.
        if (refreshImage != null) {
            refreshImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (captchaImage != null) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.getting_new_validation_code), Toast.LENGTH_LONG).show();
                        captchaImage.setImageFromURL("https://www.booklibrary.example/cimage.aspx");
                    }
                }
            });
        }

        if (captchaImage != null) {
            captchaImage.setImageFromURL("https://www.booklibrary.example/cimage.aspx");
        }

        // Login is wired only when the button and the email and password fields were all found.
        if (loginButton != null && emailInput != null && passwordInput != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptLogin();
                }
            });
        }

        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration opens only when getStatus is 0 and the app is neither debuggable
                // nor detected as an emulator. Otherwise the tap does nothing and shows no
                // message.
                if (LoginActivity.getStatus(getBaseContext()) != 0 ||
                        LoginActivity.isDebuggable(getBaseContext()) ||
                        LoginActivity.isEmulator()) {
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivityForResult(intent, REQUEST_SIGNUP);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    /**
     * Holds values read on the UI thread so the background step never touches the views.
     * loginSucceeded is written in doInBackground and read in onPostExecute, which AsyncTask runs
     * after doInBackground returns.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {

        private String username;
        private String password;
        private String code;
        private boolean loginSucceeded;

        public LoginTask(String username, String password, String code) {
            this.username = username;
            this.password = password;
            this.code = code;
            this.loginSucceeded = false;
        }

        /**
         * Runs on the UI thread before the background work. The dialog cannot be cancelled, so the
         * user waits until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.authenticating));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, so every toast below is posted through runOnUiThread.
            SoapClient client = new SoapClient(LoginActivity.this, SERVICE_URL);
            String response = client.sendEnterXRequest(username, password, code);
            Log.e(TAG, "Response from url received: " + (response != null));

            if (response != null) {
                try {
                    XmlResponseParser parser = new XmlResponseParser();
                    // The raw reply is re-encoded as UTF-8 bytes for the parser, which returns the
                    // result text or null when it finds none.
                    response = parser.parseEnterXResult(new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8"))));
                    if (response == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.parse_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // A result such as abc:42 splits at the first colon into the token abc and
                        // the user id 42. A result with no colon is treated as rejected
                        // credentials.
                        int position = response.indexOf(':');
                        if (position != -1) {
                            String authToken = response.substring(0, position);
                            String userId = response.substring(position + 1);
                            BookLibraryDatabase db = new BookLibraryDatabase(
                                    getBaseContext());
                            // The database is closed even if insertWebUser throws. Such an
                            // exception skips the success flag and reaches the catch below, so the
                            // login counts as failed.
                            try {
                                db.insertWebUser(authToken, userId);
                            } finally {
                                db.close();
                            }
                            // Set only after the credentials are stored, so onPostExecute finishes
                            // the screen only when they are saved.
                            loginSucceeded = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.loginsuccessful), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            loginSucceeded = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.loginfailed), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } catch (final Exception ex) {
                    // Any exception from parsing or storing lands here. loginSucceeded stays
                    // false, and the message is shown after the localized error prefix.
                    Log.e(TAG, "error: " + ex.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // A null reply from sendEnterXRequest is reported as a server connection error.
                Log.e(TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_server_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread; the dialog is dismissed before either outcome is handled.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (loginSucceeded) {
                onLoginSucceeded();
            } else {
                // onPostExecute is already on the UI thread, so this runnable runs at once.
                // showLoginFailed re-enables the button and shows its toast, which can follow the
                // more specific toast posted in doInBackground.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginFailed();
                    }
                });
            }
        }
    }
}
