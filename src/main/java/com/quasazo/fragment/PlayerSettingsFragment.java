/*
 * Lets the user pick a cover image for a player. Tapping the cover opens a system chooser for any
 * image content. The chosen item's file path is read from the media store, decoded through
 * DeviceInfo and shown in the cover view. Cancel goes back to the previous fragment through
 * MainActivity.
 */
package com.quasazo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;

import java.io.File;

public class PlayerSettingsFragment extends Fragment {

    private View contentView;

    //player image
    private ImageView imageViewCover;


    /**
     * Request code given to startActivityForResult and checked in onActivityResult, so results for
     * other requests are ignored.
     */
    private int PICK_IMAGE_REQUEST = 1;

    private Bitmap selectedImageBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.LogMessage("PlayerSettingsFragment - onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.LogMessage("PlayerSettingsFragment - onCreateView");

        contentView = inflater.inflate(R.layout.fragment_player_settings, container, false);

        initLayout();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.LogMessage("PlayerSettingsFragment - onResume");

        initFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            Debug.LogMessage("PlayerFragment - onActivityResult, mainActivity IS NULL, return!!!");
            return;
        }

        // Only a successful pick that carries a URI is handled. A cancelled chooser or a result
        // with no data leaves the cover unchanged and shows no message.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();

            Debug.LogMessage("PlayerFragment - onActivityResult, data: " + data.toString());
            Debug.LogMessage("PlayerFragment - onActivityResult, uri: " + uri.toString());

            // The MediaStore DATA column is queried for the image's file path because the decoder
            // below takes a File, not the URI.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // A null cursor, an empty result, a missing path or an undecodable file all end in
            // the catch. There the stack trace is printed, a toast tells the user and the cover
            // keeps its previous image. The cursor is closed in any case.
            Cursor cursor = null;
            try {
                cursor = mainActivity.getContentResolver().query(uri, filePathColumn, null, null, null);
                // Only the first row is read, as the query targets the single item's URI.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();

                File f = new File(filePath);
                // Decoded with 250 and 250 as the first two arguments; a null return is turned
                // into an exception.
                Bitmap myBitmap = DeviceInfo.getCompressedBitmap(250, 250, f);
                if (myBitmap == null)
                    throw new Exception("PlayerSettingsFragment - onActivityResult, image not decoded: " + filePath);
                imageViewCover.setImageBitmap(myBitmap);
            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_image_pick_error), Toast.LENGTH_LONG).show();
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    private void initLayout() {
        Debug.LogMessage("PlayerSettingsFragment - initLayout");

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            Debug.LogMessage("PlayerFragment - initLayout, mainActivity IS NULL, return!!!");
            return;
        }

        imageViewCover = (ImageView) contentView.findViewById(R.id.imageViewCover);
        // Tapping the cover is the only way to start the picker.
        imageViewCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });

        Button buttonSave = (Button) contentView.findViewById(R.id.buttonSave);
        buttonSave.setTypeface(mainActivity.fontRegular);
        buttonSave.setText(mainActivity.getString(R.string.button_save));
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        Button buttonCancel = (Button) contentView.findViewById(R.id.buttonCancel);
        buttonCancel.setTypeface(mainActivity.fontRegular);
        buttonCancel.setText(mainActivity.getString(R.string.button_cancel));
        // Returns to the previous fragment only while attached; a tap after detaching does
        // nothing.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.navigateToPreviousFragment();
                }
            }
        });
    }

    private void initFragment() {
        Debug.LogMessage("PlayerSettingsFragment - initFragment");

        MainActivity mainActivity = (MainActivity) getActivity();
    }

    private void showFileChooser() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, mainActivity.getString(R.string.player_settings_image_picker_dialog_title)), PICK_IMAGE_REQUEST);
        }
    }
}
