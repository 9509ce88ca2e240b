/*
 * Shows a list of Items_Model in a staggered-grid RecyclerView, drawing each entry as a card and a
 * null entry as a full-width loading footer. When the grid already has a
 * StaggeredGridLayoutManager, the constructor adds a scroll listener that calls the registered
 * OnLoadMoreListener once the visible range reaches the end of the list. It then sets isLoading,
 * so the listener will not fire again until the caller calls setLoaded after handling that page.
 * Binding a card picks a border from the host activity's class name, then sets a sold or gave
 * badge, the owner's name and two Glide images. It also sets a type label and image height worked
 * out from the item's "1"/other flag strings.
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
 * onCreateViewHolder builds one of two holder classes, chosen by the view type. Both share the
 * generic holder type, so onBindViewHolder uses instanceof to decide which branch fills the row.
 */
public class SearchResults_Adapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>  {
    /**
     * getItemViewType returns these two values. onCreateViewHolder maps VIEW_TYPE_ITEM to the card
     * layout and VIEW_TYPE_LOADING to the footer layout.
     */
    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_LOADING = 1;

    /**
     * The constructor stores the list reference it is given. Card positions must hold non-null
     * Items_Model objects, and a null entry makes that position a loading footer. getItemCount
     * treats a null list as empty.
     */
    List<Items_Model> mItems;
    /**
     * Gates the scroll trigger. The listener sets it to true right after it fires, and setLoading
     * also sets it. Only setLoaded clears it, so without that call no further pages are requested.
     */
    private boolean isLoading;
    private int visibleThreshold = 5;
    /**
     * The listener overwrites these on each scroll event. pastVisibleItems keeps its last value
     * whenever the layout manager reports no first-visible positions.
     */
    private int lastVisibleItem, totalItemCount,visibleItemCount, pastVisibleItems;
    RecyclerView recyclerView;
    Context context;
    CommonFunction cf;
    Shared_Preference shardPreference=null;
    /**
     * Simple class name of the host activity. Binding compares it with "LoopDetails" to choose the
     * orange border and to hide cardView1.
     */
    String activityname="";
    /**
     * May be null. The scroll check still sets isLoading even when no listener is registered.
     */
    private OnLoadMoreListener mOnLoadMoreListener;
    private LayoutInflater inflater=null;
    private Activity activity;


