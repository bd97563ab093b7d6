/*
 * Shows a login form and, when the login button is pressed with both fields filled, posts the
 * email and password to the login endpoint as request id 1 while a progress indicator is shown.
 * The reply comes back through onResponse. On success it saves the user info through the inherited
 * responseParser and moves to the main screen. Otherwise it shows the server's error message in a
 * toast.
 */
package com.braritro.thirdeye;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.braritro.thirdeye.net.MultipartRequest;
import com.braritro.thirdeye.net.ResponseListener;
import com.braritro.thirdeye.util.Logger;
import com.braritro.thirdeye.util.ProgressUtil;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements ResponseListener {

	private EditText emailField;
	private EditText passwordField;
	private String tag = getClass().getSimpleName();

	/**
	 * Email is checked before password, so when both are empty only the email message is shown; a
	 * false result means a toast was already shown.
	 */
	private boolean validateInputs() {
		String errMsg = null;
		if (TextUtils.isEmpty(emailField.getText().toString())) {
			errMsg = getResources().getString(R.string.text_error_enter_id);
		} else if (TextUtils.isEmpty(passwordField.getText().toString())) {
			errMsg = getResources().getString(
					R.string.text_error_enter_password);
		}
		if (errMsg == null) {
			return true;
		} else {
			ProgressUtil.showToast(errMsg, LoginActivity.this);
			return false;
		}
	}

	@Override
	public void onResponse(String jsonResponse, int requestId) {
		switch (requestId) {
		// The id matches the one passed to MultipartRequest in login(); replies with any other id
		// are ignored.
		case 1: // login request
			ProgressUtil.dismissProgress();
			Logger.info(tag, "response***** " + jsonResponse);
			if (responseParser.isSuccess(jsonResponse)) {
				responseParser.saveUserInfo(jsonResponse);
				goToMain();
			} else {
				String msg = responseParser
						.getErrorMessage(jsonResponse);
				ProgressUtil.showToast(msg, LoginActivity.this);
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnLogin:
			if (validateInputs()) {
				login();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		emailField = findViewById(R.id.etEmail);
		passwordField = findViewById(R.id.etPassword);
		findViewById(R.id.btnLogin).setOnClickListener(this);
	}

	public void login() {
		// This progress indicator is dismissed only in the id 1 branch of onResponse.
		ProgressUtil.showProgress(this, false);
		HashMap<String, String> params = new HashMap<>();
		params.put("url", "https://server.example/api/public/third_eye_login");
		params.put("email", emailField.getText().toString());
		params.put("password", passwordField.getText().toString());

		new MultipartRequest(this, params,
				1, false, this);
	}

}
