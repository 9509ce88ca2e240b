/*
 * Binds a list of Items_Model entries to grid cards in a RecyclerView. For each position it shows
 * a SOLD or GAVE badge, the name with its quantity, and up to five pictures that Glide loads into
 * the first still-hidden image slots. It also picks a label and an image-area height from the
 * item's availability flags. MyViewHolder looks up the card's child views once and keeps the image
 * area's inflated layout params, which each bind restores before the flag checks may replace them.
 * The item list is kept by reference from the constructor, and the constructor must set cf before
 * any holder is built, because the holder constructor reads typefaces from it.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

/**
 * One card per list entry and a single card layout; the viewType argument of onCreateViewHolder is
 * ignored.
 */
public class MyItems_Adapter_Grid_UsingModel extends RecyclerView.Adapter<MyItems_Adapter_Grid_UsingModel.MyViewHolder> {

    private LayoutInflater inflater = null;
    private Activity activity;
    /**
     * Assigned, not copied, so getItemCount and onBindViewHolder see the caller's list as it is
     * now. Every entry, its image list and each flag string read during binding must be non-null.
     */
    List<Items_Model> My_Items;
    Context context;
    CommonFunction cf;

    Shared_Preference shardPreference = null;

    /**
     * The activity both scopes the Glide requests and builds cf and the shared-preference helper.
     */
    public MyItems_Adapter_Grid_UsingModel(Activity activity, List<Items_Model> My_Items) {
        this.activity = activity;
        this.My_Items = My_Items;
        inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // cf must exist before RecyclerView asks for the first holder, since MyViewHolder's
        // constructor and every bind read from it.
        cf = new CommonFunction(activity);
        shardPreference = new Shared_Preference(activity);
    }

