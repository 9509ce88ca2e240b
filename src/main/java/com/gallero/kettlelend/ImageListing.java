/*
 * Lets the user review and change the shared photo list AddItems.mImages, editing that same list
 * object in place. onCreate builds a two-column grid whose adapter reads straight from the list.
 * Removing a tile, or an ImageCompression task finishing, changes the list and then calls
 * Show_Images, which refreshes the grid and hides the add button at five photos. New photos come
 * from AlbumSelectActivity (request 2000) or from the camera (request 2, after permission request
 * 104 when needed), and each chosen file goes through ImageCompression before it is added.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.support.ButtonFlat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reviews the photos held in AddItems.mImages: each can be removed, and more can be added from
 * the gallery or the camera up to five in all. The caller redraws from the same list on return.
 */
public class ImageListing extends AppCompatActivity {

    RecyclerView recyclerView;
    ButtonFlat btnadd;
    CommonFunction cf;
    /**
     * Set by Camera_Open and read back in onActivityResult to find the photo the camera wrote, so
     * it has to be held in a field across the camera round trip.
     */
    Uri CapturedImageURI;
    /**
     * The same list object as AddItems.mImages, so every add and remove here is seen by AddItems
     * without passing any result data.
     */
    List<Images_Model> mImages = AddItems.mImages;
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagelisting);
        cf = new CommonFunction(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Photos");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.imagelisting_customview, parent, false);
                return new RecyclerView.ViewHolder(v) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                Images_Model im = mImages.get(position);
                ImageView ivimage = (ImageView) holder.itemView.findViewById(R.id.ivimage);
                // "local" entries load from their file on this device; any other type loads from
                // imageurl.
                Glide.with(ImageListing.this).load(im.get_type().equals("local") ? im.get_filepath() : im.get_imageurl())
                        .centerCrop().into(ivimage);
                holder.itemView.findViewById(R.id.tvremove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time instead of using the bound position,
                        // because earlier removals shift later items. A holder that no longer has
                        // a position is skipped, so a quick second tap does not remove a
                        // neighbour.
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            mImages.remove(pos);
                            Show_Images();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mImages.size();
            }
        };
        recyclerView.setAdapter(adapter);

        btnadd = (ButtonFlat) findViewById(R.id.btnadd);
        btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Add_Photo_Dialog();
            }
        });
        // Run once at start so the add button is already hidden when the list arrives holding five
        // photos.
        Show_Images();
    }

    private void Show_Images() {
        // The whole grid is redrawn, since any removal or addition shifts the positions after the
        // changed item.
        adapter.notifyDataSetChanged();
        // Five is the cap; the gallery limit below and the check in ImageCompression.onPostExecute
        // use the same number.
        btnadd.setVisibility(mImages.size() >= 5 ? View.GONE : View.VISIBLE);
    }

    private void Add_Photo_Dialog() {
        new AlertDialog.Builder(this).setItems(new String[]{"Gallery", "Camera"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(ImageListing.this, AlbumSelectActivity.class);
                    // The picker may return only as many photos as still fit, e.g. three when two
                    // are already listed.
                    intent.putExtra("limit", 5 - mImages.size());
                    startActivityForResult(intent, 2000);
                } else if (AddItems.hasPermissions(ImageListing.this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Camera_Open();
                } else {
                    ActivityCompat.requestPermissions(ImageListing.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
                }
            }
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result array follows the order of the request, camera then storage, so both of the
        // first two entries must be granted. An array shorter than two, as when the request is
        // cancelled, counts as refused.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            Camera_Open();
        } else {
            cf.show_toast(getResources().getString(R.string.lbl_additems_permissions));
        }
    }

    private void Camera_Open() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
        // Inserting a MediaStore row gives a content URI for the camera app to write the full-size
        // photo to; without EXTRA_OUTPUT only a small thumbnail comes back in the result.
        CapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CapturedImageURI);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery result: each returned path is compressed by its own task, and each task adds its
        // photo when it finishes.
        if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("images");
            for (int i = 0; i < images.size(); i++) {
                new ImageCompression().execute(images.get(i).path);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK && CapturedImageURI != null) {
            // The DATA column holds the file path behind the content URI, which ImageCompression
            // needs because it decodes from a file path.
            Cursor cursor = getContentResolver().query(CapturedImageURI, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    new ImageCompression().execute(cursor.getString(0));
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Always RESULT_OK, also for the toolbar arrow, so the caller redraws from the shared list
        // after every visit.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes a JPEG copy at most 1280 px on its longer side, turned upright by its EXIF
     * orientation, and adds it to the list as a "local" image.
     */
    class ImageCompression extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... paths) {
            try {
                // The first pass reads only the dimensions, without allocating pixels, so the
                // sample size can be chosen before the real decode.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(paths[0], options);
                int sample = 1;
                // The sample doubles while one more halving would still leave the longer side at
                // 1280 or above. Example: 4000x3000 gives 4000/2 = 2000, so sample becomes 2; then
                // 4000/4 = 1000 stops the loop, and the image decodes at about 2000x1500. If the
                // bounds could not be read they are not positive, and the loop does not run.
                while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= 1280) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                Bitmap bmp = BitmapFactory.decodeFile(paths[0], options);
                // Final step down to 1280 on the longer side: 2000x1500 gives 1280/2000 = 0.64, so
                // 1280x960. The min with 1 keeps small photos from being enlarged. If decoding
                // failed, bmp is null and the resulting exception lands in the catch below.
                float scale = Math.min(1f, 1280f / Math.max(bmp.getWidth(), bmp.getHeight()));
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                int orientation = new ExifInterface(paths[0]).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                // Turns the EXIF orientation codes into clockwise degrees so the saved JPEG shows
                // upright. A missing tag reads as 0 and leaves the image unrotated.
                matrix.postRotate(orientation == 6 ? 90 : orientation == 3 ? 180 : orientation == 8 ? 270 : 0);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                File dir = new File(Environment.getExternalStorageDirectory() + "/Kettle/Files/Compressed");
                dir.mkdirs();
                // nanoTime keeps file names distinct when several tasks save one after another.
                File file = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
                return file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                // null makes onPostExecute show the corrupted-file toast instead of adding an
                // entry.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (path == null) {
                cf.show_toast(getResources().getString(R.string.lbl_additems_filecorrupted));
            } else if (mImages.size() < 5) {
                Images_Model im = new Images_Model();
                im.set_filepath(path);
                im.set_type("local");
                im.set_imageurl("");
                // Local entries get an id of "local" plus nanoTime, so each one is distinct, and
                // imageurl is left empty.
                im.set_imageid("local" + System.nanoTime());
                mImages.add(im);
                Show_Images();
            }
        }
    }
}
