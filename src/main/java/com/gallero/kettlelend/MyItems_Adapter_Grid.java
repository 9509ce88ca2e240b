/*
 * Binds a JSONArray of item objects to grid cells in a RecyclerView, one cell per element. Each
 * bind reads the element at its position, shows a SOLD or GAVE badge, sets the name, starts a
 * Glide image load, and then picks a type label and an image height from the item's option flags.
 * The label and height come from a long run of independent if blocks applied in order, singles
 * first, then pairs, triples, fours, all five, and finally the borrow, buy and rent combinations,
 * and each match overwrites the one before. MyViewHolder keeps the image's inflated layout params
 * so every bind can restore them before those blocks run.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyItems_Adapter_Grid extends RecyclerView.Adapter<MyItems_Adapter_Grid.MyViewHolder> {
    private Activity activity;
    private LayoutInflater inflater = null;
    Shared_Preference shardPreference = null;
    Context context;
    /**
     * Backs every cell. It must not be null, because getItemCount calls length() on it, and each
     * element must be a JSON object with every key read in onBindViewHolder.
     */
    JSONArray jarr;
    /**
     * MyViewHolder reads three typefaces from it while being built, and the bind code calls cf.DP
     * for every image height it sets.
     */
    CommonFunction cf;

    /**
     * Finds each child view once per inflated cell and applies typefaces from the enclosing
     * adapter's cf, so it can only be built after the adapter's constructor has set cf.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public com.gallero.kettlelend.RoundedImageView ivimage;
        public TextView tvitemname,tvsold,tvitemtype;
        public  ProgressBar progressBar;
        public  CardView cardView2;
        /**
         * The image's layout params as inflated, captured once per holder. onBindViewHolder puts
         * them back on the image before choosing a new height, so a recycled cell does not keep
         * the height chosen for its previous item.
         */
        public ViewGroup.LayoutParams ivimageparams;

        public MyViewHolder(View view) {
            super(view);
            ivimage=(com.gallero.kettlelend.RoundedImageView)view.findViewById(R.id.ivimage);
            // Must be read here, before any bind swaps in a new params object; read later it could
            // hold a height set for another item.
            ivimageparams=ivimage.getLayoutParams();
            tvitemname=(TextView)view.findViewById(R.id.tvitemname);
            tvitemtype=(TextView)view.findViewById(R.id.tvitemtype);
            progressBar=(ProgressBar)view.findViewById(R.id.progress);
            cardView2=(CardView)view.findViewById(R.id.card_view2);
            tvsold=(TextView)view.findViewById(R.id.tvsold);

            tvitemname.setTypeface(cf.tfmedium);
            tvitemtype.setTypeface(cf.tfmediumitalic);
            tvsold.setTypeface(cf.tfmedium);

        }
    }
    public MyItems_Adapter_Grid(Activity activity, JSONArray jarr) {
        this.activity = activity;
        this.jarr = jarr;
        // Cells are inflated from the parent's context instead.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must exist before any holder is built, since each MyViewHolder constructor reads
        // typefaces from it.
        cf=new CommonFunction(activity);
        shardPreference=new Shared_Preference(activity);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the cell itself; the parent is passed so
        // the layout's root size attributes are applied.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.myitems_customview_grid, parent, false);



        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        JSONObject json_data=null;
        try {
            // Fails only if the element at this position is not a JSON object; json_data then
            // stays null, nothing below runs, and a recycled cell keeps its previous content.
            json_data = jarr.getJSONObject(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            if(json_data!=null)
            {
                System.out.println("The position is "+position);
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
                // giveaway and gave are read too, so an element without either key throws here,
                // before any view is updated.
                final String giveaway=json_data.getString("giveaway");
                final String notavailable=json_data.getString("notavailable");
                json_data.getString("sale_price");
                json_data.getString("rental_price");
                json_data.getString("from_duration");
                json_data.getString("to_duration");
                json_data.getString("max_time");
                final String image_url=json_data.getString("image_url");
                json_data.getString("created_datetime");
                String sold=json_data.getString("sold");
                String gave=json_data.getString("gave");
                /**
                 * Visibility of sold / gave badge and text
                 */
                if(sold.equals("1"))
                {
                    // sold is tested first, so an item with both sold and gave "1" shows SOLD. The
                    // else branch hides the badge and clears its text so a recycled cell drops an
                    // earlier badge.
                    holder.cardView2.setVisibility(View.VISIBLE);
                    holder.tvsold.setText("SOLD");
                }
                else if(gave.equals("1"))
                {
                    holder.cardView2.setVisibility(View.VISIBLE);
                    holder.tvsold.setText("GAVE");
                }
                else
                {
                    holder.cardView2.setVisibility(View.GONE);
                    holder.tvsold.setText("");
                }
                holder.tvitemname.setText(name);

                // Glide.with(activity) ties the request to the activity's lifecycle, and into() on
                // a recycled ImageView replaces any request still running for its previous item.
                // DiskCacheStrategy.ALL keeps both the source and the resized image on disk.
                Glide.with(activity)
                        .load(image_url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // The progress bar changes only in these callbacks. After a failed
                                // load it is hidden.
                                // Returning false keeps Glide's own handling of the failure and of
                                // setting the drawable.
                                holder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                holder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(holder.ivimage);
                /**
                 * Text item type on item image; later matches override earlier ones
                 */
                holder.tvitemtype.setText("");
                // Both resets run before any block, so a recycled cell never carries an earlier
                // item's label or image height into this one.
                holder.ivimage.setLayoutParams(holder.ivimageparams);
                if(sell.equals("1")){
                    // The blocks from here to the end run in order, and none of them is exclusive.
                    // Each match overwrites both the label and the image height, so the last
                    // matching block decides both. Example: with sell and lend "1" and the rest
                    // "0", the cell gets "Sell" at cf.DP(120), then "Lend" at cf.DP(160), then
                    // "Sell, Lend" at cf.DP(160), and the last one stays. When no flag is "1",
                    // the label is empty and the image keeps the layout params it was inflated
                    // with.
                    holder.tvitemtype.setText("Sell");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(120));
                    // Each block builds a fresh RelativeLayout.LayoutParams holding only a
                    // MATCH_PARENT width and a height. No other attribute of the inflated params
                    // is copied into it; those come back only when the next bind restores
                    // ivimageparams.
                    holder.ivimage.setLayoutParams(params);
                }
                if(lend.equals("1")){
                    holder.tvitemtype.setText("Lend");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    holder.ivimage.setLayoutParams(params);
                }
                if(rentout.equals("1")){
                    holder.tvitemtype.setText("Rentout");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    holder.ivimage.setLayoutParams(params);
                }
                if(giveaway.equals("1")){
                    holder.tvitemtype.setText("Give Away");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(100));
                    holder.ivimage.setLayoutParams(params);
                }
                if(notavailable.equals("1")){
                    // Example: giveaway and notavailable "1", the rest "0": "Give Away" at
                    // cf.DP(100), then "Not Available" at cf.DP(75), then the pair block "Give
                    // Away, Not Available" at cf.DP(75) further down, which nothing later
                    // replaces.
                    holder.tvitemtype.setText("Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }
                if(borrow.equals("1")){
                    // The borrow, buy and rent singles come after every other single, so a mix of
                    // both groups ends on this group at cf.DP(90) unless a later combination
                    // matches. Example: sell and buy "1", the rest "0": "Sell" at cf.DP(120), then
                    // "Buy" at cf.DP(90); no later block tests sell together with buy, so "Buy"
                    // stays.
                    holder.tvitemtype.setText("Borrow");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(90));
                    holder.ivimage.setLayoutParams(params);
                }
                if(buy.equals("1")){
                    holder.tvitemtype.setText("Buy");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(90));
                    holder.ivimage.setLayoutParams(params);
                }
                if(rent.equals("1")){
                    holder.tvitemtype.setText("Rent");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(90));
                    holder.ivimage.setLayoutParams(params);
                }
                /**
                 * Two combinations of the offering options
                 */
                if(sell.equals("1") && lend.equals("1"))
                {
                    // Pairs are tested only after all singles, so any pair match replaces a
                    // single's label. Example: sell, lend and buy "1": the singles end on "Buy" at
                    // cf.DP(90), this block sets "Sell, Lend" at cf.DP(160), and no later block
                    // matches, so this pair is final.
                    holder.tvitemtype.setText("Sell, Lend");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    holder.ivimage.setLayoutParams(params);
                }
                if(sell.equals("1") && rentout.equals("1"))
                {
                    holder.tvitemtype.setText("Sell, Rentout");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    holder.ivimage.setLayoutParams(params);
                }
                if(sell.equals("1") && giveaway.equals("1"))
                {
                    holder.tvitemtype.setText("Sell, Give Away");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(120));
                    holder.ivimage.setLayoutParams(params);
                }
                if(sell.equals("1") && notavailable.equals("1"))
                {
                    // Every pair that includes notavailable sets cf.DP(75), matching the
                    // notavailable single.
                    holder.tvitemtype.setText("Sell, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }
                if(lend.equals("1") && rentout.equals("1"))
                {
                    holder.tvitemtype.setText("Lend, Rentout");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    holder.ivimage.setLayoutParams(params);
                }

                if(lend.equals("1") && giveaway.equals("1"))
                {
                    holder.tvitemtype.setText("Lend, Give Away");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    holder.ivimage.setLayoutParams(params);
                }
                if(lend.equals("1") && notavailable.equals("1"))
                {
                    holder.tvitemtype.setText("Lend, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }
                if(rentout.equals("1") && giveaway.equals("1"))
                {
                    holder.tvitemtype.setText("Rentout, Give Away");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    holder.ivimage.setLayoutParams(params);
                }

                if(rentout.equals("1") && notavailable.equals("1"))
                {
                    holder.tvitemtype.setText("Rentout, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }

                if(giveaway.equals("1") && notavailable.equals("1"))
                {
                    holder.tvitemtype.setText("Give Away, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }

                /**
                 * Three combinations including Not Available
                 */
                if(notavailable.equals("1") && lend.equals("1") && sell.equals("1"))
                {
                    // Example: sell, lend and notavailable "1": the pairs end on "Lend, Not
                    // Available" at cf.DP(75), and this block sets "Sell, Lend, Not Available",
                    // also at cf.DP(75). No later block matches without giveaway or rentout, so it
                    // stays.
                    holder.tvitemtype.setText("Sell, Lend, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }
                if(notavailable.equals("1") && rentout.equals("1") && sell.equals("1"))
                {
                    holder.tvitemtype.setText("Sell, Rentout, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }


                if(notavailable.equals("1") && rentout.equals("1") && lend.equals("1"))
                {
                    holder.tvitemtype.setText("Lend, Rentout, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }

                if(notavailable.equals("1") && giveaway.equals("1") && sell.equals("1"))
                {
                    holder.tvitemtype.setText("Sell, Give Away, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }

                if(notavailable.equals("1") && giveaway.equals("1") && lend.equals("1"))
                {
                    holder.tvitemtype.setText("Lend, Give Away, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }
                if(notavailable.equals("1") && giveaway.equals("1") && rentout.equals("1"))
                {
                    holder.tvitemtype.setText("Rentout, Give Away, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }




                /**
                 * Four combinations including Not Available
                 */
                if(notavailable.equals("1") && giveaway.equals("1") && lend.equals("1") && sell.equals("1"))
                {
                    // Each four-flag block here needs four flags to be "1"; the fifth, rentout in
                    // this block, may be either value. If the fifth is also "1", the all-five
                    // block further down replaces this result.
                    holder.tvitemtype.setText("Lend , Sell, Give Away, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }

                if(notavailable.equals("1") && giveaway.equals("1") && lend.equals("1") && rentout.equals("1"))
                {
                    holder.tvitemtype.setText("Lend , Rentout, Give Away, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }

                if(notavailable.equals("1") && giveaway.equals("1") && sell.equals("1") && rentout.equals("1"))
                {
                    holder.tvitemtype.setText("Sell , Rentout, Give Away, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }

                /**
                 * Three combinations without Not Available
                 */
                if(giveaway.equals("1") && lend.equals("1")  && sell.equals("1") && !notavailable.equals("1"))
                {
                    // These triples are checked after the Not Available combinations above, and
                    // fire only when Not Available is not "1".
                    holder.tvitemtype.setText("Lend, Sell, Give Away");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    // Example: sell, lend and giveaway "1", the rest "0": the pairs end on "Lend,
                    // Give Away" at cf.DP(160), and this block sets "Lend, Sell, Give Away" at
                    // cf.DP(160). When notavailable is "1", the guard skips it and the earlier
                    // "Lend , Sell, Give Away, Not Available" at cf.DP(75) stays in place.
                    holder.ivimage.setLayoutParams(params);
                }

                if(giveaway.equals("1")  && lend.equals("1") && rentout.equals("1") && !notavailable.equals("1"))
                {
                    holder.tvitemtype.setText("Lend, Rentout, Give Away");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    holder.ivimage.setLayoutParams(params);
                }

                if(giveaway.equals("1")  && sell.equals("1") && rentout.equals("1") && !notavailable.equals("1"))
                {
                    holder.tvitemtype.setText("Sell, Rentout, Give Away");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(160));
                    holder.ivimage.setLayoutParams(params);
                }



                if(rentout.equals("1")  && lend.equals("1") && sell.equals("1"))
                {
                    // This triple has no notavailable guard, so it also fires when notavailable is
                    // "1"; the four-flag block two blocks down then sets it back to cf.DP(75).
                    // Example: sell, lend, rentout and notavailable "1": this sets "Sell, Lend,
                    // Rentout" at cf.DP(200), and the later block leaves "Sell, Lend, Rentout, Not
                    // Available" at cf.DP(75).
                    holder.tvitemtype.setText("Sell, Lend, Rentout");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(200));
                    holder.ivimage.setLayoutParams(params);
                }

                /**
                 * Four combinations of Sell, Lend and Rentout with one more option
                 */

                if(rentout.equals("1")  && lend.equals("1") && sell.equals("1") && giveaway.equals("1"))
                {
                    // Example: sell, lend, rentout and giveaway "1", notavailable "0": the three
                    // guarded triples and the unguarded Sell, Lend, Rentout block each fire in
                    // turn, and this block sets the final "Sell, Lend, Rentout, Give Away" at
                    // cf.DP(200).
                    holder.tvitemtype.setText("Sell, Lend, Rentout, Give Away");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(200));
                    holder.ivimage.setLayoutParams(params);
                }

                if(rentout.equals("1")  && lend.equals("1") && sell.equals("1") && notavailable.equals("1"))
                {
                    holder.tvitemtype.setText("Sell, Lend, Rentout, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }

                /**
                 * All five offering options
                 */
                if(rentout.equals("1")  && lend.equals("1") && sell.equals("1") && giveaway.equals("1") && notavailable.equals("1"))
                {
                    // Placed after every other block on this side, so with all five flags "1" it
                    // is the last of them to match; the borrow, buy and rent combinations below
                    // can still replace it.
                    holder.tvitemtype.setText("Sell, Lend, Rentout, Give Away, Not Available");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(75));
                    holder.ivimage.setLayoutParams(params);
                }



                /**
                 * Two combinations of borrow, buy and rent options
                 */

                if(borrow.equals("1") && buy.equals("1"))
                {
                    // The borrow, buy and rent combinations come last, so two or more of those
                    // flags replace any label set above, and all of them use cf.DP(90). Example:
                    // lend, borrow and rent "1": "Lend" at cf.DP(160), then "Borrow" and "Rent" at
                    // cf.DP(90), no pair above matches, and the next block's "Borrow, Rent" at
                    // cf.DP(90) is final.
                    holder.tvitemtype.setText("Borrow, Buy");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(90));
                    holder.ivimage.setLayoutParams(params);
                }
                if(borrow.equals("1") && rent.equals("1"))
                {
                    holder.tvitemtype.setText("Borrow, Rent");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(90));
                    holder.ivimage.setLayoutParams(params);
                }
                if(buy.equals("1") && rent.equals("1"))
                {
                    holder.tvitemtype.setText("Buy, Rent");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(90));
                    holder.ivimage.setLayoutParams(params);
                }
                /**
                 * Three Combinations if only borrow  buy rent options choose
                 */
                if(borrow.equals("1") && buy.equals("1") && rent.equals("1"))
                {
                    // Checked last of all, so with borrow, buy and rent all "1" this label
                    // replaces every other, whatever the remaining flags are.
                    holder.tvitemtype.setText("Borrow, Buy, Rent");
                    // image height
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,cf.DP(90));
                    holder.ivimage.setLayoutParams(params);
                }
            }
        } catch (JSONException e) {
            // Reached when a key is missing; every read precedes the first view update, so the
            // cell is left exactly as it was.
            e.printStackTrace();
        }

    }



    @Override
    public int getItemCount() {
        // Read on each call, so changes to jarr reach the grid only after the caller notifies the
        // adapter.
        return jarr.length();
    }




}
