/*
 * Shows an item's photos read-only, one per row at full width. onCreate takes the Items_Model from
 * the "obj" parcelable extra, titles the toolbar with its name, and binds each Images_Model in its
 * image list to a plain ImageView that Glide loads from the entry's imageurl.
 */
package com.gallero.kettlelend;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * Read-only list of an item's photos, full width. The item comes in the "obj" extra, as
 * ItemDetails and ItemDetails_View send it.
 */
public class ImageListing_View extends AppCompatActivity {

    Items_Model item;
    List<Images_Model> images;
    CommonFunction cf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagelisting_view);
        cf = new CommonFunction(this);

        // Needs the extras to exist and to hold "obj"; there is no fallback if they don't.
        item = getIntent().getExtras().getParcelable("obj");
        // The list is set once and never changed on this screen, so the adapter never needs
        // notifying.
        images = item.get_arraylistimages();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(item.get_name());
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView iv = new ImageView(ImageListing_View.this);
                iv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // With MATCH_PARENT width and WRAP_CONTENT height, adjustViewBounds gives each row
                // the height that keeps the photo's aspect ratio.
                iv.setAdjustViewBounds(true);
                // The bottom padding makes the gap between rows.
                iv.setPadding(0, 0, 0, cf.DP(8));
                return new RecyclerView.ViewHolder(iv) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Only imageurl is used, whatever the entry's type. DiskCacheStrategy.ALL keeps
                // downloaded data on disk, so scrolling back to a photo does not fetch it again.
                Glide.with(ImageListing_View.this).load(images.get(position).get_imageurl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) holder.itemView);
            }

            @Override
            public int getItemCount() {
                return images.size();
            }
        });
    }
}
