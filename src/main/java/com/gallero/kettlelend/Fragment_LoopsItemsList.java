/*
 * Shows a loop's items in a two-column staggered grid with swipe-to-refresh, hosted by the
 * LoopDetails activity. Pulling to refresh calls LoopDetails.refreshItems, and taps are matched by
 * position against the static LoopDetails.mItems list. A sold or given-away item opens the
 * read-only ItemDetails_View for a result; any other item opens ItemDetails after marking the
 * theme identifier as "LoopsDetails".
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Purpose of this Screen
 * 1. Display Loops Items list
 *
 * */
public class Fragment_LoopsItemsList extends Fragment {
    View view = null;
    Activity act;
    public RecyclerView recyclerView;
    public TextView tvnorecord;
    public LinearLayout llnorecord;
    Context context;
    CommonFunction cf;
    SwipeRefreshLayout swipeRefreshLayout;
    StaggeredGridLayoutManager mLayoutManager;
    Shared_Preference shardPreference = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = container.getContext();
        act = getActivity();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_loopsitemslist, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        act = getActivity();
        cf = new CommonFunction(act);
        shardPreference = new Shared_Preference(act);

        // Reference for the controls
        tvnorecord = (TextView) act.findViewById(R.id.tvnorecords1);
        // The ids ending in 1 keep this grid apart from other lists in the activity;
        // swipeRefreshLayout is shared with Fragment_Items.
        recyclerView = (RecyclerView) act.findViewById(R.id.recycler_view1);
        llnorecord = (LinearLayout) act.findViewById(R.id.llnorecords1);
        swipeRefreshLayout = (SwipeRefreshLayout) act.findViewById(R.id.swipeRefreshLayout);
        tvnorecord.setTypeface(cf.tfmedium);
        recyclerView.setHasFixedSize(true);

        // The number of Columns
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutManager.setItemPrefetchEnabled(false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // To get the refresh items
                ((LoopDetails) getActivity()).refreshItems();
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(act, recyclerView, new
                ClickListener() {
                    @Override
                    public void onClick(View view, final int position) {
                        System.out.println("The recycler view clicked");
                        // Taps are ignored while a refresh runs, because the list behind the
                        // positions may change.
                        if (!swipeRefreshLayout.isRefreshing()) {

                            // The position indexes LoopDetails.mItems with no bounds or type
                            // check, so the list must match the adapter's rows. The loading
                            // footer's null row is ignored.
                            Items_Model model = LoopDetails.mItems.get(position);
                            if (model == null) return;

                            // Both flags must be non-null strings. Example: sold "0" and gave "1"
                            // open ItemDetails_View with request code 10.
                            String sold = model.get_sold();
                            String gave_away = model.get_gave();
                            if (sold.equals("1")) {
                                Intent it_details = new Intent(act, ItemDetails_View.class);

                                Bundle bundle = new Bundle();
                                bundle.putParcelable("obj", model);
                                it_details.putExtras(bundle);
                                // Started through the activity, so code 10 returns to the
                                // activity's onActivityResult.
                                act.startActivityForResult(it_details, 10);
                            } else if (gave_away.equals("1")) {
                                Intent it_details = new Intent(act, ItemDetails_View.class);

                                Bundle bundle = new Bundle();
                                bundle.putParcelable("obj", model);
                                it_details.putExtras(bundle);
                                act.startActivityForResult(it_details, 10);
                            } else {
                                // Set on this fragment's CommonFunction before the editable
                                // details screen opens.
                                cf.loopdetailsthemeidentifier = "LoopsDetails";
                                Intent it_details = new Intent(act, ItemDetails.class);

                                Bundle bundle = new Bundle();
                                bundle.putParcelable("obj", model);
                                it_details.putExtras(bundle);
                                // Started from the fragment with no request code, so no result
                                // comes back.
                                startActivity(it_details);
                            }
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
    }
}
