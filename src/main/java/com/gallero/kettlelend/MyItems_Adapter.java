/*
 * Binds a JSONArray of item objects to list rows in a RecyclerView, one row per array element. The
 * constructor stores the array and creates the CommonFunction whose medium typeface each
 * MyViewHolder applies to its name text, so holders can only be built through an adapter instance.
 * onCreateViewHolder inflates myitems_customview for each new row. onBindViewHolder reads the
 * element at the row's position, shows or hides the sold image and each option check box from
 * string flags equal to "1", sets the name, and starts a Glide load of the item's image.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyItems_Adapter extends RecyclerView.Adapter<MyItems_Adapter.MyViewHolder> {
    private Activity activity;
    private LayoutInflater inflater = null;
    Shared_Preference shardPreference = null;
    Context context;
    /**
     * The array behind every row. It must not be null, because getItemCount calls length() on it
     * directly, and each element must be a JSON object holding every key that onBindViewHolder
     * reads.
     */
    JSONArray jarr;
    /**
     * Created in the constructor; every MyViewHolder reads its tfmedium typeface while it is being
     * built, so it has to be set before the first holder exists.
     */
    CommonFunction cf;

    /**
     * Looks up each child view once, when a row is inflated, so each bind only sets values on
     * these cached references. As an inner class it reads cf from the adapter that creates it.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivimage;
        public CheckBox cbborrow,cbbuy,cbrent,cbsell,cblend,cbrentout,cbnotavailable;
        public TextView tvitemname;
        public  ProgressBar progressBar;
        public  ImageView ivsold;

        public MyViewHolder(View view) {
            super(view);
            ivimage=(ImageView)view.findViewById(R.id.ivimage);
            tvitemname=(TextView)view.findViewById(R.id.tvitemname);
            cbborrow=(CheckBox)view.findViewById(R.id.cbborrow);
            cbbuy=(CheckBox)view.findViewById(R.id.cbbuy);
            cbrent=(CheckBox)view.findViewById(R.id.cbrent);
            cbsell=(CheckBox)view.findViewById(R.id.cbsell);
            cblend=(CheckBox)view.findViewById(R.id.cblend);
            cbrentout=(CheckBox)view.findViewById(R.id.cbrentout);
            cbnotavailable=(CheckBox)view.findViewById(R.id.cbnotavailable);
            progressBar=(ProgressBar)view.findViewById(R.id.progress);
            ivsold=(ImageView)view.findViewById(R.id.ivsold);

            tvitemname.setTypeface(cf.tfmedium);
        }
    }
    public MyItems_Adapter(Activity activity, JSONArray jarr) {
        this.activity = activity;
        this.jarr = jarr;
        // Rows are inflated from the parent's context in onCreateViewHolder.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cf=new CommonFunction(activity);
        shardPreference=new Shared_Preference(activity);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's root size attributes are applied.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.myitems_customview, parent, false);



        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        JSONObject json_data=null;
        try {
            // RecyclerView passes positions from 0 to jarr.length() - 1, so this fails only if
            // that element is not a JSON object. json_data then stays null, nothing below runs,
            // and a recycled row keeps whatever its previous bind left on it.
            json_data = jarr.getJSONObject(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            if(json_data!=null)
            {
                // Unused fields are still read so that a missing key fails the whole item
                json_data.getString("itemid");
                json_data.getString("userid");
                final String name=json_data.getString("name");
                json_data.getString("brand");
                json_data.getString("description");
                final String borrow=json_data.getString("borrow");
                final String buy=json_data.getString("buy");
                final String rent=json_data.getString("rent");
                final String sell=json_data.getString("sell");
                final String lend=json_data.getString("lend");
                final String rentout=json_data.getString("rentout");
                // Only these seven option flags are read here; this row layout reads no "giveaway"
                // or "gave" key, so an element without them still binds.
                final String notavailable=json_data.getString("notavailable");
                json_data.getString("sale_price");
                json_data.getString("rental_price");
                json_data.getString("from_duration");
                json_data.getString("to_duration");
                json_data.getString("max_time");
                final String image_url=json_data.getString("image_url");
                json_data.getString("created_datetime");
                // All reads come before the first view update, so a JSONException from any of them
                // skips every update below and leaves a recycled row showing its previous item.
                String sold=json_data.getString("sold");
                /**
                 * Visibility of sold image
                 */
                if(sold.equals("1"))
                {
                    // Only the exact string "1" counts; "0", "true" or "1.0" all take the else
                    // branch and hide the image.
                    holder.ivsold.setVisibility(View.VISIBLE);

                }
                else
                {

                    holder.ivsold.setVisibility(View.GONE);
                }
                /**
                 * Set name in Text view
                 */
                holder.tvitemname.setText(name);
                /**
                 * Show a check box for each option set on the item
                 */
                if(sell.equals("1")){
                    // Each box is set in both branches so a recycled row never keeps a box shown
                    // for an earlier item. The seven checks are independent, so any number of
                    // boxes can be visible at once, e.g. sell and lend both "1" shows two.
                    holder.cbsell.setVisibility(View.VISIBLE);
                }
                else{
                    holder.cbsell.setVisibility(View.GONE);
                }
                if(lend.equals("1")){
                    holder.cblend.setVisibility(View.VISIBLE);
                }
                else{
                    holder.cblend.setVisibility(View.GONE);
                }
                if(rentout.equals("1")){
                    holder.cbrentout.setVisibility(View.VISIBLE);
                }
                else{
                    holder.cbrentout.setVisibility(View.GONE);
                }
                if(notavailable.equals("1")){
                    holder.cbnotavailable.setVisibility(View.VISIBLE);
                }
                else{
                    holder.cbnotavailable.setVisibility(View.GONE);
                }
                if(borrow.equals("1")){
                    holder.cbborrow.setVisibility(View.VISIBLE);
                }
                else{
                    holder.cbborrow.setVisibility(View.GONE);
                }
                if(buy.equals("1")){
                    holder.cbbuy.setVisibility(View.VISIBLE);
                }
                else{
                    holder.cbbuy.setVisibility(View.GONE);
                }
                if(rent.equals("1")){
                    holder.cbrent.setVisibility(View.VISIBLE);
                }
                else{
                    holder.cbrent.setVisibility(View.GONE);
                }

                /**
                 * Set Image
                 */
                Glide.with(activity)
                        .load(image_url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            // Glide.with(activity) ties the request to the activity's lifecycle,
                            // and DiskCacheStrategy.ALL keeps both the source and the resized
                            // image on disk. Returning false from both callbacks leaves Glide to
                            // handle the failure itself and to set the loaded drawable on ivimage.
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                holder.progressBar.setVisibility(View.VISIBLE);
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // The progress bar is changed only in these two callbacks; binding
                                // never resets it, so its state carries over when a row is
                                // recycled.
                                holder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(holder.ivimage);
            }
        } catch (JSONException e) {
            // Reached when a key is missing; since no view was updated yet, the row is left
            // exactly as it was.
            e.printStackTrace();
        }

    }



    @Override
    public int getItemCount() {
        // Read on each call, so changes to jarr reach the list only once the caller notifies the
        // adapter.
        return jarr.length();
    }




}
