/*
 * Shows search results in a two-column staggered grid and opens an item screen when a result is
 * tapped. onCreateView only inflates the layout. onActivityCreated then finds the grid and the
 * empty-state views through the hosting activity and sets up the grid. A tap reads the item at
 * that position from the static list Items2.search_mItems. Whether the current user owns the item
 * and its sold/gave flags then decide which screen opens.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Fragment_SearchResults extends Fragment {

    /**
     * Root of the inflated layout, returned from onCreateView to the framework.
     */
    View view = null;
    public RecyclerView recyclerView;
    Shared_Preference shardPreference = null;
    StaggeredGridLayoutManager mLayoutManager;
    Context context;
    Activity act;
    CommonFunction cf;
    /**
     * Public, so code outside the fragment can reach the empty-state views and the grid.
     */
    public LinearLayout llnorecord;
    public TextView tvnorecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        /*
         * Inflate the layout for this fragment
         */
        context = container.getContext();

        act = getActivity();
        view = inflater.inflate(R.layout.fragment_searchresults,
                container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        act = getActivity();

        cf = new CommonFunction(act);
        shardPreference = new Shared_Preference(act);
        // These lookups go through the activity, not the fragment's view. They only work once the
        // inflated layout is in the activity's hierarchy, which is true by onActivityCreated but
        // not yet in onCreateView.
        tvnorecord = (TextView) act.findViewById(R.id.search_tvnorecords);
        recyclerView = (RecyclerView) act.findViewById(R.id.search_recycler_view);
        llnorecord = (LinearLayout) act.findViewById(R.id.search_llnorecords);
        tvnorecord.setTypeface(cf.tfmedium);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout on updates.
        recyclerView.setHasFixedSize(true);
        // two-column staggered grid
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutManager.setItemPrefetchEnabled(false);
        // RecyclerTouchListener turns touches on the grid into onClick and onLongClick calls
        // carrying the adapter position of the touched child.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(act,
                recyclerView,
                new ClickListener() {
                    @Override
                    public void onClick(View view, final int position) {

                        // The position indexes straight into the shared static list, so that list
                        // must hold the same items, in the same order, as the grid shows. A
                        // position past its end throws IndexOutOfBoundsException.
                        Items_Model model = Items2.search_mItems.get(position);
                        // Only rows of type "DATA" react to a tap. The loading footer and other types are ignored.
                        if (model != null && model.get_type().equals("DATA")) {
                            String sold = model.get_sold();
                            String gave = model.get_gave();
                            // Owner check: the stored user id is compared with the item's user id,
                            // so getuserid() must not return null here.
                            if (shardPreference.getuserid().equals(model.get_userid()))
                            {
                                // Sold or given items open the read-only ItemDetails_View whatever
                                // the owner. Example: owner, sold "0", gave "1" goes to the second
                                // branch and starts ItemDetails_View with request 10. Because act
                                // starts it, the result goes to the activity's onActivityResult.
                                if (sold.equals("1"))
                                {
                                    Intent intent = new Intent(act, ItemDetails_View.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("obj", model);
                                    intent.putExtras(bundle);
                                    act.startActivityForResult(intent, 10);
                                }
                                else if (gave.equals("1"))
                                {
                                    Intent intent = new Intent(act, ItemDetails_View.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("obj", model);
                                    intent.putExtras(bundle);
                                    act.startActivityForResult(intent, 10);
                                }
                                else
                                {
                                    // An owned item that is neither sold nor given opens the edit
                                    // screen, tagged with the caller name "Items2", under request
                                    // code 200.
                                    Intent intent = new Intent(act, UpdateItems_Old.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("classname","Items2");
                                    bundle.putParcelable("obj", model);
                                    intent.putExtras(bundle);
                                    act.startActivityForResult(intent, 200);
                                }
                            }
                            else {
                                if (sold.equals("1")) {
                                    Intent intent = new Intent(act, ItemDetails_View.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("obj", model);
                                    intent.putExtras(bundle);
                                    act.startActivityForResult(intent, 10);

                                } else if (gave.equals("1")) {
                                    Intent intent = new Intent(act, ItemDetails_View.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("obj", model);
                                    intent.putExtras(bundle);
                                    act.startActivityForResult(intent, 10);

                                } else
                                {
                                    // Set on cf before ItemDetails is launched, for that screen's
                                    // use.
                                    cf.loopdetailsthemeidentifier="Items2";
                                    Intent intent = new Intent(act, ItemDetails.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("obj", model);
                                    intent.putExtras(bundle);
                                    // Started from the fragment with no request code, so no result
                                    // comes back.
                                    startActivity(intent);

                                }
                            }
                        }
                    }

                    // Long presses are ignored.
                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
    }
}
