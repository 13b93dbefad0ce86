/*
 * Drives the screen for listing an item that search did not find: sign in, search, open the screen
 * from the floating button, fill in the name, category and details, supply a photo through a
 * camera or gallery result, and submit. Photos are written as real JPEG files and decoded with
 * native graphics, so the shown bitmap's scaled size and EXIF rotation can be checked. After
 * submitting, the test reads the uploads node back from Firebase and checks the stored fields and
 * the uploaded image file.
 */
package com.app.flopyup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.app.flopyup.activities.ListItemActivity;
import com.app.flopyup.activities.MainActivity;
import com.app.flopyup.network.RequestManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Listing a missing item from the search results, signed in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListItemTest extends AppTestSupport {

    /**
     * Order matters: assertArrayEquals compares against the requested order, and in the grant
     * arrays below the first result is storage and the second is camera.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private static ListItemActivity open() throws Exception {
        // Signing in before launch means the app starts with a user, whose id later shows up as
        // the item's userId.
        signIn(RequestManager.getBaseUrl(), JANE);
        MainActivity main = launch();
        search(main, "pizza");
        click(main.findViewById(R.id.fab));
        ListItemActivity activity = next(main, ListItemActivity.class);
        // The title check confirms the expected screen opened before any of its fields are
        // touched.
        assertEquals("Can't Find?", activity.getSupportActionBar().getTitle());
        return activity;
    }

    private static ListView dialogList(Activity activity, int id) {
        click(activity.findViewById(id));
        // The camera button and the category field both open an AlertDialog list; the latest
        // dialog is taken to be the one just opened.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Takes a w x h photo through the camera path, tagged with the EXIF orientation if any; returns the shown bitmap. */
    private static Bitmap takePhoto(ListItemActivity activity, int w, int h, String orientation) throws Exception {
        // The camera path is only exercised with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Item 0 of the dialog is the camera choice; picking it asks for PERMS before any intent
        // is started.
        dialogList(activity, R.id.camera_button).performItemClick(null, 0, 0);
        assertArrayEquals(PERMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        // Request code 100 with both results granted starts the capture intent checked next.
        activity.onRequestPermissionsResult(100, PERMS, new int[]{0, 0});
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app chooses the output file, and the test writes the JPEG there as a camera app
        // would.
        String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A blank bitmap is enough, since only its dimensions and the EXIF tag matter to the
            // assertions.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(path);
            // EXIF orientation 6 means rotate 90 degrees clockwise, which swaps the width and
            // height of the shown image.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        // The result carries no data intent; the app reads the file it named in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        return ((BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.item_image)).getDrawable()).getBitmap();
    }

    @Test
    public void listsAnItemWithAPhotoToCloudinaryAndFirebase() throws Exception {
        ListItemActivity activity = open();
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText("ListItemTest Cart");
        ListAdapter types = dialogList(activity, R.id.item_type_spinner).getAdapter();
        String[] sorted = activity.getResources().getStringArray(R.array.item_types);
        Arrays.sort(sorted);
        assertEquals(sorted.length, types.getCount());
        for (int i = 0; i < sorted.length; i++) assertEquals(sorted[i], types.getItem(i));
        // The dialog lists the categories sorted, so the index to click is looked up in the sorted
        // copy of the resource array.
        int pick = Arrays.asList(sorted).indexOf("Restaurants");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, pick, pick);
        assertEquals("Restaurants", ((EditText) activity.findViewById(R.id.item_type_spinner)).getText().toString());
        ((EditText) activity.findViewById(R.id.more_description)).setText("Wood oven on wheels");

        Bitmap shown = takePhoto(activity, 640, 480, "6");
        // 640x480 rotated becomes 480x640, then is scaled so the long side is 512: 480*512/640 =
        // 384 and 640 becomes 512.
        assertEquals(384, shown.getWidth());
        assertEquals(512, shown.getHeight());

        click(activity.findViewById(R.id.fab));
        // The activity finishing marks the end of the asynchronous submission.
        waitFor(activity::isFinishing);
        assertEquals("Success! We'll post your stuff and email you when its up.", getTextOfLatestToast());
        Map<?, ?> item = null;
        // Uploads are keyed by generated ids, so the entry is found by its name; with no match
        // item stays null and the next line fails.
        for (Object v : ((Map<?, ?>) read(RequestManager.getUploads())).values())
            if ("ListItemTest Cart".equals(((Map<?, ?>) v).get("userItemName"))) item = (Map<?, ?>) v;
        assertEquals("Restaurants", item.get("userItemCategory"));
        assertEquals("Wood oven on wheels", item.get("userMoreDetails"));
        // userId is the signed-in account's numeric id, stored as a string.
        assertEquals("1000001", item.get("userId"));
        String url = (String) item.get("userUploadImage");
        // The last path segment of the stored URL must name a file that exists under
        // stubs/uploads.
        assertTrue(new File("stubs/uploads", url.substring(url.lastIndexOf('/') + 1)).isFile());
    }

    @Test
    public void fieldsAreCheckedInOrderAndAnUntaggedPhotoIsNotTurned() throws Exception {
        ListItemActivity activity = open();
        // Fields are checked in the order name, category, photo. Each submit shows only the first
        // missing one and leaves the activity open.
        click(activity.findViewById(R.id.fab));
        assertEquals("Looks like you're missing a name.", getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText("ListItemTest Stall");
        click(activity.findViewById(R.id.fab));
        assertEquals("Select a category.", getTextOfLatestToast());
        // Any category passes the check, so item 0 is picked.
        dialogList(activity, R.id.item_type_spinner).performItemClick(null, 0, 0);
        click(activity.findViewById(R.id.fab));
        assertEquals("Please upload a photo.", getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Camera refused; a gallery image with no path; a capture cancelled, then never written.
        activity.onRequestPermissionsResult(100, PERMS, new int[]{0, -1});
        // The second result, -1, is the camera refusal that produces this toast.
        assertEquals("Aww! You denied permission. Don't worry, you can still enable this in your phone settings.", getTextOfLatestToast());
        Uri image = Uri.parse("content://cloud.example/images/7");
        // The resolver returns a cursor whose only column holds null, so the picked gallery image
        // has no file path.
        shadowOf(activity.getContentResolver()).setCursor(image, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return null; }
            public void close() { }
        });
        // Request code 200 is the gallery path, and one granted result is enough to start the
        // pick.
        activity.onRequestPermissionsResult(200, PERMS, new int[]{0});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        // The null path ends in the error toast.
        assertEquals("Oops, error grabbing your photo.", getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.onRequestPermissionsResult(100, PERMS, new int[]{0, 0});
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled capture sets no photo, so the following submit still asks for one.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        click(activity.findViewById(R.id.fab));
        assertEquals("Please upload a photo.", getTextOfLatestToast());
        // The output file is deleted before an OK result arrives, so there is nothing to decode
        // and the error toast appears.
        new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Oops, error grabbing your photo.", getTextOfLatestToast());
        click(activity.findViewById(R.id.fab));
        assertEquals("Please upload a photo.", getTextOfLatestToast());

        // With no EXIF tag the photo is not rotated: 1000x300 scaled by 512/1000 gives 512 by
        // 153.6, shown as 153.
        Bitmap shown = takePhoto(activity, 1000, 300, null);
        assertEquals(512, shown.getWidth());
        assertEquals(153, shown.getHeight());
    }
}
