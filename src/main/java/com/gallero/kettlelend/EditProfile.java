/*
 * Edits the profile kept in Shared_Preference. Names and e-mail are sent on Save, and the picture
 * is replaced from the gallery or camera, or removed. Each change runs one Profile_Server task
 * that posts to the chosen endpoint and, on success, writes the new values back to the stored
 * profile. A picked or captured picture is first shrunk in onActivityResult and saved to a cache
 * file, which is then uploaded. Saving names ends with onBackPressed, which opens MyProfile again;
 * a picture change reloads the picture in place.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.support.ButtonRectangle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the stored profile: names and e-mail (updateprofile) and the picture (updateprofileimage,
 * removeprofilepicture). MyProfile finishes when it opens this screen, so every way out starts
 * MyProfile again.
 */
public class EditProfile extends AppCompatActivity {
    CommonFunction cf;
    Shared_Preference shardPreference = null;
    RoundedImageView ivprofileimage;
    ProgressBar progressBar;
    EditText etfirstname, etlastname, etemail;
    TextView tvphone;
    ButtonRectangle btnsave;
    BottomSheetDialog dialog;
    /**
     * The MediaStore row the camera writes into, set by Camera_Open and read in onActivityResult
     * for request code 2.
     */
    Uri CapturedImageURI;

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Edit Profile");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editprofile);
        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);
        initToolBar();
        ivprofileimage = (RoundedImageView) findViewById(R.id.ivprofileimage);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        etfirstname = (EditText) findViewById(R.id.etfirstname);
        etlastname = (EditText) findViewById(R.id.etlastname);
        etemail = (EditText) findViewById(R.id.etemail);
        tvphone = (TextView) findViewById(R.id.tvphone);
        btnsave = (ButtonRectangle) findViewById(R.id.btnsave);

        // The fields start from the stored profile. The phone is shown read-only and is sent back
        // unchanged on save.
        etfirstname.setText(shardPreference.getfirstname());
        etlastname.setText(shardPreference.getlastname());
        etemail.setText(shardPreference.getemail());
        tvphone.setText(shardPreference.getphone());
        Show_Profile_Image();

        ivprofileimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Image_Picker_Dialog();
            }
        });
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: an empty first name, then an invalid e-mail. The last name
                // may be empty.
                if (etfirstname.getText().toString().trim().equals(""))
                    cf.show_toast(getResources().getString(R.string.lbl_editprofile_firstname));
                else if (!cf.eMailValidation(etemail.getText().toString().trim()))
                    cf.show_toast(getResources().getString(R.string.lbl_editprofile_email));
                else
                    new Profile_Server(AppConfig.updateprofile, null).execute();
            }
        });
    }

    /** The progress bar turns while the stored picture loads; with none, the load fails at once. */
    private void Show_Profile_Image() {
        progressBar.setVisibility(View.VISIBLE);
        Glide.with(this).load(shardPreference.getprofileimage()).diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivprofileimage);
    }

    /** The picture sheet: Gallery, Camera, and "Remove Photo" while a picture is stored. */
    private void Image_Picker_Dialog() {
        // Each choice's second string is only a key matched in onClick, so the labels can change
        // without affecting the branches.
        final List<TellaFriend_Model> mItems = new ArrayList<TellaFriend_Model>();
        String[][] choices = {{"Gallery", "com.android.gallery"}, {"Camera", "com.android.camera"}, {"Remove Photo", "com.removephoto"}};
        // The loop runs 2 times when no picture is stored, leaving out "Remove Photo", and 3 times
        // otherwise.
        for (int i = 0; i < (shardPreference.getprofileimage().equals("") ? 2 : 3); i++) {
            TellaFriend_Model cm = new TellaFriend_Model();
            cm.setItem(choices[i][0]);
            cm.setPackageName(choices[i][1]);
            mItems.add(cm);
        }
        View sheetView = getLayoutInflater().inflate(R.layout.tellafriend_bottomsheet, null);
        TextView tvshare = (TextView) sheetView.findViewById(R.id.tvshare);
        tvshare.setText("Complete using");
        tvshare.setTypeface(cf.tfmedium);
        RecyclerView recyclerView = (RecyclerView) sheetView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new TellaFriend_Adapter(this, mItems));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                String packname = mItems.get(position).getPackageName();
                // The sheet closes before the chosen action starts, so it does not stay on screen
                // behind the picker or camera.
                dialog.dismiss();
                if (packname.equals("com.android.gallery")) {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(i, 1);
                } else if (packname.equals("com.android.camera")) {
                    // The camera path needs both permissions. Request code 2 is the file's only
                    // permission request, so onRequestPermissionsResult does not check the code.
                    String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (ActivityCompat.checkSelfPermission(EditProfile.this, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(EditProfile.this, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED)
                        Camera_Open();
                    else
                        ActivityCompat.requestPermissions(EditProfile.this, PERMISSIONS, 2);
                } else {
                    // Only "Remove Photo" reaches this branch; it sends no file.
                    new Profile_Server(AppConfig.removeprofilepicture, null).execute();
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheetView);
        dialog.show();
    }

    private void Camera_Open() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
        // Creates an empty image entry for the camera to fill. With EXTRA_OUTPUT set, the result
        // Intent carries no image data, which is why the URI is kept in a field.
        CapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CapturedImageURI);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both permissions must be granted. A partial grant or a cancelled request, where
        // grantResults has fewer than two entries, shows the toast.
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            Camera_Open();
        else
            cf.show_toast(getResources().getString(R.string.lbl_editprofile_camera_permission));
    }

    /** A picked (1) or taken (2) picture is scaled to at most 1280 px, saved as JPEG and uploaded. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the gallery result (1) needs data; the camera (2) reports through CapturedImageURI,
        // so its data may be null.
        if (resultCode != RESULT_OK || (requestCode == 1 && data == null)) return;
        try {
            Uri uri = requestCode == 1 ? data.getData() : CapturedImageURI;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the size. The stream is used up, so it is reopened for the
            // real decode.
            o.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            // Doubles the sample size until the longer side divided by it is at most 2560. For
            // 4000×3000 that stops at 2, giving 2000×1500, and keeps memory low before the exact
            // scale.
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 2560) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(in, null, o);
            in.close();
            // Shrinks so the longer side is at most 1280, never enlarging: 2000×1500 gives scale
            // 0.64 and 1280×960, while 800×600 keeps scale 1.
            float scale = Math.min(1f, 1280f / Math.max(bm.getWidth(), bm.getHeight()));
            bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale), true);
            // Always the same cache file, so each upload overwrites the previous one.
            File file = new File(getCacheDir(), "profile.jpg");
            FileOutputStream out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            // Any failure in reading, decoding or writing falls to the catch and shows the
            // file-corrupted toast instead of uploading.
            new Profile_Server(AppConfig.updateprofileimage, file).execute();
        } catch (Exception e) {
            e.printStackTrace();
            cf.show_toast(getResources().getString(R.string.lbl_editprofile_filecorrupted));
        }
    }

    @Override
    public void onBackPressed() {
        // MyProfile is started again before this screen finishes.
        startActivity(new Intent(EditProfile.this, MyProfile.class));
        finish();
    }


    /** One profile call: the endpoint decides the parts sent and what a success stores. */
    class Profile_Server extends AsyncTask<Void, String, String> {
        /**
         * endpoint chooses the parts sent and what a success stores. The text fields are read in
         * the constructor, on the main thread, before doInBackground runs elsewhere.
         */
        String response = "", endpoint, firstname, lastname, email;
        File file;

        Profile_Server(String endpoint, File file) {
            this.endpoint = endpoint;
            this.file = file;
            firstname = etfirstname.getText().toString().trim();
            lastname = etlastname.getText().toString().trim();
            email = etemail.getText().toString().trim();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                HttpPost httpPost = new HttpPost(endpoint);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // Only updateprofile sends names, e-mail and phone. The picture calls send just
                // the credentials, the optional file and the version fields.
                if (endpoint.equals(AppConfig.updateprofile)) {
                    multipartEntity.addPart("firstname", new StringBody(firstname));
                    multipartEntity.addPart("lastname", new StringBody(lastname));
                    multipartEntity.addPart("email", new StringBody(email));
                    multipartEntity.addPart("phone", new StringBody(shardPreference.getphone()));
                }
                // A file is present only for updateprofileimage, from onActivityResult.
                if (file != null)
                    multipartEntity.addPart("uploaded_file", new FileBody(file));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));
                httpPost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                // The body goes to the response field; "error" marks a missing body or any
                // exception below.
                if (is != null) response = CommonFunction.convertInputStreamToString(is);
                else response = "error";
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            cf.progressdialog.dismiss("");
            // "error" means the server was not reached or its body could not be read; any other
            // text is parsed as JSON.
            if (response.equals("error")) cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    if (status.equals("true")) {
                        cf.show_toast(json.getString("error_msg"));
                        // After saving names the screen closes through onBackPressed. After a
                        // picture change it stays open and reloads the picture.
                        if (endpoint.equals(AppConfig.updateprofile)) {
                            shardPreference.setfirstname(firstname);
                            shardPreference.setlastname(lastname);
                            shardPreference.setemail(email);
                            onBackPressed();
                        } else {
                            // updateprofileimage answers the new picture's URL; removal answers none.
                            shardPreference.setprofileimage(json.optString("profile_image"));
                            Show_Profile_Image();
                        }
                    } else if (status_code.equals("403")) new UpdateAppDialog(EditProfile.this).DialogUpdate();
                    else if (status_code.equals("204")) new InvalidAccessToken(EditProfile.this).ShowSessionOut();
                    else if (status_code.equals("402")) {
                        // Both fields are read with getString, so a 402 reply lacking either goes
                        // to the catch.
                        String subscription_message = json.getString("subscription_message");
                        json.getString("expiry_datetime");
                        Intent iexpirydialog = new Intent(EditProfile.this, ExpiryDialog.class);
                        iexpirydialog.putExtra("classname", "");
                        iexpirydialog.putExtra("subscription_message", subscription_message);
                        startActivity(iexpirydialog);
                    } else cf.show_toast(json.getString("error_msg"));
                } catch (JSONException e) {
                    // The parse-failure toast depends on the endpoint: one for the profile update,
                    // one for both picture calls.
                    e.printStackTrace();
                    cf.show_toast(getResources().getString(endpoint.equals(AppConfig.updateprofile) ? R.string.lbl_editprofile_update : R.string.lbl_editprofile_image));
                }
            }
        }
    }
}
