/*
 * Builds an intro page from app_intro_layout9 with nine text lines, styled differently from the
 * other intro pages: a bold first line, then lines alternating between light and medium.
 * newInstance stores the page number and title as arguments, and onCreate reads them back. All
 * four typefaces come from the CommonFunction that onAttach creates from the host Activity.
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

public class AppIntro_Fragment9 extends Fragment {
	private String title;
	private int page;
	Activity activity;
	CommonFunction cf;



	/**
	 * Creates the fragment with "pageno" and "title" in its arguments, which is what onCreate
	 * expects to find.
	 */
	public static AppIntro_Fragment9 newInstance(int page, String title) {
		AppIntro_Fragment9 fragmentFirst = new AppIntro_Fragment9();

		Bundle args = new Bundle();
		args.putInt("pageno", page);
		args.putString("title", title);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			this.activity = (Activity) context;
			cf = new CommonFunction(this.activity);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 8 is used only when the arguments have no "pageno".
		page = getArguments().getInt("pageno", 8);
		title = getArguments().getString("title");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must contain TextViews tv1 through tv9, or the lookups and casts below fail.
		View fragView = inflater.inflate(R.layout.app_intro_layout9, container, false);

        TextView tv1 =(TextView) fragView.findViewById(R.id.tv1);
        TextView tv2=(TextView) fragView.findViewById(R.id.tv2);
        TextView tv3 =(TextView) fragView.findViewById(R.id.tv3);
        TextView tv4 =(TextView) fragView.findViewById(R.id.tv4);
        TextView tv5 =(TextView) fragView.findViewById(R.id.tv5);
        TextView tv6 =(TextView) fragView.findViewById(R.id.tv6);
        TextView tv7 =(TextView) fragView.findViewById(R.id.tv7);
        TextView tv8 =(TextView) fragView.findViewById(R.id.tv8);


        TextView tv9 =(TextView) fragView.findViewById(R.id.tv9);


        // tv1 is bold. The even-numbered lines tv2, tv4, tv6 and tv8 are light, and the
        // odd-numbered lines tv3, tv5, tv7 and tv9 are medium, so each light line is followed by a
        // medium one.
        tv1.setTypeface(cf.tfbold);
        tv2.setTypeface(cf.tflight);
        tv3.setTypeface(cf.tfmedium);
        tv4.setTypeface(cf.tflight);
        tv5.setTypeface(cf.tfmedium);
        tv6.setTypeface(cf.tflight);
        tv7.setTypeface(cf.tfmedium);
        tv8.setTypeface(cf.tflight);
        tv9.setTypeface(cf.tfmedium);

		return fragView;

	}
}
