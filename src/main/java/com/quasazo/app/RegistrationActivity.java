/*
 * Registration screen: it validates name, email and password, then sends them as a JSON object
 * through RequestManager.registration while a progress dialog blocks input. A reply whose "result"
 * is "1" finishes the activity with RESULT_OK and returns the email and password as extras to the
 * caller. Any other reply, a parse failure or a network error restores the button and shows a
 * toast. A link switches to LoginActivity instead.
 */
package com.quasazo.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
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

public class RegistrationActivity extends AppCompatActivity {
    private EditText editTextName;
    private EditText editTextEmail;
    private EditText editTextPassword;
    private AppCompatButton buttonReg;

    /**
     * Recreated by each signup call and dismissed by whichever listener fires.
     */
    private ProgressDialog progressDialogReg = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        initLayout();
    }

    private void initLayout() {
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        buttonReg = (AppCompatButton) findViewById(R.id.buttonReg);
        TextView linkLogin = (TextView) findViewById(R.id.textViewLogin);

        buttonReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });
        linkLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to the LoginActivity
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                // Finishing removes registration from the back stack, so Back from login does not
                // return here.
                finish();
            }
        });
    }

    public void signup() {
        // All fields are checked first, so no dialog or request appears while any field shows an
        // error.
        if (!validate())
            return;

        // show progress
        buttonReg.setEnabled(false);
        progressDialogReg = new ProgressDialog(RegistrationActivity.this, R.style.Dialog);
        progressDialogReg.setIndeterminate(true);
        progressDialogReg.setMessage(getString(R.string.progressdialog_reg_content));
        progressDialogReg.show();

        sendRegRequest();
    }

    private void sendRegRequest() {
        PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) getApplication();

        // put with literal keys and String values is not expected to throw, so the empty catch
        // only guards the checked exception.
        JSONObject data = new JSONObject();
        String userName = editTextName.getText().toString();
        String email = editTextEmail.getText().toString();
        String password = editTextPassword.getText().toString();
        try {
            data.put("name", userName);
            data.put("email", email);
            data.put("password", password);
        } catch (Exception ex) {
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed and the button re-enabled on every reply before parsing,
                // so the screen never stays locked.
                progressDialogReg.dismiss();
                buttonReg.setEnabled(true);

                Debug.LogMessage("RegistrationActivity - sendRegRequest, response: " + response);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // The extras are read again from the fields when the reply arrives, which lets
                    // the caller pre-fill its own login form.
                    if(responseObj.getString("result").equals("1")) {
                        Intent intent = new Intent();
                        intent.putExtra("email", editTextEmail.getText().toString());
                        intent.putExtra("password", editTextPassword.getText().toString());
                        setResult(RESULT_OK, intent);
                        RegistrationActivity.this.finish();
                    } else {
                        Toast.makeText(RegistrationActivity.this, getString(R.string.toast_request_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    // Reached when the body is not JSON or lacks "result"; the user sees the same
                    // toast as for a rejected registration.
                    Debug.LogMessage("RegistrationActivity - onResponse, exception:");
                    Debug.LogError(ex);

                    progressDialogReg.dismiss();
                    buttonReg.setEnabled(true);
                    Toast.makeText(RegistrationActivity.this, getString(R.string.toast_request_error), Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // HTTP and network failures restore the form the same way as a failed reply.
                progressDialogReg.dismiss();
                buttonReg.setEnabled(true);
                Toast.makeText(RegistrationActivity.this, getString(R.string.toast_request_error), Toast.LENGTH_SHORT).show();
            }
        };

        // The activity, the app context and the application are passed along with the payload and
        // both listeners.
        RequestManager.registration(RegistrationActivity.this, getApplicationContext(), partyPlayerApplication, data, responseListener, responseErrorListener);
    }

    /**
     * Every field is checked rather than stopping at the first failure, so each bad field shows
     * its own error while valid fields have stale errors cleared. For example, name "Ann", email
     * "" and password "x" flag only the email and return false.
     */
    public boolean validate() {
        boolean valid = true;
        String userName = editTextName.getText().toString();
        String email = editTextEmail.getText().toString();
        String password = editTextPassword.getText().toString();

        if (TextUtils.isEmpty(userName)) {
            editTextName.setError(getString(R.string.input_error_invalid_name));
            valid = false;
        } else {
            editTextName.setError(null);
        }

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            editTextEmail.setError(getString(R.string.input_error_invalid_email_address));
            valid = false;
        } else {
            editTextEmail.setError(null);
        }

        if (password.isEmpty()) {
            editTextPassword.setError(getString(R.string.input_error_empty_password));
            valid = false;
        } else {
            editTextPassword.setError(null);
        }
        return valid;
    }
}
