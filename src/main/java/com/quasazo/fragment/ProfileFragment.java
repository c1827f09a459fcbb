/*
 * Shows the signed-in user's profile screen and sends profile changes to the server. onCreateView
 * inflates the layout, and initLayout fills the email and username fields from the application's
 * stored user data and wires the buttons. The two save buttons check their field, show a blocking
 * progress dialog and pass a JSON body plus success and error listeners to RequestManager. Both
 * save flows share one progress dialog field and one Handler, and both need initLayout to have run
 * first. onResume registers the fragment with MainActivity and sets the toolbar, and
 * onActivityResult shows a picked gallery image in the cover view.
 */
package com.quasazo.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;
import com.quasazo.common.RequestManager;
import com.quasazo.config.FragmentType;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment
{
    /**
     * One dialog shared by both save flows; each save replaces the reference, so the listeners
     * dismiss whichever dialog was shown last.
     */
    private ProgressDialog progressDialogSaveProfileData;
    /**
     * Root view inflated in onCreateView; initLayout looks up every child view through it, so it
     * must be assigned before initLayout runs.
     */
    private View contentView;

    /**
     * Created at the end of initLayout, on the thread that runs it; the success paths of both save
     * listeners post their snackbars through it.
     */
    private Handler showSnackBarHandler;

    private Bitmap selectedImageBitmap;
    /**
     * Target for the image picked in onActivityResult; it keeps its previous picture when decoding
     * fails.
     */
    private ImageView imageViewCover;

    private TextInputLayout textInputLayoutUserName;
    private EditText editTextUserName;

    private TextInputLayout textInputLayoutPassword;
    private EditText editTextPassword;

    /**
     * Request code compared in onActivityResult; only results carrying this value are treated as
     * an image pick.
     */
    private int PICK_IMAGE_REQUEST = 1;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Debug.LogMessage("ProfileFragment - onCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Debug.LogMessage("ProfileFragment - onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; contentView has to be set before initLayout reads from it.
        contentView = inflater.inflate(R.layout.fragment_profile, container, false);
        initLayout();
        return contentView;
    } // End of onCreateView


    @Override
    public void onResume()
    {
        super.onResume();
        Debug.LogMessage("ProfileFragment - onResume");
        // getActivity is null once the fragment is detached, and the cast assumes the host is
        // always MainActivity.
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null)
        {
            // Registered on every resume, not just the first, so MainActivity points back at this
            // fragment after another screen was current.
            mainActivity.setCurrentFragment(this);
            initFragment();
        }
    } // End of onResume


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity == null)
        {
            Debug.LogMessage("PlayerFragment - onActivityResult, mainActivity IS NULL, return!!!");
            return;
        }

        // A cancelled pick, another request code or an intent without a URI falls through and
        // nothing changes.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
        {
            Uri uri = data.getData();

            Debug.LogMessage("PlayerFragment - onActivityResult, data: " + data.toString());
            Debug.LogMessage("PlayerFragment - onActivityResult, uri: "  + uri.toString());

            // Only the DATA column is requested, which holds the file-system path of the picked
            // media row.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Any failure in the steps below, such as no row, a missing column, a null path or a
            // decode error, lands in the catch: it is printed, a toast tells the user and the cover
            // image keeps its previous content. The cursor is closed in any case.
            Cursor cursor = null;
            try
            {
                // Get the cursor
                cursor = mainActivity.getContentResolver().query(uri,
                        filePathColumn,
                        null,
                        null,
                        null);
                // Move to first row

                cursor.moveToFirst();

                // getColumnIndex returns -1 if the provider has no such column, and getString then
                // throws into the catch below.
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();

                File f = new File(filePath);

                // Size limits of 250 by 250 are handed to DeviceInfo.getCompressedBitmap together
                // with the file.
                int widthMax  = 250;
                int heightMax = 250;

                Bitmap myBitmap = DeviceInfo.getCompressedBitmap(widthMax, heightMax, f);
                // A null bitmap is turned into an exception so it takes the same toast path as the
                // other failures.
                if (myBitmap == null)
                    throw new Exception("ProfileFragment - onActivityResult, image not decoded: " + filePath);
                imageViewCover.setImageBitmap(myBitmap);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_image_pick_error), Toast.LENGTH_LONG).show();
            }
            finally
            {
                // Covers the paths where an exception fires before the close call inside the try.
                if (cursor != null)
                    cursor.close();
            }
        }
    } // End of onActivityResult


    /**
     * Called from onCreateView; when there is no host activity it returns early, so the view
     * fields and showSnackBarHandler stay null.
     */
    private void initLayout()
    {
        Debug.LogMessage("ProfileFragment - initLayout");
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity == null)
        {
            Debug.LogMessage("PlayerFragment - initLayout, mainActivity IS NULL, return!!!");
            return;
        }

        imageViewCover = (ImageView)contentView.findViewById(R.id.imageViewCover);

        TextView textViewTitle = (TextView)contentView.findViewById(R.id.textVieTitle);
        // Each visible text view gets the activity's regular font in code.
        textViewTitle.setTypeface(mainActivity.fontRegular);

        TextView textViewDefaultDataTitle = (TextView)contentView.findViewById(R.id.textViewDefaultDataTitle);
        textViewDefaultDataTitle.setTypeface(mainActivity.fontRegular);

        // The application object holds localVariable, the store of the signed-in user's data read
        // below.
        PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) (mainActivity.getApplication());

        // "-" is shown when the stored data has no email; the getter runs twice, once to test for
        // null and once to read.
        String email                = "-";
        JSONObject userData = partyPlayerApplication.localVariable.getUserData();
        if (partyPlayerApplication.localVariable.getUserDataEmail(userData) != null) email = partyPlayerApplication.localVariable.getUserDataEmail(userData);

        EditText editTextEmail = (EditText) contentView.findViewById(R.id.editTextEmail);
        editTextEmail.setTypeface(mainActivity.fontRegular);
        editTextEmail.setText(email);

        // Same "-" fallback for the username, which is the field saveDefaultData checks and sends.
        String userName             = "-";
        if (partyPlayerApplication.localVariable.getUserDataName(userData) != null) userName = partyPlayerApplication.localVariable.getUserDataName(userData);

        textInputLayoutUserName = (TextInputLayout)contentView.findViewById(R.id.textInputLayoutUserName);
        textInputLayoutUserName.setTypeface(mainActivity.fontRegular);

        editTextUserName = (EditText)contentView.findViewById(R.id.editTextUserName);
        editTextUserName.setTypeface(mainActivity.fontRegular);
        editTextUserName.setText(userName);

        Button buttonSaveDefaultData = (Button)contentView.findViewById(R.id.buttonSaveDefaultData);
        // Button text is set in code here, so it replaces any text given in the layout.
        buttonSaveDefaultData.setText(mainActivity.getString(R.string.button_profile_save_default_data));
        buttonSaveDefaultData.setTypeface(mainActivity.fontRegular);
        buttonSaveDefaultData.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                saveDefaultData();
            }
        });

        // Title of the password section; only its font is set, after the password layout has been
        // fetched.
        TextView textViewChangePasswordTitle = (TextView)contentView.findViewById(R.id.textViewChangePasswordTitle);

        textInputLayoutPassword = (TextInputLayout)contentView.findViewById(R.id.textInputLayoutPassword);
        textInputLayoutPassword.setTypeface(mainActivity.fontRegular);

        textViewChangePasswordTitle.setTypeface(mainActivity.fontRegular);
        editTextPassword = (EditText)contentView.findViewById(R.id.editTextPassword);
        editTextPassword.setTypeface(mainActivity.fontRegular);

        Button buttonSavePassword = (Button)contentView.findViewById(R.id.buttonSavePassword);
        buttonSavePassword.setText(mainActivity.getString(R.string.button_profile_save_password));
        buttonSavePassword.setTypeface(mainActivity.fontRegular);
        buttonSavePassword.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                savePassword();
            }
        });

        // Set logout
        Button buttonLogout = (Button)contentView.findViewById(R.id.buttonSave);
        buttonLogout.setTypeface(mainActivity.fontRegular);
        buttonLogout.setText(mainActivity.getString(R.string.button_logout));
        // The listener fetches the activity again when clicked, because the fragment may have been
        // detached since initLayout ran.
        buttonLogout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                MainActivity mainActivity = (MainActivity)(getActivity());
                if (mainActivity != null)
                {
                    PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) (mainActivity.getApplication());
                    partyPlayerApplication.logout(mainActivity);
                }
            }
        });
        Button buttonCancel = (Button)contentView.findViewById(R.id.buttonCancel);
        // The cancel button is hidden on this screen.
        buttonCancel.setVisibility(View.GONE);

        // Created last, after all the views are set up; the save listeners need it to delay their
        // snackbars.
        showSnackBarHandler = new Handler();
    } // End of initLayout


    /**
     * Runs on every resume so the toolbar shows the profile screen again when the user comes back
     * to it.
     */
    private void initFragment()
    {
        Debug.LogMessage("ProfileFragment - initFragment");

        MainActivity mainActivity = (MainActivity)getActivity();

        if (mainActivity != null)
        {
            mainActivity.setToolbarInfo(FragmentType.PROFILE_FRAGMENT, null);
        }
    } // End of initFragment


    /**
     * Clears any earlier error first, so a fixed field loses its message. An empty username sets
     * an error on its layout and sends nothing. Otherwise it builds the body, creates both
     * listeners, shows the dialog and only then sends the request, so the dialog exists when a
     * listener dismisses it.
     */
    public void saveDefaultData()
    {
        final MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null)
        {
            textInputLayoutUserName.setError(null);
            if (TextUtils.isEmpty(editTextUserName.getText()))
            {
                textInputLayoutUserName.setError(mainActivity.getString(R.string.profile_username_required));
            }
            else
            {
                final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) (mainActivity.getApplication());

                // start creating the request param JSONObject
                JSONObject body = new JSONObject();
                // Any exception from put is ignored and the request still goes out with whatever
                // the body holds.
                try
                {
                    body.put("username", editTextUserName.getText());
                } catch (Exception ex)
                {
                }

                // Runs when the server answers; if the fragment has been detached by then,
                // getActivity is null and the whole response is skipped.
                Response.Listener<String> responseListener = new Response.Listener<String>()
                {
                    public void onResponse(String response)
                    {
                        final MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null)
                        {
                            Debug.LogMessage("ProfileFragment - saveDefaultData -> responseListener, response: " + response);

                            PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) (mainActivity.getApplication());

                            try
                            {
                                // Wrapped so that a dialog that is already gone cannot stop the
                                // snackbar logic below.
                                progressDialogSaveProfileData.dismiss();
                            }
                            catch (Exception ex)
                            {
                            }

                            Snackbar snackbar = null;
                            try
                            {
                                JSONObject result = new JSONObject(response);
                                // Success only when "result" reads as "1". getString coerces, so
                                // {"result":1} also counts as success. {"result":"0"} gives the
                                // error snackbar, and a body with no "result" key or one that is
                                // not JSON throws JSONException and also gives the error snackbar.
                                if (result.getString("result").equals("1"))
                                {
                                    // The whole raw response string becomes the stored user data,
                                    // which initLayout reads the next time the view is built.
                                    partyPlayerApplication.localVariable.setUserData(response);

                                    snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_data_success), Snackbar.LENGTH_LONG);
                                    View snackbarView = snackbar.getView();
                                    snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_success));
                                }
                                else
                                {
                                    snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_data_error), Snackbar.LENGTH_LONG);
                                    View snackbarView = snackbar.getView();
                                    snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                                }
                            }
                            catch (JSONException ex)
                            {
                                Debug.LogMessage("ProfileFragment - saveDefaultData -> responseListener, exception:");
                                Debug.LogError(ex);

                                snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_data_error), Snackbar.LENGTH_LONG);
                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                            }
                            finally
                            {
                                // Each branch above sets the snackbar, so one is always shown, 600
                                // ms later through the handler; the error listener below shows its
                                // snackbar at once.
                                if (snackbar != null)
                                {
                                    final Snackbar finalSnackbar = snackbar;
                                    showSnackBarHandler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            finalSnackbar.show();
                                        }
                                    }, 600);
                                }
                            }
                        }
                    }
                };

                // Called for failures reported by Volley rather than for a server reply; it
                // dismisses the dialog and shows the error snackbar with no delay.
                Response.ErrorListener responseErrorListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null)
                        {
                            try
                            {
                                progressDialogSaveProfileData.dismiss();
                            }
                            catch (Exception ex)
                            {
                            }
                            Debug.LogMessage("ProfileFragment - saveDefaultData -> responseErrorListener:");
                            Debug.LogMessage(error.toString());

                            Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_data_error), Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                            snackbar.show();
                        }
                    }
                };

                // A new non-cancelable dialog each time, so the user cannot leave it until one of
                // the listeners dismisses it.
                progressDialogSaveProfileData = new ProgressDialog(mainActivity, R.style.Dialog);
                progressDialogSaveProfileData.setCancelable(false);
                progressDialogSaveProfileData.setMessage(mainActivity.getString(R.string.dialog_message_save_data));
                progressDialogSaveProfileData.show();
                // Both listeners go to RequestManager, which starts the username save; the result
                // comes back only through those callbacks.
                RequestManager.saveProfileDefaultData(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, body, responseListener, responseErrorListener);
            }
        }
    }


    /**
     * Same flow as saveDefaultData but for the password field: an empty field sets the error text,
     * and otherwise it sends {"password": ...} with the shared progress dialog shown.
     */
    public void savePassword()
    {
        final MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null)
        {
            // Clearing first means a previous "required" error goes away once the user has typed a
            // password.
            textInputLayoutPassword.setError(null);
            if (TextUtils.isEmpty(editTextPassword.getText()))
            {
                textInputLayoutPassword.setError(mainActivity.getString(R.string.profile_password_required));
            }
            else
            {
                final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) (mainActivity.getApplication());

                // start creating the request param JSONObject
                JSONObject body = new JSONObject();
                try
                {
                    // As with the username, a failing put is swallowed and the request is still
                    // sent.
                    body.put("password", editTextPassword.getText());
                } catch (Exception ex)
                {
                }

                // Follows the same rules as the username listener: it does nothing if detached,
                // dismisses the shared dialog and shows a snackbar 600 ms later.
                Response.Listener<String> responseListener = new Response.Listener<String>()
                {
                    public void onResponse(String response)
                    {
                        final MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null)
                        {
                            Debug.LogMessage("ProfileFragment - savePassword -> responseListener, response: " + response);

                            PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) (mainActivity.getApplication());

                            try
                            {
                                progressDialogSaveProfileData.dismiss();
                            }
                            catch (Exception ex)
                            {
                            }

                            Snackbar snackbar = null;
                            try
                            {
                                JSONObject result = new JSONObject(response);
                                // The same "1" check decides success; a missing key or a body that
                                // is not JSON gives the error snackbar.
                                if (result.getString("result").equals("1"))
                                {
                                    // On success the response body is stored as user data, the
                                    // same as after a username save.
                                    partyPlayerApplication.localVariable.setUserData(response);

                                    snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_data_success), Snackbar.LENGTH_LONG);
                                    View snackbarView = snackbar.getView();
                                    snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_success));
                                }
                                else
                                {
                                    snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_data_error), Snackbar.LENGTH_LONG);
                                    View snackbarView = snackbar.getView();
                                    snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                                }
                            }
                            catch (JSONException ex)
                            {
                                Debug.LogMessage("ProfileFragment - savePassword -> responseListener, exception:");
                                Debug.LogError(ex);

                                snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_data_error), Snackbar.LENGTH_LONG);
                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                            }
                            finally
                            {
                                if (snackbar != null)
                                {
                                    final Snackbar finalSnackbar = snackbar;
                                    // Posted through showSnackBarHandler, the same handler that
                                    // initLayout created.
                                    showSnackBarHandler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            finalSnackbar.show();
                                        }
                                    }, 600);
                                }
                            }
                        }
                    }
                };

                // A Volley-reported failure dismisses the dialog and shows the error snackbar
                // right away.
                Response.ErrorListener responseErrorListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null)
                        {
                            try
                            {
                                progressDialogSaveProfileData.dismiss();
                            }
                            catch (Exception ex)
                            {
                            }
                            Debug.LogMessage("ProfileFragment - savePassword -> responseErrorListener:");
                            Debug.LogMessage(error.toString());

                            Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_data_error), Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                            snackbar.show();
                        }
                    }
                };

                // Replaces the shared field; if a username save is still running, its listeners
                // will dismiss this dialog instead.
                progressDialogSaveProfileData = new ProgressDialog(mainActivity, R.style.Dialog);
                progressDialogSaveProfileData.setCancelable(false);
                progressDialogSaveProfileData.setMessage(mainActivity.getString(R.string.dialog_message_save_data));
                progressDialogSaveProfileData.show();
                // RequestManager.savePassword gets the same two listeners, so the dialog is
                // dismissed only through their callbacks.
                RequestManager.savePassword(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, body, responseListener, responseErrorListener);
            }
        }
    }

} // End of class
