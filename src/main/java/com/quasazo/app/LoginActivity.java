package com.quasazo.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quasazo.common.Debug;
import com.quasazo.common.RequestManager;

import org.json.JSONObject;

/**
 * This Activity control all actions over App login process.
 */
public class LoginActivity extends AppCompatActivity {

    // Variables block------------------------------------------------------------------------------------------
    private EditText editTextEmail;
    private EditText editTextPassword;

    private AppCompatButton buttonLogin;

    private ProgressDialog progressDialogLogin;

    // All Activity Override methods------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the app on the login screen and sends credentials, or skips straight to
        // MainActivity if a user is already saved.
        Debug.LogMessage("LoginActivity - onCreate, 1");

        PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) getApplication();

        // Get saved user data from preferences.
        JSONObject userData = partyPlayerApplication.localVariable.getUserData();
        String userDataName = partyPlayerApplication.localVariable.getUserDataName(userData);

        // If user data is saved - start MainActivity.
        if (userDataName != null)
            startMainActivity();

        // Set layout file to activity.
        setContentView(R.layout.activity_login);

        // Start initialization of all layout elements.
        initLayout();

        Debug.LogMessage("LoginActivity - onCreate, 2");
    }

    /**
     * Private method for initialize all layout content and properties
     */
    private void initLayout() {
        Debug.LogMessage("LoginActivity - initLayout");

        final LoginActivity loginActivity = this;
        if (loginActivity == null) {
            Debug.LogMessage("LoginActivity - initLayout, " + "loginActivity IS NULL, return");
            return;
        }

        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);

        buttonLogin = (AppCompatButton) findViewById(R.id.buttonLogin);

        TextView textViewRegistration = (TextView) findViewById(R.id.textViewRegistration);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        textViewRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Debug.LogMessage("LoginActivity - textViewRegistration -> OnClickListener");

                // When click to textViewRegistration - start RegistrationActivity.
                Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);

                // Request code 1 must match the check in onActivityResult.
                LoginActivity.this.startActivityForResult(intent, 1);
                LoginActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests are cancelled when the activity is destroyed, not when it only stops: a login
        // still in flight while the user is away then closes its dialog when the answer comes.
        try {
            // Set stop for all requests after Activity destroy.
            PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) getApplication();
            partyPlayerApplication.cancelAllRequest();
        } catch (Exception ex) {
            Debug.LogMessage("LoginActivity - onDestroy, Exception:");
            Debug.LogError(ex);
        }
    }

    // Validate input and start login request.
    public void login() {
        // If input information is valid - will be sent to server.
        if (validate()) {
            // Disable login button.
            buttonLogin.setEnabled(false);

            // Create ProgressDialog.
            progressDialogLogin = new ProgressDialog(this, R.style.Dialog);
            progressDialogLogin.setIndeterminate(true);
            progressDialogLogin.setMessage(getString(R.string.progressdialog_login_content));
            progressDialogLogin.show();

            PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) getApplication();
            // Send login request.
            sendLoginRequest();
        }
    }

    private void sendLoginRequest() {
        final LoginActivity loginActivity = this;
        PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) getApplication();

        // Send request to server.
        JSONObject data = new JSONObject();
        String email = editTextEmail.getText().toString();
        String password = editTextPassword.getText().toString();
        try {
            data.put("email", email);
            data.put("password", password);
        } catch (Exception e) {
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) getApplication();

                // The response holds the token, so its body is not logged.
                Debug.LogMessage("LoginActivity - sendLoginRequest -> response received");

                try {
                    // Parsing array.
                    JSONObject responseJson = new JSONObject(response);

                    // Read result.
                    String result = responseJson.getString("result");
                    // Anything other than the string "1" is a failure, and a missing "result" key
                    // also ends up in the catch below.
                    if (!result.equals("1"))
                        throw new Exception("LoginActivity - sendLoginRequest -> response, result ERROR");

                    // Read information about token and save it.
                    if (!partyPlayerApplication.localVariable.setToken(response))
                        throw new Exception("LoginActivity - sendLoginRequest -> response, token not saved");

                    // Read all information about user and save it.
                    if (!partyPlayerApplication.localVariable.setUserData(response))
                        throw new Exception("LoginActivity - sendLoginRequest -> response, user data not saved");

                    // Save MQ data.
                    if (!partyPlayerApplication.localVariable.setMQData(response))
                        throw new Exception("LoginActivity - sendLoginRequest -> response, mq data not saved");

                    // Need send FCM ID to server.
                    partyPlayerApplication.localVariable.setFCMIDNeedSend("1");

                    // The dialog is dismissed before the activity finishes.
                    progressDialogLogin.dismiss();
                    buttonLogin.setEnabled(true);

                    startMainActivity();
                } catch (Exception ex) {
                    // Parse errors and failed saves share the same recovery as network errors: the
                    // dialog closes, the button is re-enabled and a toast appears.
                    progressDialogLogin.dismiss();
                    buttonLogin.setEnabled(true);

                    Toast.makeText(loginActivity, getString(R.string.toast_request_error), Toast.LENGTH_SHORT).show();
                    Debug.LogMessage("LoginActivity - sendLoginRequest -> response, exception:");
                    Debug.LogError(ex);
                }
            }
        };
        // Called for network or HTTP failures, and it gives the same user feedback as a rejected
        // response.
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialogLogin.dismiss();
                buttonLogin.setEnabled(true);
                Toast.makeText(loginActivity, getString(R.string.toast_request_error), Toast.LENGTH_SHORT).show();
            }
        };

        RequestManager.login(this, getApplicationContext(), partyPlayerApplication, data, responseListener, responseErrorListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fields are filled only when registration returns RESULT_OK. performClick then runs the
        // normal login path, including validate().
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Set sent values from registration to input fields.
                editTextEmail.setText(data.getStringExtra("email"));
                editTextPassword.setText(data.getStringExtra("password"));

                // Start login.
                buttonLogin.performClick();
            }
        }
    }

    /**
     * The task goes to the back so the activity is not finished and the stack beneath it is not
     * shown.
     */
    @Override
    public void onBackPressed() {
        // Move the task containing this activity to the back of the activity stack.
        moveTaskToBack(true);
    }

    // Other methods(if need)----------------------------------------------------------------------------------------------
    public boolean validate() {
        // Both fields are always checked so that both errors can show at once.
        boolean valid = true;

        String email = editTextEmail.getText().toString();
        String password = editTextPassword.getText().toString();

        // The email must be non-empty and match Patterns.EMAIL_ADDRESS. The password only has to
        // be non-empty.
        if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            editTextEmail.setError(null);
        } else {
            editTextEmail.setError(getString(R.string.input_error_invalid_email_address));
            valid = false;
        }

        if (password.isEmpty()) {
            editTextPassword.setError(getString(R.string.input_error_empty_password));
            valid = false;
        } else {
            editTextPassword.setError(null);
        }

        return valid;
    }

    /**
     * This method for bind to start MainActivity.
     */
    private void startMainActivity() {
        // Start MainActivity
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing means Back from MainActivity does not return to this login screen.
        finish();
    }

}
