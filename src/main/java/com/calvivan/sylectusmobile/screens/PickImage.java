package com.calvivan.sylectusmobile.screens;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calvivan.sylectusmobile.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user take a photo or pick one from the gallery, then opens UploadImage with the image
 * URI and whether the camera was used.
 */
public class PickImage extends Fragment {

    // intent code
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1034;
    public static final int SELECT_FILE_ACTIVITY_REQUEST_CODE = 1035;

    // image result handler
    private Uri outputFileUri;

    public final String TAG = "PICKIMAGE";

    // setup the fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call onCreate on parent
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The camera app can run while this fragment is destroyed. Restoring the URI here lets
            // onActivityResult still find the file the camera wrote to.
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
        }
    }

    // initialize the view
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        View myFragmentView = inflater.inflate(R.layout.screen_images, container, false);

        // reference to a button in the layout
        Button captureImageButton = myFragmentView.findViewById(R.id.capture_image);

        // hook up the click event
        captureImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectImage();
            }
        });

        return myFragmentView;
    }

    // ask the user to capture or choose a photo
    private void selectImage() {
        // check app permissions
        if (checkAppPermissions()) {
            // list of options
            final CharSequence[] items = {"Take a Photo", "Choose from Library", "Cancel"};

            // build the alert
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Capture Image");
            // Options are matched below by their label text, so a label changed in items must also
            // be changed in its equals check.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                // tap on an option
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // take a photo with the camera
                    if (items[item].equals("Take a Photo")) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // If no app can handle the capture intent, the tap does nothing.
                        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            try {
                                // This returns null when the pictures directory cannot be created.
                                // That case, like an IOException, skips the camera.
                                photoFile = GetOutputMediaFile();
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                                ex.printStackTrace();
                            }
                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                // set the phone camera to use this file
                                outputFileUri = FileProvider.getUriForFile(getActivity(), "com.calvivan.sylectusmobile.fileprovider", photoFile);
                                // The authority above must match a FileProvider the app declares
                                // that covers this directory, or getUriForFile throws. The camera
                                // writes into this URI and returns no data URI, so
                                // onActivityResult relies on the field.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                                // start the camera
                                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                            }
                        }

                    // check for documents / library
                    } else if (items[item].equals("Choose from Library")) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE_ACTIVITY_REQUEST_CODE);

                    // cancel dialog
                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });

            // show the alert
            builder.show();
        }
    }

    // check if app permissions have been granted
    private boolean checkAppPermissions() {
        // Each missing permission is requested on its own with request code 0, so one tap can
        // bring up two prompts. A return of false means a request was made, and the dialog then
        // waits for onRequestPermissionsResult.
        boolean hasAllPermissions = true;

        // check: camera
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            hasAllPermissions = false;
        }

        // check: file read / write
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            hasAllPermissions = false;
        }

        return hasAllPermissions;
    }

    // handle permission request results
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. selectImage runs checkAppPermissions again, so
        // any permission still missing is requested again.
        if (requestCode == 0) {
            // check if permissions were granted
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // try again
                selectImage();
            }
        }
    }

    // image capture / selection result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE_ACTIVITY_REQUEST_CODE) {
                // A gallery pick returns its URI in the result. A capture keeps the URI that was
                // set before the camera started.
                outputFileUri = data.getData();
            }

            // if there is an imageURI
            if (outputFileUri != null) {
                // start the image upload screen
                Intent uploadImage = new Intent(getActivity(), UploadImage.class);

                // package up image URI and pass to uploader (extra data to distinguish between preview / normal image
                uploadImage.putExtra("imageUri", outputFileUri);
                // This is true only for the camera request code, so a gallery pick sends false.
                uploadImage.putExtra("usedCamera", requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

                // go to upload image screen
                startActivity(uploadImage);
            }
        }
    }

    // generate Uri file
    private File GetOutputMediaFile() throws IOException {
        // Photos go in the app-specific external pictures directory, inside a "Calvivan Mobile"
        // subfolder.
        File mediaStorageDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Calvivan Mobile");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        // createTempFile inserts random characters between prefix and suffix, for example
        // IMG_<yyyyMMdd_HHmmss>_<random>.jpg. Two photos taken within the same second therefore
        // still get distinct names.
        return File.createTempFile(
                "IMG_" + timeStamp + "_",  /* prefix */
                ".jpg",         /* suffix */
                mediaStorageDir      /* directory */
        );

    }

    /**
     * Saves the pending capture URI so it survives recreation while the camera app is open.
     * onCreate reads it back under the same key, and it may be null if nothing was taken yet.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // keep the pending image uri
        savedInstanceState.putParcelable("outputFileUri", outputFileUri);
    }
}
