/*
 * Collects a new item listing (a name, a category picked from a sorted dialog list, optional
 * details and a required photo) and passes them with the photo file to UploadAsync when the
 * floating button is pressed. The photo comes either from the camera, which writes it to a fixed
 * file under the app's external pictures folder, or from the gallery, whose on-disk path is looked
 * up through the content resolver. On Marshmallow and later each route first requests runtime
 * permissions and resumes in onRequestPermissionsResult. Both routes end in setItemImageView,
 * which decodes, scales and rotates the image for display and only then sets the file field that
 * verifyFields checks. The filePath field carries the photo's path between these steps, and the
 * delete button clears it along with file.
 */
package com.app.flopyup.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.flopyup.R;
import com.app.flopyup.async.UploadAsync;
import com.app.flopyup.utils.CircleImageView;
import com.app.flopyup.utils.Utility;
import com.cloudinary.Cloudinary;
import com.cloudinary.android.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ListItemActivity extends AppCompatActivity {

    /**
     * Each code is used both for a permission request and for the picker result that follows it,
     * so a granted permission resumes the matching route.
     */
    private static final int TAKE_PICTURE_ID = 100;
    private static final int SELECT_PICTURE_ID = 200;

    /**
     * Set only by the category dialog and null until a choice is made, which verifyFields rejects.
     */
    private String category;
    /**
     * The photo to upload. It becomes non-null only after setItemImageView has displayed a decoded
     * image, and the delete button resets it to null.
     */
    private File file;
    private EditText nameText;
    private ProgressDialog progressDialog;
    private ImageView itemImage;
    private ImageView imageDelete;
    private Cloudinary cloudinary;
    private EditText moreDetails;
    /**
     * Path of the latest candidate photo. getPhotoFileUri sets it in advance for the camera, and
     * the gallery query sets it on return; setItemImageView then reads it.
     */
    private String filePath;

    public final String APP_TAG = "FlopYup";
    /**
     * Every camera shot uses this same name, so a new photo overwrites the previous one in the
     * app's picture folder.
     */
    public String photoFileName = "photo.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_item);

        // The client is built from the URL that the Cloudinary Android helper reads from the app
        // context, and makeRequest reuses it for every upload from this screen.
        cloudinary = new Cloudinary(Utils.cloudinaryUrlFromContext(getApplicationContext()));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle("Can't Find?");
            setSupportActionBar(mToolbar);
        }
        
        // Must run before the listeners below, because they use imageDelete and itemImage, which
        // initViews assigns.
        initViews();

        imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With file cleared, verifyFields asks for a photo again. Clearing filePath also
                // drops the path of the removed image.
                file = null;
                filePath = null;
                imageDelete.setVisibility(View.GONE);
                itemImage.setVisibility(View.GONE);
                itemImage.setImageBitmap(null);
            }
        });

        CircleImageView cameraView = (CircleImageView) findViewById(R.id.camera_button);
        if (cameraView != null) {
            cameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setImageDialog();
                }
            });
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The upload starts only when name, category and photo all pass. Otherwise
                    // verifyFields has already shown a toast explaining the first missing piece.
                    boolean isClear = verifyFields();
                    if (isClear) {
                        makeRequest();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private void initViews() {
        // The same dialog instance is later handed to UploadAsync in makeRequest.
        progressDialog = new ProgressDialog(this, R.style.NewDialog);
        nameText = (EditText) findViewById(R.id.name_edit_text);
        moreDetails = (EditText) findViewById(R.id.more_description);
        itemImage = (ImageView) findViewById(R.id.item_image);
        imageDelete = (ImageView) findViewById(R.id.delete_image);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] typeArray = getResources().getStringArray(R.array.item_types);
        // Sorting in place matters because the click handler below indexes this same array, so
        // dialog position 0 is the alphabetically first type.
        Arrays.sort(typeArray);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, typeArray);
        final EditText spinner = (EditText) findViewById(R.id.item_type_spinner);

        if (spinner != null) {
            // The chosen type is written both to the text field for display and to category. Only
            // category is checked on submit.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    spinner.setText(typeArray[item]);
                    category = typeArray[item];
                }
            });

            spinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a new dialog from the same builder and adapter.
                    builder.create().show();
                }
            });
        }
    }

    private void setImageDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] opsChars = {"Take a Picture", "Select From Gallery"};
        builder.setItems(opsChars, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the camera and index 1 is the gallery. Any other index only dismisses
                // the dialog.
                if (which == 0) {
                    cameraPermissions();
                } else if (which == 1) {
                    selectImagePermission();
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void cameraPermissions() {
        // On Marshmallow and later the camera opens only after onRequestPermissionsResult sees
        // both grants. Earlier versions open it at once.
        if(Utility.isVersionGreaterOrEqualMarshmallow()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, TAKE_PICTURE_ID);
        } else {
            initCameraIntent();
        }
    }

    private void selectImagePermission() {
        if(Utility.isVersionGreaterOrEqualMarshmallow()) {
            // On Marshmallow and later only storage is requested, and the picker opens from
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, SELECT_PICTURE_ID);
        } else {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            // This path also uses SELECT_PICTURE_ID, so onActivityResult handles both gallery
            // routes in the same branch.
            startActivityForResult(i, SELECT_PICTURE_ID);
        }
    }

    private void initCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // getPhotoFileUri also sets filePath as a side effect. The TAKE_PICTURE_ID result relies on
        // it to find the photo. If storage is not mounted it returns null and leaves filePath as it
        // was.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(photoFileName)); // set the image file name
        startActivityForResult(intent, TAKE_PICTURE_ID);
    }

    // Returns the Uri for a photo stored on disk given the fileName
    public Uri getPhotoFileUri(String fileName) {
        // This local shadows the field, which is set only once the photo is shown.
        Uri file = null;
        if (isExternalStorageAvailable()) {
            // Get safe storage directory for photos
            File mediaStorageDir = new File(
                    ListItemActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    APP_TAG);

            // A failure to create the folder is only logged; the Uri is still built, and the
            // camera app may then fail to write there.
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Log.d("Tag", "Failed to create directory.");
            }

            // For example, the path becomes the external files Pictures folder, then FlopYup, then
            // photo.jpg.
            filePath = mediaStorageDir.getPath() + File.separator + fileName;

            // Wrap File object into a Uri.
            file = Uri.fromFile(new File(filePath));
        }
        return file;
    }

    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; in any other state, including a read-only mount,
        // getPhotoFileUri returns null.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker leaves the shown image and both fields unchanged.
        if (resultCode == RESULT_OK) {
            Uri selectedImage = null;
            String[] filePathColumn = null;
            switch (requestCode) {
                case TAKE_PICTURE_ID:
                    // photo was written to filePath by the camera app
                    setItemImageView(selectedImage, filePathColumn);
                    break;
                case SELECT_PICTURE_ID:
                    // resolve the picked image's path through the content resolver
                    selectedImage = data.getData();
                    // The DATA column gives the on-disk path, which both BitmapFactory.decodeFile
                    // and ExifInterface below need.
                    filePathColumn = new String[]{MediaStore.Images.Media.DATA};
                    setItemImageView(selectedImage, filePathColumn);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case TAKE_PICTURE_ID: {
                // If request is cancelled, the result arrays are empty. Both storage and camera
                // must be granted.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Grant indexes follow the request array order: index 0 is storage and index 1
                    // is the camera.
                    initCameraIntent();
                } else {
                    Toast.makeText(this, "Aww! You denied permission. Don't worry, you can still enable this in your phone settings.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case SELECT_PICTURE_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Started with the same requestCode (SELECT_PICTURE_ID), so the result lands
                    // in the gallery branch of onActivityResult.
                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickIntent, requestCode);
                } else {
                    Toast.makeText(this, "Aww! You denied permission. Don't worry, you can still enable this in your phone settings.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @SuppressLint("Recycle")
    private void setItemImageView(Uri selectedImage, String[] filePathColumn) {
        // Stays null on the camera route, where no query runs and filePath was already set by
        // getPhotoFileUri.
        Cursor cursor = null;
        if (selectedImage != null && filePathColumn != null) {
            cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // A query that cannot be resolved or returns no rows exits silently, with no toast,
            // and keeps the current photo.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            // getColumnIndex returns -1 when the column is absent; then, as for an image with no
            // local path, filePath is null and decoding fails below.
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
        }

        try {
            Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
            // A missing, empty or undecodable file gives no bitmap: the error toast, and the
            // current photo stays.
            if (myBitmap == null) {
                throw new IOException("Cannot decode " + filePath);
            }
            // Scales to 512 pixels wide while keeping the aspect ratio. A 2048x1536 image gives nh
            // = 1536 * 0.25 = 384; a 1000x3000 image gives 1536.
            int nh = (int) (myBitmap.getHeight() * (512.0 / myBitmap.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(myBitmap, 512, nh, true);
            // EXIF is read from the original file because a decoded Bitmap carries no orientation
            // tag.
            ExifInterface ei = new ExifInterface(filePath);
            String GetOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            // The value 1 means normal orientation, so a missing tag leads to no rotation.
            int orientation = 1;
            if (GetOrientation != null) {
                orientation = Integer.parseInt(GetOrientation);
            }

            final int ROTATED_180 = 180;
            final int ROTATED_90 = 90;
            final int ROTATED_270 = 270;

            // Only the three pure rotations are mapped. Any other orientation value, such as a
            // mirrored one, leaves the angle at 0.
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotationAngle = ROTATED_90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotationAngle = ROTATED_180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotationAngle = ROTATED_270;

            Matrix matrix = new Matrix();
            // Rotates about the scaled bitmap's centre. For a 90 degree turn, a 512x384 bitmap
            // comes out 384x512.
            matrix.setRotate(rotationAngle, (float) scaled.getWidth() / 2,
                    (float) scaled.getHeight() / 2);

            Bitmap rotatedBitmap = Bitmap.createBitmap(scaled, 0, 0,
                    scaled.getWidth(), scaled.getHeight(), matrix, true);

            itemImage.setVisibility(View.VISIBLE);
            itemImage.setImageBitmap(rotatedBitmap);
            imageDelete.setVisibility(View.VISIBLE);
            // file is set last, so it becomes non-null only when the image was actually displayed.
            file = new File(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Oops, error grabbing your photo.", Toast.LENGTH_LONG).show();
        }
        // Reached after success or an IOException; the early return above closes the cursor itself.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Checks run in order and only the first failure is shown. A photo counts as present whenever
     * the file field is non-null, which it is once a photo has been shown.
     */
    private boolean verifyFields() {
        boolean isClear = false;
        if (TextUtils.isEmpty(nameText.getText().toString())) {
            Toast.makeText(getApplicationContext(), "Looks like you're missing a name.", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(category)) {
            Toast.makeText(getApplicationContext(), "Select a category.", Toast.LENGTH_LONG).show();
        } else if (file == null) {
            Toast.makeText(getApplicationContext(), "Please upload a photo.", Toast.LENGTH_LONG).show();
        } else {
            isClear = true;
        }

        return isClear;
    }

    private void makeRequest() {
        // Takes the current text of both fields at the moment of the tap. The progress dialog and
        // this activity are handed over with them.
        new UploadAsync(cloudinary, progressDialog, nameText.getText().toString(), category, moreDetails.getText().toString(), ListItemActivity.this)
                .execute(file);
    }

}
