/*
 * Feeds a RecyclerView in which each non-null entry of mItems becomes an item card and each null
 * entry becomes a full-width spinner row. getItemViewType picks the row kind and
 * onCreateViewHolder builds it. For a card, onBindViewHolder fills in the name and quantity, a
 * sold or gave badge, the owner label and up to five photos loaded with Glide. It then sets a type
 * label whose text and photo-area height come from a fixed-order run of flag checks. The
 * constructor adds a scroll listener that calls the registered OnLoadMoreListener when the list
 * end comes into view, then sets isLoading, and no further call happens until setLoaded clears it.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every bind casts the row's layout params to StaggeredGridLayoutManager.LayoutParams, so the
 * RecyclerView must use a StaggeredGridLayoutManager; any other manager makes onBindViewHolder
 * throw a ClassCastException.
 */
public class Items_Adapter_Grid extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor stores the caller's list by reference, so later changes to it show in the
     * grid once the adapter is notified. A null element stands for the loading row.
     */
    List<Items_Model> mItems;
    RecyclerView recyclerView;
    /**
     * Used as the Glide context for every image request and as the source of activityname; the
     * view holders read it through the outer instance.
     */
    private Activity activity;
    CommonFunction cf;
    /**
     * Read by the scroll listener on each event, so it may be registered after construction. While
     * null, the end of the list is still detected and isLoading is still set.
     */
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * Supplies the stored user id that decides whether the owner label reads "You".
     */
    Shared_Preference shardPreference = null;

    /**
     * Simple class name of the hosting activity. Binding compares it with "LoopDetails" to choose
     * the card border and to decide whether the loop marker card can appear.
     */
    String activityname = "";


    /**
     * Gate for the load-more callback. While false, the next scroll that reaches the end fires
     * once and sets it true. Only setLoaded sets it false again.
     */
    private boolean isLoading;
    /**
     * The two view types returned by getItemViewType; VIEW_TYPE_LOADING marks a null placeholder
     * entry.
     */
    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_LOADING = 1;

    private LayoutInflater inflater = null;

    Context context;

    //for load more
    private int visibleThreshold = 5;
    /**
     * pastVisibleItems starts at 0 and keeps its previous value on any scroll event where the
     * manager reports no first-visible position.
     */
    private int lastVisibleItem, totalItemCount, visibleItemCount, pastVisibleItems;

    /**
     * The layout manager must already be attached to recyclerView when this runs, because the
     * load-more listener is added only if it is a StaggeredGridLayoutManager at this moment.
     */
    public Items_Adapter_Grid(Activity activity, List<Items_Model> mItems, RecyclerView recyclerView) {
        this.activity = activity;
        this.mItems = mItems;
        this.recyclerView = recyclerView;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cf = new CommonFunction(activity);
        shardPreference = new Shared_Preference(activity);
        activityname = this.activity.getClass().getSimpleName().toString();


        // With any other layout manager no scroll listener is added, so onLoadMore is never called
        // from this adapter.
        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager linearLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Worked example: 20 rows in the adapter, 6 children laid out and a first
                    // visible position of 14 give 6 + 14 = 20 >= 20, so the callback runs. A first
                    // visible position of 13 gives 19 and nothing happens.
                    totalItemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    int[] firstVisibleItems = null;
                    // Passing null makes the manager allocate a fresh array with one entry per
                    // span. Only the first span's position goes into the end check below.
                    firstVisibleItems = linearLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                    if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                        pastVisibleItems = firstVisibleItems[0];
                    }

                    if (!isLoading) {
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            if (mOnLoadMoreListener != null) {
                                mOnLoadMoreListener.onLoadMore();
                            }
                            // Set even when no listener is registered, so no callback happens
                            // until setLoaded is called.
                            isLoading = true;
                        }
                    }
                }
            });
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Any null element of mItems is drawn as the loading row; every other element is drawn as an
     * item card.
     */
    @Override
    public int getItemViewType(int position) {
        return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * getItemViewType returns only these two values, so each row gets one of these two holders.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_cutomview_grid, parent, false);
            return new MyViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    /**
     * Item rows are marked single-span and loading rows full-span on every bind. The flag lives in
     * the view's layout params, so it has to be set for whichever row the view is showing now.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof MyViewHolder) {
            StaggeredGridLayoutManager.LayoutParams gridParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            gridParams.setFullSpan(false);
            holder.itemView.setLayoutParams(gridParams);

            // Each getter used below is followed by equals or size, so the model must return
            // non-null strings and a non-null image list, or binding throws.
            Items_Model lm = mItems.get(position);
            final MyViewHolder myHolder = (MyViewHolder) holder;


            // Cards in LoopDetails get the orange border background; in every other activity they
            // get the light blue one.
            if (activityname.equals("LoopDetails")) {

                myHolder.rlparent.setBackgroundResource(R.drawable.layout_border_itemscustomview_orange);

            } else {
                myHolder.rlparent.setBackgroundResource(R.drawable.layout_border_itemscustomview_lightblue);

            }

            // Both flags are compared with the string "1"; any other value, including "0" or "",
            // counts as not set.
            String strsold = lm.get_sold();
            String strgave = lm.get_gave();


            // Sold takes priority: an item with both flags "1" shows SOLD. With neither flag set,
            // the badge card is hidden and its text cleared so no earlier text remains.
            if (strsold.equals("1")) {

                myHolder.cardView2.setVisibility(View.VISIBLE);
                myHolder.tvsold.setText("SOLD");

            } else if (strgave.equals("1")) {

                myHolder.cardView2.setVisibility(View.VISIBLE);
                myHolder.tvsold.setText("GAVE");

            } else {
                myHolder.cardView2.setVisibility(View.GONE);
                myHolder.tvsold.setText("");

            }

            // A name "Drill" with quantity "2" displays as "Drill(2)", with no space before the
            // parenthesis.
            myHolder.tvitemname.setText(lm.get_name() + "(" + lm.get_quantity() + ")");

            // In LoopDetails the loop marker card is always hidden. Elsewhere it is shown only
            // when get_loopname parses as a JSON array with at least one element.
            if (activityname.equals("LoopDetails")) {

                myHolder.cardView1.setVisibility(View.GONE);

            } else {

                try {
                    // An empty array "[]" hides the card, and any array holding one or more
                    // elements shows it.
                    JSONArray loopnames = new JSONArray(lm.get_loopname());
                    if (loopnames.length() >= 1) {

                        myHolder.cardView1.setVisibility(View.VISIBLE);

                    } else {

                        myHolder.cardView1.setVisibility(View.GONE);

                    }
                } catch (JSONException jsone) {

                    // On a parse failure the card keeps whatever visibility it already had, and
                    // binding goes on with the rest of the card.
                    jsone.printStackTrace();

                }

            }

            // Owner label: when the stored user id equals the item's user id the label reads
            // "You". Otherwise the display name is shown, unless it is the literal "N/A", in which
            // case the username is shown instead.
            if (shardPreference.getuserid().equals(lm.get_userid())) {

                myHolder.tvfriendname.setText("You");

            } else if (lm.get_friend_displayname().equals("N/A")) {

                myHolder.tvfriendname.setText(lm.get_friend_username());

            } else {
                myHolder.tvfriendname.setText(lm.get_friend_displayname());

            }


            // The size of this list picks the row layout below, and the loop after that places
            // each photo in a slot.
            List<Images_Model> arrayListimages = lm.get_arraylistimages();
            // With 0 to 2 photos only the first row container is shown, and ivimage1 gets
            // cf.DP(10) on its first two corner arguments. With 3 or more photos both rows show,
            // ivimage1 keeps the value only on its first argument and ivimage3 only on its second.
            if (arrayListimages.size() < 3) {

                myHolder.llimage1.setVisibility(View.VISIBLE);
                myHolder.llimage2.setVisibility(View.GONE);

                myHolder.ivimage1.setCornerRadius(cf.DP(10), cf.DP(10), 0, 0);
            } else {

                myHolder.llimage1.setVisibility(View.VISIBLE);
                myHolder.llimage2.setVisibility(View.VISIBLE);
                myHolder.ivimage1.setCornerRadius(cf.DP(10), 0, 0, 0);
                myHolder.ivimage3.setCornerRadius(0, cf.DP(10), 0, 0);

            }


            // Each photo goes into the first of ivimage1 to ivimage5 that is still GONE when the
            // photo is reached. A slot made VISIBLE by an earlier photo is skipped, so photos fill
            // the slots in order. Once no slot is GONE, the remaining photos are not loaded.
            for (int i = 0; i < arrayListimages.size(); i++) {
                Images_Model lmtmp = arrayListimages.get(i);

                // Visibility is the only record of which slots are taken, which is why each branch
                // makes its slot VISIBLE before starting the request.
                if (myHolder.ivimage1.getVisibility() == View.GONE) {

                    myHolder.ivimage1.setVisibility(View.VISIBLE);
                    // DiskCacheStrategy.ALL keeps both the downloaded source and the resized
                    // result on disk. All five slot requests share one progressBar, and whichever
                    // request finishes first, by success or failure, hides it.
                    Glide.with(activity).load(lmtmp.get_imageurl()).
                            diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            // Returning false in both callbacks leaves Glide to put the loaded
                            // image or the error drawable on the target as it normally would.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(myHolder.ivimage1);
                } else if (myHolder.ivimage2.getVisibility() == View.GONE) {

                    myHolder.ivimage2.setVisibility(View.VISIBLE);
                    Glide.with(activity).load(lmtmp.get_imageurl()).
                            diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(myHolder.ivimage2);
                } else if (myHolder.ivimage3.getVisibility() == View.GONE) {

                    myHolder.ivimage3.setVisibility(View.VISIBLE);
                    Glide.with(activity).load(lmtmp.get_imageurl()).
                            diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(myHolder.ivimage3);
                } else if (myHolder.ivimage4.getVisibility() == View.GONE) {

                    myHolder.ivimage4.setVisibility(View.VISIBLE);
                    Glide.with(activity).load(lmtmp.get_imageurl()).
                            diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(myHolder.ivimage4);

                } else if (myHolder.ivimage5.getVisibility() == View.GONE) {

                    myHolder.ivimage5.setVisibility(View.VISIBLE);

                    Glide.with(activity).load(lmtmp.get_imageurl()).
                            diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            myHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(myHolder.ivimage5);
                }


            }

            // The profile image request has no listener, so it never changes progressBar.
            Glide.with(activity).load(lm.get_friend_profile_image()).diskCacheStrategy(DiskCacheStrategy.ALL).into(myHolder.ivprofileimage);

            // From here to the end of the item branch, every block whose flags are all "1"
            // overwrites the type label and the llimage height, so the last matching block wins.
            // For sell and lend both "1", the label goes "Sell" (120), then "Lend" (160), then
            // "Sell, Lend" (160). Reordering these blocks changes what is shown. If no flag is
            // "1", the label is empty and llimage keeps the layout params it was inflated with.
            // Each getter is dereferenced with equals, so none may return null.
            myHolder.tvitemtype.setText("");
            myHolder.llimage.setLayoutParams(myHolder.llimageparams);
            // The single-flag blocks set heights of 120 for sell, 160 for lend and rentout, 100
            // for give away, 75 for not available and 90 for borrow, buy and rent, each passed
            // through cf.DP before use.
            if (lm.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Sell");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(120));
                myHolder.llimage.setLayoutParams(layoutParams);
            }

            if (lm.get_lend().equals("1")) {

                myHolder.tvitemtype.setText("Lend");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);
            }

            if (lm.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Rentout");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Give Away");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(100));
                myHolder.llimage.setLayoutParams(layoutParams);
            }


            if (lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);
            }


            // Borrow, buy and rent are checked after the sell-side singles. An item with only sell
            // and borrow set therefore ends as "Borrow" at 90, since no later combination block
            // covers that pair.
            if (lm.get_borrow().equals("1")) {
                myHolder.tvitemtype.setText("Borrow");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.llimage.setLayoutParams(layoutParams);
            }


            if (lm.get_buy().equals("1")) {
                myHolder.tvitemtype.setText("Buy");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.llimage.setLayoutParams(layoutParams);
            }


            if (lm.get_rent().equals("1")) {
                myHolder.tvitemtype.setText("Rent");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.llimage.setLayoutParams(layoutParams);
            }


            // Pair blocks overwrite the singles. With sell and rentout both "1", the label goes
            // "Sell", then "Rentout", then "Sell, Rentout", and the height ends at 160.
            if (lm.get_sell().equals("1") && lm.get_lend().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_sell().equals("1") && lm.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Rentout");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);


            }


            if (lm.get_sell().equals("1") && lm.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Give Away");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(120));
                myHolder.llimage.setLayoutParams(layoutParams);


            }


            if (lm.get_sell().equals("1") && lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);


            }


            if (lm.get_lend().equals("1") && lm.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Rentout");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);


            }


            if (lm.get_lend().equals("1") && lm.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Give Away");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);


            }


            if (lm.get_lend().equals("1") && lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);


            }


            if (lm.get_rentout().equals("1") && lm.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Rentout, Give Away");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);


            }


            if (lm.get_rentout().equals("1") && lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Rentout, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);


            }


            if (lm.get_giveaway().equals("1") && lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Give Away, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);


            }


            // Every three-flag block that includes not available uses 75, the same height as not
            // available alone. An item matching one of them is set back to 75 at that point, even
            // after a pair block chose 160.
            if (lm.get_notavailable().equals("1") && lm.get_lend().equals("1") && lm.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_notavailable().equals("1") && lm.get_rentout().equals("1") && lm.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Rentout, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_notavailable().equals("1") && lm.get_rentout().equals("1") && lm.get_lend().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Rentout, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_notavailable().equals("1") && lm.get_giveaway().equals("1") && lm.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Give Away, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_notavailable().equals("1") && lm.get_giveaway().equals("1") && lm.get_lend().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Give Away, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_notavailable().equals("1") && lm.get_giveaway().equals("1") && lm.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Rentout, Give Away, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            // These four-flag blocks sit before the three-flag give-away blocks further down,
            // which skip items that are not available. With sell, lend, give away and not
            // available all "1", this block sets the label and 75, and those are kept.
            if (lm.get_notavailable().equals("1") && lm.get_giveaway().equals("1") && lm.get_lend().equals("1") && lm.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Lend , Sell, Give Away, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_notavailable().equals("1") && lm.get_giveaway().equals("1") && lm.get_lend().equals("1") && lm.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Lend , Rentout, Give Away, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_notavailable().equals("1") && lm.get_giveaway().equals("1") && lm.get_sell().equals("1") && lm.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Sell , Rentout, Give Away, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            // With sell, lend and give away "1" and neither rentout nor not available "1", this
            // block sets "Lend, Sell, Give Away" at 160. Nothing later replaces it unless two of
            // borrow, buy and rent are also "1".
            if (lm.get_giveaway().equals("1") && lm.get_lend().equals("1") && lm.get_sell().equals("1") && !lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Sell, Give Away");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_giveaway().equals("1") && lm.get_lend().equals("1") && lm.get_rentout().equals("1") && !lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Rentout, Give Away");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_giveaway().equals("1") && lm.get_sell().equals("1") && lm.get_rentout().equals("1") && !lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Rentout, Give Away");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            // Sell, lend and rentout together get 180, taller than any pair. If give away is also
            // "1", the next block raises the height to 200. If not available is "1", the block
            // after that drops it to 75.
            if (lm.get_rentout().equals("1") && lm.get_lend().equals("1") && lm.get_sell().equals("1")) {

                myHolder.tvitemtype.setText("Sell, Lend, Rentout");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(180));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            // Trace with sell, lend, rentout and give away "1" and not available "0": the label
            // passes through "Lend, Sell, Give Away", "Lend, Rentout, Give Away" and "Sell,
            // Rentout, Give Away" at 160, then "Sell, Lend, Rentout" at 180, and stops here at
            // 200.
            if (lm.get_rentout().equals("1") && lm.get_lend().equals("1") && lm.get_sell().equals("1") && lm.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend, Rentout, Give Away");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(200));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            // With sell, lend, rentout and not available "1" but give away not "1", this is the
            // last sell-side match, so the label ends here at 75.
            if (lm.get_rentout().equals("1") && lm.get_lend().equals("1") && lm.get_sell().equals("1") && lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend, Rentout, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            // All five sell-side flags "1": the run reaches 200 above, falls to 75 in the previous
            // block and ends here with the full label at 75. Only the borrow-side pairs checked
            // below can still replace it.
            if (lm.get_rentout().equals("1") && lm.get_lend().equals("1") && lm.get_sell().equals("1") && lm.get_giveaway().equals("1") && lm.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend, Rentout, Give Away, Not Available");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            // The borrow-side combinations run last and all use 90. When two of borrow, buy and
            // rent are "1", they replace any sell-side label and height set above.
            if (lm.get_borrow().equals("1") && lm.get_buy().equals("1")) {
                myHolder.tvitemtype.setText("Borrow, Buy");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_borrow().equals("1") && lm.get_rent().equals("1")) {
                myHolder.tvitemtype.setText("Borrow, Rent");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            if (lm.get_buy().equals("1") && lm.get_rent().equals("1")) {
                myHolder.tvitemtype.setText("Buy, Rent");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.llimage.setLayoutParams(layoutParams);

            }


            // With borrow, buy and rent all "1", the three pair blocks above each match in turn
            // and this block gives the final "Borrow, Buy, Rent" at 90.
            if (lm.get_borrow().equals("1") && lm.get_buy().equals("1") && lm.get_rent().equals("1")) {
                myHolder.tvitemtype.setText("Borrow, Buy, Rent");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.llimage.setLayoutParams(layoutParams);

            }
            // RecyclerView will not put this holder back in its recycle pool. That keeps image
            // slots this bind made VISIBLE, and would otherwise skip, from being handed to another
            // item.
            holder.setIsRecyclable(false);
        } else if (holder instanceof LoadingViewHolder) {
            // Full span stretches the spinner row across every column of the staggered grid,
            // rather than leaving it in one column next to a card.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Indeterminate mode shows a continuous spinner with no progress value to update.
            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    /**
     * A null list counts as empty, so the grid shows no rows.
     */
    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Clears the gate, so the next scroll that reaches the end calls onLoadMore again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Sets the gate without any scroll event; the scroll listener then makes no call until
     * setLoaded runs.
     */
    public void setLoading() {
        isLoading = true;
    }

    /**
     * Looks up every card view once, when the holder is created. As an inner class it can apply
     * typefaces from the adapter's cf field, which the adapter constructor sets before any holder
     * can be built.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public RoundedImageView ivimage1, ivimage2, ivimage3, ivimage4, ivimage5, ivprofileimage;

        public TextView tvitemname, tvinloops, tvfriendname, tvitemtype, tvsold;

        public LinearLayout llimage, llparent, llimage1, llimage2;
        /**
         * The layout params llimage had when it was inflated. Each bind restores them before the
         * flag checks so that a height set for an earlier item does not carry over.
         */
        public ViewGroup.LayoutParams llimageparams;

        public RelativeLayout rlparent;
        public ProgressBar progressBar;

        public CardView cardView2, cardView1;

        public MyViewHolder(View view) {
            super(view);

            ivimage1 = (RoundedImageView) view.findViewById(R.id.ivimage1);
            ivimage2 = (RoundedImageView) view.findViewById(R.id.ivimage2);
            ivimage3 = (RoundedImageView) view.findViewById(R.id.ivimage3);
            ivimage4 = (RoundedImageView) view.findViewById(R.id.ivimage4);
            ivimage5 = (RoundedImageView) view.findViewById(R.id.ivimage5);
            ivprofileimage = (RoundedImageView) view.findViewById(R.id.ivprofileimage);

            tvitemname = (TextView) view.findViewById(R.id.tvitemname);
            tvinloops = (TextView) view.findViewById(R.id.tvinloops);
            tvfriendname = (TextView) view.findViewById(R.id.tvfriendname);
            tvitemtype = (TextView) view.findViewById(R.id.tvitemtype);
            llimage = (LinearLayout) view.findViewById(R.id.llimage);
            llimageparams = llimage.getLayoutParams();
            llimage1 = (LinearLayout) view.findViewById(R.id.llimage1);
            llimage2 = (LinearLayout) view.findViewById(R.id.llimage2);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            cardView1 = (CardView) view.findViewById(R.id.card_view1);
            llparent = (LinearLayout) view.findViewById(R.id.llparent);
            rlparent = (RelativeLayout) view.findViewById(R.id.rlparent);
            cardView2 = (CardView) view.findViewById(R.id.card_view2);
            tvsold = (TextView) view.findViewById(R.id.tvsold);


            tvitemname.setTypeface(cf.tfmedium);
            tvinloops.setTypeface(cf.tfmedium);
            tvfriendname.setTypeface(cf.tfregular);
            tvitemtype.setTypeface(cf.tfmediumitalic);
            tvsold.setTypeface(cf.tfmedium);

        }


    }

    /**
     * Holder for the spinner row; it keeps only the progress bar, which onBindViewHolder switches
     * to indeterminate mode.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }


}