    /**
     * The load-more behaviour depends on the RecyclerView having its layout manager set before
     * this constructor runs. cf must also exist before any MyViewHolder is created, because the
     * holder reads its typefaces from cf.
     */
    public SearchResults_Adapter(Activity activity,List<Items_Model> mItems , RecyclerView recyclerView) {
        this.activity = activity;
        this.mItems  = mItems;
        this.recyclerView = recyclerView;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        cf=new CommonFunction(activity);
        shardPreference=new Shared_Preference(activity);
        activityname=this.activity.getClass().getSimpleName().toString();
        // If the layout manager is missing or is not a StaggeredGridLayoutManager, no scroll
        // listener is attached and onLoadMore is never called from here.
        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager linearLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

            // Ask for the next page once the end of the loaded items is on screen
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Example: 20 items loaded, 6 child views attached, and the first visible
                    // position in span 0 is 14. Then 6 + 14 = 20 ≥ 20, so the next page is
                    // requested.
                    totalItemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    // Passing null lets findFirstVisibleItemPositions allocate its own array, with
                    // one position per span. Only span 0 is used as the first visible index.
                    int[] firstVisibleItems = null;
                    firstVisibleItems = linearLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                    if(firstVisibleItems != null && firstVisibleItems.length > 0) {
                        pastVisibleItems = firstVisibleItems[0];
                    }

                    // While a page is pending, further scroll events are ignored, so a burst of
                    // scroll callbacks at the end of the list asks for at most one page.
                    if (!isLoading) {
                        if ( (visibleItemCount+pastVisibleItems) >= totalItemCount) {
                            if (mOnLoadMoreListener != null) {
                                mOnLoadMoreListener.onLoadMore();
                            }
                            // This is set even if mOnLoadMoreListener is null, so later scrolls
                            // stay silent until setLoaded is called.
                            isLoading = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Register this before the user can scroll to the end. Otherwise that first trigger is used up
     * with no listener, and isLoading stays true until setLoaded.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading footer
        return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same viewType always inflates the same layout, so RecyclerView only recycles card
        // views into MyViewHolder and footer views into LoadingViewHolder.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_cutomview_grid, parent, false);
            return new MyViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(view);
        }
        // Only reached for a view type other than the two that getItemViewType produces.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof  MyViewHolder) {

            // The cast relies on the parent using a StaggeredGridLayoutManager, whose item views
            // carry that LayoutParams type. A card takes a single column, unlike the footer.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(false);
            holder.itemView.setLayoutParams(layoutParams);

            // A MyViewHolder is only created for a non-null entry, so m is non-null here.
            Items_Model m = mItems.get(position);

            final MyViewHolder myHolder = (MyViewHolder) holder;
            // Cards inside the LoopDetails activity get the orange border, and cards in every
            // other host get the light blue one.
            if(activityname.equals("LoopDetails")) {
                myHolder.rlparent.setBackgroundResource(R.drawable.layout_border_itemscustomview_orange);
            }
            else {
                myHolder.rlparent.setBackgroundResource(R.drawable.layout_border_itemscustomview_lightblue);
            }

            // sold is checked before gave, so an item with both set to "1" shows SOLD. The else
            // branch hides and clears the badge so a recycled card does not keep an earlier item's
            // badge.
            String sold=m.get_sold();
            String gave=m.get_gave();
            if(sold.equals("1")) {
                myHolder.cardView2.setVisibility(View.VISIBLE);
                myHolder.tvsold.setText("SOLD");
            }
            else if(gave.equals("1")){
                myHolder.cardView2.setVisibility(View.VISIBLE);
                myHolder.tvsold.setText("GAVE");
            }
            else {
                myHolder.cardView2.setVisibility(View.GONE);
                myHolder.tvsold.setText("");
            }



            myHolder.tvitemname.setText(m.get_name());

            // In LoopDetails the loop card is always hidden. Elsewhere, get_loopname is parsed as
            // a JSON array, and the card is shown only when the array has at least one element.
            if(activityname.equals("LoopDetails")) {
                myHolder.cardView1.setVisibility(View.GONE);
            }
            else {
                try {
                    JSONArray tagsjsonarray=new JSONArray(m.get_loopname());
                    if(tagsjsonarray.length()>=1) {
                        myHolder.cardView1.setVisibility(View.VISIBLE);
                    }
                    else {
                        myHolder.cardView1.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The owner is labelled "You" when the stored user id matches the item's user id.
            // Otherwise the display name is shown, unless it is the "N/A" placeholder, in which
            // case the username is used instead.
            if(shardPreference.getuserid().equals(m.get_userid())) {
                myHolder.tvfriendname.setText("You");
            }
            else {
                if(m.get_friend_displayname().equals("N/A")) {
                    myHolder.tvfriendname.setText(m.get_friend_username());
                }
                else {
                    myHolder.tvfriendname.setText(m.get_friend_displayname());
                }
            }

            // The progress bar is hidden when the load fails or the image arrives.
            // Returning false in both callbacks lets Glide still update the target as usual.
            Glide.with(activity)
                    .load(m.get_image_url())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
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
                    })
                    .into(myHolder.ivimage);

            // The profile image is loaded with the same disk cache strategy but without a
            // listener, because it has no progress bar to hide.
            Glide.with(activity).load(m.get_friend_profile_image()).diskCacheStrategy(DiskCacheStrategy.ALL).into(myHolder.ivprofileimage);

            // Label and image height by item type; later, more specific combinations override earlier ones
            if(m.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Sell");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(120));
                myHolder.ivimage.setLayoutParams(params);
            }
            if(m.get_lend().equals("1")) {
                myHolder.tvitemtype.setText("Lend");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }
            if(m.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Rentout");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }
            if(m.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Give Away");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(100));
                myHolder.ivimage.setLayoutParams(params);
            }
            if(m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }
            // Borrow, buy and rent come after the five offering flags, and each sets 90. An item
            // with only sell and buy set ends as "Buy" at 90, because no two-flag block from the
            // sell group matches.
            if(m.get_borrow().equals("1")) {
                myHolder.tvitemtype.setText("Borrow");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.ivimage.setLayoutParams(params);
            }
            if(m.get_buy().equals("1")) {
                myHolder.tvitemtype.setText("Buy");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.ivimage.setLayoutParams(params);
            }
            if(m.get_rent().equals("1")) {
                myHolder.tvitemtype.setText("Rent");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.ivimage.setLayoutParams(params);
            }




            if(m.get_sell().equals("1") && m.get_lend().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_sell().equals("1") && m.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Rentout");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_sell().equals("1") && m.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Give Away");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(120));
                myHolder.ivimage.setLayoutParams(params);
            }

            // Every pairing with notavailable uses 75, the same height as notavailable on its own.
            if(m.get_sell().equals("1") && m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }


            if(m.get_lend().equals("1") && m.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Rentout");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_lend().equals("1") && m.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Give Away");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_lend().equals("1") && m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_rentout().equals("1") && m.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Rentout, Give Away");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }
            if(m.get_rentout().equals("1") && m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Rentout, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }
            if(m.get_giveaway().equals("1") && m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Give Away, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            // These three-flag blocks only apply when notavailable is "1", and they all use 75.
            // Each one overrides the two-flag labels set above for the same flags.
            if(m.get_notavailable().equals("1") && m.get_lend().equals("1") && m.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_notavailable().equals("1") && m.get_rentout().equals("1") && m.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Rentout, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_notavailable().equals("1") && m.get_rentout().equals("1") && m.get_lend().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Rentout, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_notavailable().equals("1") && m.get_giveaway().equals("1") && m.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Give Away, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_notavailable().equals("1") && m.get_giveaway().equals("1") && m.get_lend().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Give Away, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_notavailable().equals("1") && m.get_giveaway().equals("1") && m.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Rentout, Give Away, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            // The four-flag notavailable cases also use 75. A match here still yields to any later
            // block whose flags are also all set.
            if(m.get_notavailable().equals("1") && m.get_giveaway().equals("1") && m.get_lend().equals("1") && m.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Lend , Sell, Give Away, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_notavailable().equals("1") && m.get_giveaway().equals("1") && m.get_lend().equals("1") && m.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Lend , Rentout, Give Away, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_notavailable().equals("1") && m.get_giveaway().equals("1") && m.get_sell().equals("1") && m.get_rentout().equals("1")) {
                myHolder.tvitemtype.setText("Sell , Rentout, Give Away, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            // Comes after the four-flag cases, so sell, lend and giveaway together without
            // notavailable end here unless a later block also matches.
            if(m.get_giveaway().equals("1") && m.get_lend().equals("1") && m.get_sell().equals("1") && !m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Sell, Give Away");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }

            // As with the block above, this one requires notavailable not to be "1" and uses 160.
            // An item with sell, lend, rentout and giveaway all set matches both this block and
            // the previous one, and later blocks override them too.
            if(m.get_giveaway().equals("1") && m.get_lend().equals("1") && m.get_rentout().equals("1") && !m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Lend, Rentout, Give Away");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_giveaway().equals("1") && m.get_sell().equals("1") && m.get_rentout().equals("1") && !m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Rentout, Give Away");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(160));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_rentout().equals("1") && m.get_lend().equals("1") && m.get_sell().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend, Rentout");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(180));
                myHolder.ivimage.setLayoutParams(params);
            }


            if(m.get_rentout().equals("1") && m.get_lend().equals("1") && m.get_sell().equals("1") && m.get_giveaway().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend, Rentout, Give Away");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(200));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_rentout().equals("1") && m.get_lend().equals("1") && m.get_sell().equals("1") && m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend, Rentout, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_rentout().equals("1") && m.get_lend().equals("1") && m.get_sell().equals("1") && m.get_giveaway().equals("1") && m.get_notavailable().equals("1")) {
                myHolder.tvitemtype.setText("Sell, Lend, Rentout, Give Away, Not Available");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(75));
                myHolder.ivimage.setLayoutParams(params);
            }



            // Two or three wanted flags combine into a joined label, always at 90. These blocks
            // run last, so they override any label from the sell group when both groups have flags
            // set.
            if(m.get_borrow().equals("1") && m.get_buy().equals("1")) {
                myHolder.tvitemtype.setText("Borrow, Buy");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_borrow().equals("1") && m.get_rent().equals("1")) {
                myHolder.tvitemtype.setText("Borrow, Rent");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_buy().equals("1") && m.get_rent().equals("1")) {
                myHolder.tvitemtype.setText("Buy, Rent");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.ivimage.setLayoutParams(params);
            }

            if(m.get_borrow().equals("1") && m.get_buy().equals("1") && m.get_rent().equals("1")) {
                myHolder.tvitemtype.setText("Borrow, Buy, Rent");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, cf.DP(90));
                myHolder.ivimage.setLayoutParams(params);
            }

        }
        else if (holder instanceof  LoadingViewHolder) {
            // The footer spans every column, so the spinner sits on its own row under the grid
            // instead of in one column.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);

            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so an adapter created with null shows nothing instead
        // of throwing here.
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Wraps the footer row from layout_loading_item and keeps its spinner, looked up by id
     * progressBar1, so binding can set it to indeterminate.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }


    /**
     * Re-arms the scroll trigger. After a page is appended, the next scroll that reaches the end
     * of the list calls onLoadMore again.
     */
    public void setLoaded() {
        isLoading = false;
    }
    /**
     * Suppresses the scroll trigger in the same way a fired onLoadMore does, until setLoaded is
     * called.
     */
    public void setLoading() {
        isLoading = true;
    }



    /**
     * This is an inner class, not a static one, so it can read the adapter's cf for typefaces.
     * That is why every holder must be created after the adapter's constructor has set cf.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvitemname,tvinloops,tvfriendname,tvitemtype,tvsold;
        public RoundedImageView ivimage,ivprofileimage;
        public ProgressBar progressBar;
        public CardView cardView1,cardView2;
        public LinearLayout llparent;
        public RelativeLayout rlparent;

        public MyViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused on every bind, so binding code
            // must reset any view state it changes conditionally.
            this.ivimage = itemView.findViewById(R.id.ivimage);
            this.ivprofileimage = itemView.findViewById(R.id.ivprofileimage);
            this.tvitemname= itemView.findViewById(R.id.tvitemname);
            this.tvinloops= itemView.findViewById(R.id.tvinloops);
            this.tvfriendname = itemView.findViewById(R.id.tvfriendname);
            this.tvitemtype = itemView.findViewById(R.id.tvitemtype);
            this.progressBar = itemView.findViewById(R.id.progress);
            this.cardView1 = itemView.findViewById(R.id.card_view1);
            this.llparent = itemView.findViewById(R.id.llparent);
            this.rlparent = itemView.findViewById(R.id.rlparent);
            this.cardView2 = itemView.findViewById(R.id.card_view2);
            this.tvsold = itemView.findViewById(R.id.tvsold);


            // Typefaces are applied when the holder is created rather than on each bind, because
            // they are the same for every item.
            tvitemname.setTypeface(cf.tfmedium);
            tvinloops.setTypeface(cf.tfmedium);
            tvfriendname.setTypeface(cf.tfregular);
            tvitemtype.setTypeface(cf.tfmediumitalic);
            tvsold.setTypeface(cf.tfmedium);


        }
    }
}