    @Override
    public MyItems_Adapter_Grid_UsingModel.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the card layout params suited to the
        // RecyclerView. It also leaves the view unattached, because RecyclerView adds the child
        // itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.myitems_customview_grid, parent, false);
        return new MyViewHolder(itemView);    }

    /**
     * holder is final because the Glide listeners below capture it and run later, once an image
     * has loaded or failed, after this method has returned.
     */
    @Override
    public void onBindViewHolder(final MyItems_Adapter_Grid_UsingModel.MyViewHolder holder, int position) {

        // The image loop only fills image views whose visibility is GONE and never hides them
        // again, so a holder reused for another item would keep the earlier item's filled slots.
        // Marking it non-recyclable stops RecyclerView from handing this holder to another
        // position.
        holder.setIsRecyclable(false);
        final Items_Model itemsModel = My_Items.get(position);

        // sold is checked first, so an item with both sold and gave equal to "1" shows SOLD. gave
        // is only read when sold is not "1", but sold must always be non-null because equals is
        // called on it.
        if(itemsModel.get_sold().equals("1")){
            holder.cardView2.setVisibility(View.VISIBLE);
            holder.tvsold.setText("SOLD");
        }else if(itemsModel.get_gave().equals("1")){
            holder.cardView2.setVisibility(View.VISIBLE);
            holder.tvsold.setText("GAVE");
        }else{
            // Both visibility and text are reset so that an earlier bind of this holder cannot
            // leave a badge showing.
            holder.cardView2.setVisibility(View.GONE);
            holder.tvsold.setText("");
        }

        // For a name "Lamp" and quantity 2 the text is "Lamp(2)", with no space before the
        // parenthesis.
        holder.tvitemname.setText(itemsModel.get_name() + "(" + itemsModel.get_quantity() +")");

        List<Images_Model> allImages = itemsModel.get_arraylistimages();
        // With 0, 1 or 2 images only llimage1 is shown; with 3 or more llimage2 is shown as well.
        // For example, 2 images take the first branch and 3 take the second.
        if(allImages.size()<3){
            holder.llimage1.setVisibility(View.VISIBLE);
            holder.llimage2.setVisibility(View.GONE);

            // ivimage1 gets cf.DP(10) for its first two corner values and 0 for the last two.
            holder.ivimage1.setCornerRadius(cf.DP(10), cf.DP(10), 0, 0);
        }else{
            holder.llimage1.setVisibility(View.VISIBLE);
            holder.llimage2.setVisibility(View.VISIBLE);

            // With both rows shown, the first corner value goes to ivimage1 and the second to
            // ivimage3, and the other corners stay 0.
            holder.ivimage1.setCornerRadius(cf.DP(10), 0, 0, 0);
            holder.ivimage3.setCornerRadius(0, cf.DP(10), 0, 0);
        }

        // Each image goes into the first image view that is still hidden
        for(int i=0;i<allImages.size();i++){
            final Images_Model imagesModel = allImages.get(i);

            // Trace, if all five views start GONE: three images go to ivimage1, ivimage2 and
            // ivimage3, and ivimage4 and ivimage5 are left untouched. A view already visible when
            // the loop starts is skipped. Once all five are visible, any further image, such as a
            // sixth, is not loaded at all.
            if(holder.ivimage1.getVisibility()==View.GONE){
                holder.ivimage1.setVisibility(View.VISIBLE);
                // Glide.with(activity) ties the request to the activity's lifecycle.
                // DiskCacheStrategy.ALL keeps both the downloaded source and the resized result on
                // disk, so showing the card again does not need a fresh download.
                Glide.with(activity)
                    .load(imagesModel.get_imageurl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        // A failed load also hides the spinner. Returning false lets Glide carry
                        // on with its normal error handling for the target.
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        // Returning false means the listener has not set the drawable itself, so
                        // Glide puts it into ivimage1. The holder has one progressBar for all five
                        // images, so whichever request finishes first hides it. With no images no
                        // request runs, and the bar keeps its inflated visibility.
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.ivimage1);

            }else if(holder.ivimage2.getVisibility()==View.GONE){
                // This and the three branches after it repeat the ivimage1 request with the same
                // cache setting and listener, changing only the target view. All five share the
                // one progressBar.
                holder.ivimage2.setVisibility(View.VISIBLE);
                Glide.with(activity)
                    .load(imagesModel.get_imageurl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.ivimage2);
            }else if(holder.ivimage3.getVisibility()==View.GONE){
                holder.ivimage3.setVisibility(View.VISIBLE);
                Glide.with(activity)
                    .load(imagesModel.get_imageurl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.ivimage3);
            }else if(holder.ivimage4.getVisibility()==View.GONE){
                holder.ivimage4.setVisibility(View.VISIBLE);
                Glide.with(activity)
                    .load(imagesModel.get_imageurl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.ivimage4);
            }else if(holder.ivimage5.getVisibility()==View.GONE){
                holder.ivimage5.setVisibility(View.VISIBLE);
                Glide.with(activity)
                    .load(imagesModel.get_imageurl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.ivimage5);
            }
        }

        // These checks are independent ifs, not an else-if chain. Every matching block runs, and
        // the last one decides both the label and the image-area height. Larger combinations sit
        // after their subsets so they override them. For example, with only sell, lend and rentout
        // set, the label passes through "Sell", "Lend", "Rentout", "Sell, Lend", "Sell, Rentout"
        // and "Lend, Rentout" before ending as "Sell, Lend, Rentout" at cf.DP(200). Moving a block
        // changes which one wins. If no flag equals "1", the label is empty and llimage keeps the
        // layout params it was inflated with. Each flag must be non-null, because equals is
        // called on it.
        holder.tvitemtype.setText("");
        // Restoring the params captured in MyViewHolder's constructor undoes a height left by an
        // earlier bind of this holder before the checks below may set a new one.
        holder.llimage.setLayoutParams(holder.llimageparams);
        // Single-flag heights: Sell cf.DP(120), Lend and Rentout cf.DP(160), Give Away cf.DP(100),
        // Not Available cf.DP(75), and Borrow, Buy and Rent cf.DP(90). Every block keeps the width
        // at MATCH_PARENT and varies only the height.
        if (itemsModel.get_sell().equals("1")) {
            holder.tvitemtype.setText("Sell");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(120));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_lend().equals("1")) {
            holder.tvitemtype.setText("Lend");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_rentout().equals("1")) {
            holder.tvitemtype.setText("Rentout");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_giveaway().equals("1")) {
            holder.tvitemtype.setText("Give Away");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(100));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        // The borrow-group singles run after all sell-group singles, so mixing groups follows the
        // same last-wins rule. With only sell and borrow set, "Sell" at cf.DP(120) is replaced by
        // "Borrow" at cf.DP(90). No pair block matches that mix, so "Borrow" stays.
        if (itemsModel.get_borrow().equals("1")) {
            holder.tvitemtype.setText("Borrow");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(90));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_buy().equals("1")) {
            holder.tvitemtype.setText("Buy");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(90));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_rent().equals("1")) {
            holder.tvitemtype.setText("Rent");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(90));
            holder.llimage.setLayoutParams(params);
        }
        // Sell-group pairs: any pair that includes Not Available drops the height to cf.DP(75).
        // The others use cf.DP(160), except "Sell, Give Away" at cf.DP(120).
        if (itemsModel.get_sell().equals("1") && itemsModel.get_lend().equals("1")) {
            holder.tvitemtype.setText("Sell, Lend");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_sell().equals("1") && itemsModel.get_rentout().equals("1")) {
            holder.tvitemtype.setText("Sell, Rentout");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_sell().equals("1") && itemsModel.get_giveaway().equals("1")) {
            holder.tvitemtype.setText("Sell, Give Away");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(120));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_sell().equals("1") && itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Sell, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_lend().equals("1") && itemsModel.get_rentout().equals("1")) {
            holder.tvitemtype.setText("Lend, Rentout");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_lend().equals("1") && itemsModel.get_giveaway().equals("1")) {
            holder.tvitemtype.setText("Lend, Give Away");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_lend().equals("1") && itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Lend, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_rentout().equals("1") && itemsModel.get_giveaway().equals("1")) {
            holder.tvitemtype.setText("Rentout, Give Away");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_rentout().equals("1") && itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Rentout, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_giveaway().equals("1") && itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Give Away, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        // Three-flag sets that include Not Available, all at cf.DP(75). The four-flag blocks run
        // after them and replace them when a fourth flag also matches.
        if (itemsModel.get_notavailable().equals("1") && itemsModel.get_lend().equals("1") && itemsModel.get_sell().equals("1")) {
            holder.tvitemtype.setText("Sell, Lend, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_notavailable().equals("1") && itemsModel.get_rentout().equals("1") && itemsModel.get_sell().equals("1")) {
            holder.tvitemtype.setText("Sell, Rentout, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_notavailable().equals("1") && itemsModel.get_rentout().equals("1") && itemsModel.get_lend().equals("1")) {
            holder.tvitemtype.setText("Lend, Rentout, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_notavailable().equals("1") && itemsModel.get_giveaway().equals("1") && itemsModel.get_sell().equals("1")) {
            holder.tvitemtype.setText("Sell, Give Away, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_notavailable().equals("1") && itemsModel.get_giveaway().equals("1") && itemsModel.get_lend().equals("1")) {
            holder.tvitemtype.setText("Lend, Give Away, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_notavailable().equals("1") && itemsModel.get_giveaway().equals("1") && itemsModel.get_rentout().equals("1")) {
            holder.tvitemtype.setText("Rentout, Give Away, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        // Four-flag sets with Not Available, each at cf.DP(75). Each must stay ahead of the
        // three-flag blocks without Not Available, which exclude it explicitly so as not to
        // overwrite these.
        if (itemsModel.get_notavailable().equals("1") && itemsModel.get_giveaway().equals("1") && itemsModel.get_lend().equals("1") && itemsModel.get_sell().equals("1")) {
            holder.tvitemtype.setText("Lend , Sell, Give Away, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_notavailable().equals("1") && itemsModel.get_giveaway().equals("1") && itemsModel.get_lend().equals("1") && itemsModel.get_rentout().equals("1")) {
            holder.tvitemtype.setText("Lend , Rentout, Give Away, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_notavailable().equals("1") && itemsModel.get_giveaway().equals("1") && itemsModel.get_sell().equals("1") && itemsModel.get_rentout().equals("1")) {
            holder.tvitemtype.setText("Sell , Rentout, Give Away, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        // The negated Not Available test keeps this cf.DP(160) label from replacing a four-flag
        // Not Available label set above. For example, with giveaway, lend, sell and notavailable
        // set, "Lend , Sell, Give Away, Not Available" at cf.DP(75) survives. Both later
        // sell-group blocks need rentout, so they skip.
        if (itemsModel.get_giveaway().equals("1") && itemsModel.get_lend().equals("1") && itemsModel.get_sell().equals("1") && !itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Lend, Sell, Give Away");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_giveaway().equals("1") && itemsModel.get_lend().equals("1") && itemsModel.get_rentout().equals("1") && !itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Lend, Rentout, Give Away");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_giveaway().equals("1") && itemsModel.get_sell().equals("1") && itemsModel.get_rentout().equals("1") && !itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Sell, Rentout, Give Away");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(160));
            holder.llimage.setLayoutParams(params);
        }
        // Unlike the three blocks above, this one does not exclude Not Available. With
        // notavailable also set, its cf.DP(200) is later replaced by "Sell, Lend, Rentout, Not
        // Available" at cf.DP(75). If giveaway is set as well, the five-flag block has the final
        // word.
        if (itemsModel.get_rentout().equals("1") && itemsModel.get_lend().equals("1") && itemsModel.get_sell().equals("1")) {
            holder.tvitemtype.setText("Sell, Lend, Rentout");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(200));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_rentout().equals("1") && itemsModel.get_lend().equals("1") && itemsModel.get_sell().equals("1") && itemsModel.get_giveaway().equals("1")) {
            holder.tvitemtype.setText("Sell, Lend, Rentout, Give Away");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(200));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_rentout().equals("1") && itemsModel.get_lend().equals("1") && itemsModel.get_sell().equals("1") && itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Sell, Lend, Rentout, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        // With all five sell-group flags set, this is the last sell-group block to match. Its
        // label and cf.DP(75) win unless a borrow-group combination below also matches.
        if (itemsModel.get_rentout().equals("1") && itemsModel.get_lend().equals("1") && itemsModel.get_sell().equals("1") && itemsModel.get_giveaway().equals("1") && itemsModel.get_notavailable().equals("1")) {
            holder.tvitemtype.setText("Sell, Lend, Rentout, Give Away, Not Available");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(75));
            holder.llimage.setLayoutParams(params);
        }
        // Borrow-group combinations all keep cf.DP(90), so among borrow, buy and rent only the
        // label changes. They run last, so a matching pair here replaces any sell-group label,
        // even a five-flag one.
        if (itemsModel.get_borrow().equals("1") && itemsModel.get_buy().equals("1")) {
            holder.tvitemtype.setText("Borrow, Buy");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(90));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_borrow().equals("1") && itemsModel.get_rent().equals("1")) {
            holder.tvitemtype.setText("Borrow, Rent");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(90));
            holder.llimage.setLayoutParams(params);
        }
        if (itemsModel.get_buy().equals("1") && itemsModel.get_rent().equals("1")) {
            holder.tvitemtype.setText("Buy, Rent");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(90));
            holder.llimage.setLayoutParams(params);
        }
        // With all three borrow-group flags set, the label passes through "Borrow, Buy", "Borrow,
        // Rent" and "Buy, Rent" before this final text.
        if (itemsModel.get_borrow().equals("1") && itemsModel.get_buy().equals("1") && itemsModel.get_rent().equals("1")) {
            holder.tvitemtype.setText("Borrow, Buy, Rent");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cf.DP(90));
            holder.llimage.setLayoutParams(params);
        }

    }

    /**
     * The count comes straight from the list held since construction. After the caller changes
     * that list, RecyclerView picks up the new size only once the adapter is notified.
     */
    @Override
    public int getItemCount() {
        return My_Items.size();
    }

    /**
     * An inner, non-static class, so its constructor can read the adapter's cf. It can only be
     * built after the adapter's constructor has run.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView ivimage1,ivimage2, ivimage3, ivimage4, ivimage5;
        public TextView tvitemname, tvitemtype, tvsold;
        public LinearLayout llimage, llimage1, llimage2;
        /**
         * The image area's layout params as inflated, taken before any bind. onBindViewHolder sets
         * them back before applying a flag-based height.
         */
        public ViewGroup.LayoutParams llimageparams;
        public ProgressBar progressBar;

        public CardView cardView2;

        /**
         * Each findViewById result is cast without a check. A missing id leaves a null that fails
         * at the first use, such as getLayoutParams or setTypeface, and a view of another type
         * fails at the cast.
         */
        public MyViewHolder(View view) {
            super(view);
            ivimage1 = (RoundedImageView) view.findViewById(R.id.ivimage1);
            ivimage2 = (RoundedImageView) view.findViewById(R.id.ivimage2);
            ivimage3 = (RoundedImageView) view.findViewById(R.id.ivimage3);
            ivimage4 = (RoundedImageView) view.findViewById(R.id.ivimage4);
            ivimage5 = (RoundedImageView) view.findViewById(R.id.ivimage5);
            tvitemname = (TextView) view.findViewById(R.id.tvitemname);
            tvitemtype = (TextView) view.findViewById(R.id.tvitemtype);
            llimage = (LinearLayout) view.findViewById(R.id.llimage);
            // Read right after lookup, while llimage still carries the params it was inflated
            // with.
            llimageparams = llimage.getLayoutParams();
            llimage1 = (LinearLayout) view.findViewById(R.id.llimage1);
            llimage2 = (LinearLayout) view.findViewById(R.id.llimage2);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            cardView2 = (CardView) view.findViewById(R.id.card_view2);
            tvsold = (TextView) view.findViewById(R.id.tvsold);

            // Typefaces come from the adapter's cf and are applied once, when the holder is built;
            // binding only changes text and visibility.
            tvitemname.setTypeface(cf.tfmedium);
            tvitemtype.setTypeface(cf.tfmediumitalic);
            tvsold.setTypeface(cf.tfmedium);
        }
    }
}
