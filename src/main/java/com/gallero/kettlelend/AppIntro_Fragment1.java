/*
 * Shows one page of the app introduction from a fixed layout, using fonts from the CommonFunction
 * it creates for its host activity. newInstance stores a page number and title in the arguments
 * bundle, and onCreate copies them into fields. onAttach builds the CommonFunction, and
 * onCreateView, which the framework calls after onAttach, applies its typefaces to seven text
 * views.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AppIntro_Fragment1 extends Fragment {

    private int page;
    private String title;
    Activity activity;
    CommonFunction cf;

    /**
     * Arguments go in the bundle rather than a constructor because the framework recreates
     * fragments through the no-argument constructor and restores that bundle.
     */
    public static AppIntro_Fragment1 newInstance(int page, String title) {

        AppIntro_Fragment1 fragment = new AppIntro_Fragment1();
        Bundle args = new Bundle();
        args.putInt("pageno", page);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // cf is only created when the host is an Activity, and onCreateView uses it without a
        // check, so the host must be an Activity.
        if (context instanceof Activity){
            this.activity =(Activity) context;

            cf = new CommonFunction(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the fragment to come from newInstance, which sets the arguments; a missing
        // pageno key yields 0.
        page = getArguments().getInt("pageno", 0);

        title = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_intro_layout1, container, false);

        TextView tvcongrats = (TextView) view.findViewById(R.id.tvcongrats);
        TextView tvourmission = (TextView) view.findViewById(R.id.tvourmission);
        TextView tvbyeless = (TextView) view.findViewById(R.id.tvbyeless);
        TextView tvborrowmore = (TextView) view.findViewById(R.id.tvborrowmore);
        TextView tvshare = (TextView) view.findViewById(R.id.tvshare);
        TextView tvdont1 = (TextView) view.findViewById(R.id.tvdont1);
        TextView tvdont2 = (TextView) view.findViewById(R.id.tvdont2);

        tvcongrats.setTypeface(cf.tfmedium);
        tvourmission.setTypeface(cf.tfbold);
        tvbyeless.setTypeface(cf.tfregular);
        tvborrowmore.setTypeface(cf.tfregular);
        tvshare.setTypeface(cf.tfregular);
        tvdont1.setTypeface(cf.tfregular);
        tvdont2.setTypeface(cf.tfregular);

        return view;
    }
}
