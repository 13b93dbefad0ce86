/*
 * Uploads one image file to Cloudinary and then saves an upload record in Firebase. onPreExecute
 * shows a progress dialog the user cannot cancel. doInBackground uploads the file and returns its
 * jpg URL, or null when the upload fails, and onPostExecute passes that result to makeRequest.
 * makeRequest either shows an error toast or writes the record, thanks the user and finishes the
 * activity, and in both cases it dismisses the dialog last.
 */
package com.app.flopyup.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.app.flopyup.R;
import com.app.flopyup.network.RequestManager;
import com.cloudinary.Cloudinary;
import com.cloudinary.Transformation;
import com.cloudinary.utils.ObjectUtils;
import com.firebase.client.Firebase;
import com.stripe.android.compat.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Description: Uploads to the cloudinary and firebase
 */

public class UploadAsync extends AsyncTask<File, Void, String> {

    private Cloudinary cloudinary;
    private ProgressDialog progressDialog;
    private String itemName;
    private String category;
    private String moreDetails;
    private Activity context;

    public UploadAsync(Cloudinary cloudinary,
                       ProgressDialog progressDialog,
                       String itemName,
                       String category,
                       String moreDetails,
                       Activity context) {

        this.cloudinary = cloudinary;
        this.progressDialog = progressDialog;
        this.itemName = itemName;
        this.category = category;
        this.moreDetails = moreDetails;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        showLoginLoading();
    }

    @Override
    protected String doInBackground(File... file) {
        String public_id, url;
        try {
            //Generate random id for the image
            public_id = cloudinary.randomPublicId();

            // Only the first file is uploaded. The transformation scales it to 480 pixels wide,
            // and because the public id is chosen here, the url can be rebuilt below without
            // reading the upload response.
            cloudinary.uploader().upload(file[0],
                    ObjectUtils.asMap("transformation", new Transformation().width(480),
                            "public_id", public_id));

            //build the jpg url from the generated id
            url = cloudinary.url().generate(public_id + ".jpg");

            return url;

        } catch (IOException e) {
            e.printStackTrace();
            // the error toast and dismissing are done on the UI thread in makeRequest
            return null;
        }
    }

    @Override
    protected void onPostExecute(String url) {
        super.onPostExecute(url);

        //Start creating the request to save in firebase
        makeRequest(url);
    }

    @Override
    protected void onCancelled() {
        Log.e("CANCELLED", "Charge");
        super.onCancelled();
    }

    private void makeRequest(String url) {
        // A null url from a failed upload counts as empty, so it takes the error branch.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "We experienced an error. Please try again.", Toast.LENGTH_LONG).show();
        } else {
            // The user's id, name and email come from the provider data of the current Firebase
            // auth session.
            String user_id = (String) RequestManager.getBaseUrl().getAuth().getProviderData().get("id");
            String user_name = (String) RequestManager.getBaseUrl().getAuth().getProviderData().get("displayName");
            String user_email = (String) RequestManager.getBaseUrl().getAuth().getProviderData().get("email");
            // Locale.US keeps the month digits and the AM/PM marker independent of the device
            // language.
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss aa", Locale.US);
            Calendar cal = Calendar.getInstance();

            Map<String, Object> map = new HashMap<>();
            map.put("uploadTime", dateFormat.format(cal.getTime()));
            map.put("userId", user_id);
            map.put("userName", user_name);
            map.put("userEmail", user_email);
            map.put("userUploadImage", url);
            map.put("userItemName", itemName);
            map.put("userItemCategory", category);
            // An absent or empty description is stored as an empty string.
            map.put("userMoreDetails", TextUtils.isEmpty(moreDetails) ? "" : moreDetails);

            // push creates a new child with a unique, time-ordered key. Reading that key before
            // setValue lets the record carry its own key as itemKey.
            Firebase firebase = RequestManager.getUploads().push();

            map.put("itemKey", firebase.getKey());
            firebase.setValue(map);

            Toast.makeText(context, "Success! We'll post your stuff and email you when its up.", Toast.LENGTH_LONG).show();
            // The activity is only finished on the success branch, so after an error the user
            // stays on the current screen to try again.
            context.finish();
        }

        dismissLoading();
    }

    /**
     * This method handles all the loading behavior
     */
    public void showLoginLoading() {
        // Both flags stop the user from dismissing the dialog while the upload runs.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The custom layout is set after show because ProgressDialog builds its own content when
        // it is first shown, which would replace a view set earlier.
        progressDialog.setContentView(R.layout.include_progress_view);
    }

    private void dismissLoading() {
        // The null and isShowing checks let this run when the dialog was never shown or is already
        // closed.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
