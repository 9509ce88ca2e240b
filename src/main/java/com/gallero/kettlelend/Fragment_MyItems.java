/*
 * Shows the user's own items in a two-column staggered grid, with taps matched by position against
 * the static Items2.My_Items list. A sold or given-away item opens the read-only ItemDetails_View
 * with request code 10. Any other item resets Items2.resultcode and opens UpdateItems_Old with
 * request code 200, passing "Items2" as classname. Both are started through the activity, so
 * results go to its onActivityResult.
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

/**
 * Purpose - To display the My Items List
 *
 * */
public class Fragment_MyItems extends Fragment {
    View view = null;
    Activity act;
    Context context;
    CommonFunction cf;
    // Staggered Grid View Declaration
    StaggeredGridLayoutManager mLayoutManager;
    public RecyclerView recyclerView;
    public TextView tvnorecord;
    public LinearLayout llnorecord;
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
        view = inflater.inflate(R.layout.fragment_myitems, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        act = getActivity();
        cf = new CommonFunction(act);
        shardPreference = new Shared_Preference(act);

        // Reference for the controls
        tvnorecord = (TextView) act.findViewById(R.id.myitems_tvnorecords);
        recyclerView = (RecyclerView) act.findViewById(R.id.myitems_recycler_view);
        llnorecord = (LinearLayout) act.findViewById(R.id.myitems_llnorecords);
        tvnorecord.setTypeface(cf.tfmedium);
        recyclerView.setHasFixedSize(true);

        // The number of Columns
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutManager.setItemPrefetchEnabled(false);

        // The listener event after the click of the grid row view
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(act, recyclerView,
                new ClickListener() {
                    @Override
                    public void onClick(View view, final int position) {
                        // No bounds check: a position outside My_Items throws
                        // IndexOutOfBoundsException, so the list must match the adapter's rows. A
                        // null entry is skipped.
                        Items_Model model = Items2.My_Items.get(position);

                        if (model != null) {

                            String sold = model.get_sold();
                            String gave_away = model.get_gave();

                            // Either flag equal to "1" makes the item read-only; both must be
                            // non-null strings.
                            if (sold.equals("1") || gave_away.equals("1")) {
                                Intent it_details = new Intent(act, ItemDetails_View.class);

                                Bundle bundle = new Bundle();
                                bundle.putParcelable("obj", model);
                                it_details.putExtras(bundle);
                                act.startActivityForResult(it_details, 10);
                            } else {
                                // Items2.resultcode holds RESULT_CANCELED when the update screen
                                // opens, so any other value must be set by code that runs
                                // afterwards.
                                Items2.resultcode = Activity.RESULT_CANCELED;
                                Intent it_updateitem = new Intent(act, UpdateItems_Old.class);

                                Bundle bundle = new Bundle();
                                bundle.putString("classname","Items2");
                                bundle.putParcelable("obj", model);
                                it_updateitem.putExtras(bundle);
                                // Request code 200 separates the update screen's result from code
                                // 10 used for the read-only screen.
                                act.startActivityForResult(it_updateitem, 200);
                            }
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
    }
}
