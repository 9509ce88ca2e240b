/*
 * Finds the no-record text, list and no-record panel through the host activity and sets the
 * no-record text's typeface. No adapter or listener is attached here; the views are left in public
 * fields for code outside this class to fill. onActivityCreated must run first, or the fields stay
 * null.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Purpose - Display the friends list under the FriendsList Tab
 *
 * */
public class Fragment_LoopsFriendsList extends Fragment {
    View view = null;
    Activity act;
    Context context;
    CommonFunction cf;
    /**
     * Public so that code outside the fragment can set the adapter and switch visibility.
     */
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
        view = inflater.inflate(R.layout.fragment_loopsfriendslist, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        act = getActivity();
        cf = new CommonFunction(act);
        shardPreference = new Shared_Preference(act);

        // Reference for the Controls
        tvnorecord = (TextView) act.findViewById(R.id.tvnorecords);
        // Same ids as Fragment_Friends; since the lookup searches the whole activity, they must
        // resolve to this fragment's views.
        recyclerView = (RecyclerView) act.findViewById(R.id.recycler_view);
        llnorecord = (LinearLayout) act.findViewById(R.id.llnorecords);
        tvnorecord.setTypeface(cf.tfmedium);
    }
}
