/*
 * Collects and validates a sign-up form, then registers the account with a SOAP web service on a
 * background task. attemptSignup runs validateInput, and if that passes it starts SignupTask only
 * when getDebugState is 0, the app is not debuggable and the device does not look like an
 * emulator. The task shows a progress dialog, picks a random recovery word from string-array
 * resources, sends the form values to SERVICE_URL and parses the XML reply. It records the outcome
 * in its succeeded flag, which showResult reads to either finish with RESULT_OK or re-enable the
 * button and report failure. The banner ad is loaded in onCreate and paused, resumed and destroyed
 * with the activity.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alnodex.free.booklibrary.net.BookSoapClient;
import com.alnodex.free.booklibrary.net.TimeoutAsyncTask;
import com.alnodex.free.booklibrary.net.XmlResponseParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class RegisterActivity extends AppCompatActivity {

	private static final String TAG = RegisterActivity.class.getSimpleName();
	private static String SERVICE_URL = "https://www.booklibrary-service.example/PublicWeb.asmx"; // URL of the web service

	/**
	 * Shared with SignupTask: created and shown in onPreExecute, dismissed in showResult or
	 * onCancelled.
	 */
	private ProgressDialog progressDialog;

    private EditText nameInput;
	private Button signupButton;
	private TextView loginLink;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText emailInput;
	private EditText telephoneInput;
	private AdView adView;

	/**
	 * Returns 0 for every context, so this part of the check in attemptSignup always passes.
	 */
	public static int getDebugState(Context context) {
		return(0);
	}

	/**
	 * True when either the manufacturer or the model matches an emulator pattern. Any exception
	 * while reading the Build fields falls through to false, so a failed check lets the caller
	 * proceed.
	 */
	public static boolean isRunningOnEmulator() {
		try {
			boolean isGenymotion = isGenymotion(Build.MANUFACTURER.toString());
			boolean isEmuModel = isEmulatorModel(Build.MODEL.toString());

			if (isGenymotion || isEmuModel)
			{
				return true;
			}
		}
		catch (Exception ex)
		{
            // ignore
		}

		return false;
	}

	public static boolean isGenymotion(String ManufacturerName)
	{
		// A manufacturer of exactly "unknown" also counts as a match; a null name gives false.
		return ManufacturerName != null && (ManufacturerName.contains("Genymotion") || ManufacturerName.equals("unknown"));
	}

	public static boolean isDebuggable(Context context)
	{
		// Tests the FLAG_DEBUGGABLE bit of the application flags; any nonzero result means the
		// installed build is debuggable.
		return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}


	public static boolean isEmulatorModel(String ModelName)
	{
		// A model such as "sdk_gphone" matches through the "sdk" prefix, as does any model
		// containing "Emulator" or "Android SDK".
		return ModelName.startsWith("sdk") || "google_sdk".equals(ModelName) || ModelName.contains("Emulator") || ModelName.contains("Android SDK");
	}

	public void attemptSignup() {
		Log.d(TAG, "Signup");

		// Field errors have already been set by validateInput; here only the failure toast is
		// shown and the button is re-enabled.
		if (!validateInput()) {
			onRegisterFailed();
		} else {
			// Disabled to block repeat taps while the request runs; onRegisterSuccess and
			// onRegisterFailed enable it again.
			signupButton.setEnabled(false);
			String username = nameInput.getText().toString();
			String email = emailInput.getText().toString();
			String password = passwordInput.getText().toString();
			String confirmPass = confirmPasswordInput.getText().toString();
			String telephone = telephoneInput.getText().toString();

			// The request is sent only when all three environment checks pass; otherwise a toast
			// is the only effect.
			if(getDebugState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
				// The form values are captured now and handed to the task together with a 5-second
				// timeout for TimeoutAsyncTask; confirmPass is used only by validation.
				SignupTask signupTask = new SignupTask(this, 5, TimeUnit.SECONDS, username, password,email,telephone);
				signupTask.execute();
			}else{
				Toast.makeText(getBaseContext(), getResources().getString(R.string.debugmodenotallow), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onRegisterSuccess() {
		signupButton.setEnabled(true);
		// RESULT_OK with no data intent tells the launching activity that registration succeeded.
		setResult(RESULT_OK, null);
		finish();
	}

	public void onRegisterFailed() {
		Toast.makeText(getBaseContext(), getResources().getString(R.string.registerfailed), Toast.LENGTH_LONG).show();

		signupButton.setEnabled(true);
	}

	/**
	 * Every field is checked without stopping at the first failure, so each invalid field gets its
	 * own marker, and setError(null) clears markers left from an earlier attempt.
	 */
	public boolean validateInput() {
		boolean valid = true;

		String username = nameInput.getText().toString();
		String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		String confirmPass = confirmPasswordInput.getText().toString();
		String telephone = telephoneInput.getText().toString();

		// The username needs at least 3 characters, so "ab" is rejected.
		if (username.isEmpty() || username.length() < 3) {
			nameInput.setError(getResources().getString(R.string.entervalidusername));
			valid = false;
		} else {
			nameInput.setError(null);
		}

		// Accepts 5 to 20 digits or spaces, optionally followed by one bracketed group of 2 to 6
		// digits: "0123 4567(89)" passes, while "1234" is too short.
		if (telephone.isEmpty() || !telephone.matches("^[0-9 ]{5,20}(\\(\\d{2,6}\\)){0,1}$")) {
			telephoneInput.setError(getResources().getString(R.string.entervalidtel));
			valid = false;
		} else {
			telephoneInput.setError(null);
		}

		if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailInput.setError(getResources().getString(R.string.entervalidemail));
			valid = false;
		} else {
			emailInput.setError(null);
		}

		// Length must be between 6 and 10 inclusive; an 11-character password is rejected.
		if (password.isEmpty() || password.length() < 6 || password.length() > 10) {
			passwordInput.setError(getResources().getString(R.string.entervalidpw));
			valid = false;
		} else {
			passwordInput.setError(null);
		}

		if (confirmPass.isEmpty() || confirmPass.length() < 6 || confirmPass.length() > 10) {
			confirmPasswordInput.setError(getResources().getString(R.string.entervalidpw));
			valid = false;
		} else {
			confirmPasswordInput.setError(null);
		}

		//check password match
		int length1 = password.length();
		int length2 = confirmPass.length();

		// Lengths are compared first so unequal lengths get their own message; equal-length
		// passwords must then match exactly, including case.
		if(length1 != length2){
			confirmPasswordInput.setError(getResources().getString(R.string.passwordnotsamelength));
			valid = false;
		}else {
			if (!password.equals(confirmPass)) {
				confirmPasswordInput.setError(getResources().getString(R.string.passwordnotmatch));
				valid = false;
			}
		}

		return valid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		// Fields are looked up after setContentView and must be assigned before attemptSignup can
		// run from the button.
		nameInput = (EditText) findViewById(R.id.input_name);
		signupButton = (Button) findViewById(R.id.btn_signup);
		loginLink = (TextView) findViewById(R.id.link_login);
        emailInput = (EditText) findViewById(R.id.input_email);
		passwordInput = (EditText) findViewById(R.id.input_password);
        confirmPasswordInput = (EditText) findViewById(R.id.input_password2);

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSignup();
			}
		});

        telephoneInput = (EditText) findViewById(R.id.input_telephone);

        // The login link only closes this activity, returning to whatever launched it.
        loginLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adView = (AdView) findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {

		if (adView != null) {
			// Releases the ad before the activity is torn down; onPause and onResume forward the
			// other lifecycle steps to it.
			adView.destroy();
		}
		super.onDestroy();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
	/** Called when leaving the activity */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Runs the registration off the UI thread using the values captured at submit time, so later
	 * edits to the form do not change the request. succeeded is written by registerAccount in the
	 * background and read afterwards by showResult.
	 */
	private class SignupTask extends TimeoutAsyncTask<Void, Void, Void> {
		private String username;
		private String password;
		private String email;
		private String telephone;

		private boolean succeeded = false;

		public SignupTask(Activity activity, long timeoutDuration, TimeUnit timeoutUnit,
						  String username, String password, String email, String telephone) {
			super(activity, timeoutDuration, timeoutUnit);
			this.username = username;
			this.password = password;
			this.email = email;
			this.telephone = telephone;
		}

		@Override
		protected Void runInBackground(Void... arg0) {
			// The background work is delegated to registerAccount, which always returns null.
			return registerAccount(arg0);
		}

		/**
		 * letterIndex selects one of 26 word arrays (1 to 26); any other value returns "". wordIndex
		 * must be below the chosen array's length, or an ArrayIndexOutOfBoundsException is thrown.
		 */
		public String lookupWord(int letterIndex, int wordIndex)
		{
			String word = "";

			// Each case reads a whole string-array resource, chosen by letter, on every call and
			// takes one entry from it.
			switch(letterIndex){
				case 1: // Letter A
					word = getResources().getStringArray(R.array.aword)[wordIndex];
					break;
				case 2: // Letter B
					word = getResources().getStringArray(R.array.bword)[wordIndex];
					break;
				case 3: // Letter C
					word = getResources().getStringArray(R.array.cword)[wordIndex];
					break;
				case 4: // Letter D
					word = getResources().getStringArray(R.array.dword)[wordIndex];
					break;
				case 5: // Letter E
					word = getResources().getStringArray(R.array.eword)[wordIndex];
					break;
				case 6: // Letter F
					word = getResources().getStringArray(R.array.fword)[wordIndex];
					break;
				case 7: // Letter G
					word = getResources().getStringArray(R.array.gword)[wordIndex];
					break;
				case 8: // Letter H
					word = getResources().getStringArray(R.array.hword)[wordIndex];
					break;
				case 9: // Letter I
					word = getResources().getStringArray(R.array.iword)[wordIndex];
					break;

				case 10: // Letter J
					word = getResources().getStringArray(R.array.jword)[wordIndex];
					break;

				case 11: // Letter K
					word = getResources().getStringArray(R.array.kword)[wordIndex];
					break;
				case 12: // Letter L
					word = getResources().getStringArray(R.array.lword)[wordIndex];
					break;
				case 13: // Letter M
					word = getResources().getStringArray(R.array.mword)[wordIndex];
					break;
				case 14: // Letter N
					word = getResources().getStringArray(R.array.nword)[wordIndex];
					break;
				case 15: // Letter O
					word = getResources().getStringArray(R.array.oword)[wordIndex];
					break;
				case 16: // Letter P
					word = getResources().getStringArray(R.array.pword)[wordIndex];
					break;
				case 17: // Letter Q
					word = getResources().getStringArray(R.array.qword)[wordIndex];
					break;
				case 18: // Letter R
					word = getResources().getStringArray(R.array.rword)[wordIndex];
					break;
				case 19: // Letter S
					word = getResources().getStringArray(R.array.sword)[wordIndex];
					break;
				case 20: // Letter T
					word = getResources().getStringArray(R.array.tword)[wordIndex];
					break;
				case 21: // Letter U
					word = getResources().getStringArray(R.array.uword)[wordIndex];
					break;
				case 22: // Letter V
					word = getResources().getStringArray(R.array.vword)[wordIndex];
					break;

				case 23: // Letter W
					word = getResources().getStringArray(R.array.wword)[wordIndex];
					break;
				case 24: // Letter X
					word = getResources().getStringArray(R.array.xword)[wordIndex];
					break;
				case 25: // Letter Y
					word = getResources().getStringArray(R.array.yword)[wordIndex];
					break;
				case 26: // Letter Z
					word = getResources().getStringArray(R.array.zword)[wordIndex];
					break;
			}

			return word;
		}

		protected Void registerAccount(Void... params) {
			// Generate recovery word
            BookSoapClient client = new BookSoapClient();
			// SecureRandom chooses the recovery word. nextInt(25)+1 gives letterIndex 1 to 25;
			// letter 25 draws wordIndex from 0 to 178 and every other letter from 0 to 278, so
			// each chosen array must hold at least that many entries for lookupWord not to throw.
			Random rnd = new SecureRandom();
			int letterIndex = rnd.nextInt(25)+1;
			int wordIndex;

			if(letterIndex == 25 || letterIndex == 26){
				wordIndex = rnd.nextInt(179);
			}else{
				wordIndex = rnd.nextInt(279);
			}

			String recoveryWord = lookupWord(letterIndex,wordIndex);

			// Both indexes are sent along with the word itself; a null reply is handled below as a
			// connection error.
			String responseText = client.registerAccount(SERVICE_URL, username, password, email, recoveryWord, letterIndex, wordIndex, telephone);
			Log.e(TAG, "Response from url: " + responseText);
			final String registerResponse;

			if (responseText != null) {
				try {
					XmlResponseParser parser = new XmlResponseParser();
					// The reply text is encoded as UTF-8 bytes so the parser can read it as a
					// stream and extract the registeraccountxresult element.
					ByteArrayInputStream bis = new ByteArrayInputStream(responseText.getBytes(Charset.forName("UTF-8")));
					registerResponse = parser.parseElement(bis, "registeraccountxresult");

                    Log.e(TAG, "Response message: " + registerResponse);

					// A null element value shows the parse-error toast and leaves succeeded false.
					if(registerResponse == null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.parse_error),
										Toast.LENGTH_LONG).show();
							}
						});
					}else{

						// Any reply starting with "Error:" counts as failure; every other text,
						// even an empty one, counts as success.
						if(registerResponse.startsWith("Error:")){
							this.succeeded = false;
						}else {
							this.succeeded = true;
						}

						// The toast is posted to the UI thread because this code runs in the
						// background; registerResponse is final so the Runnable can capture it.
						runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
								Toast.makeText(getApplicationContext(),
										"register response: "+registerResponse+(succeeded ? " " + getResources().getString(R.string.regsuccessful) : "")
										, Toast.LENGTH_LONG).show();
                            }
                        });
					}
				} catch (Exception e) {
					// Any exception from parsing shows the connection-error toast and leaves
					// succeeded false.
					Log.e(TAG, "Json parsing error: " + e.getMessage());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.connect_server_error),
									Toast.LENGTH_LONG).show();
						}
					});

				}
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.connect_server_error),
								Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Non-cancelable, so the dialog stays until showResult or onCancelled dismisses it.
			progressDialog = new ProgressDialog(RegisterActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.registering) );
			progressDialog.setCancelable(false);

			progressDialog.show();

		}

		protected void showResult(Void results) {
			// Reached from onPostExecute, after registerAccount has set succeeded.
			super.onPostExecute(results);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Success finishes the activity; failure runs onRegisterFailed, which shows the toast
			// and re-enables the button.
			if (this.succeeded) {
				onRegisterSuccess();
			}else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onRegisterFailed();
					}
				});
			}
		}

		@Override
		protected void onCancelled()
		{
			// A cancelled task dismisses the dialog and takes the failure path, so the button
			// becomes usable again.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			onRegisterFailed();
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

	}

}
