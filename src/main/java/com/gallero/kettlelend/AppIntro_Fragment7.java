/*
 * Builds the longest intro page, from app_intro_layout7, with eleven text lines: the first in a
 * medium font and the other ten in a regular one. newInstance packs page number and title into the
 * arguments Bundle, and onCreate unpacks them. onAttach creates the CommonFunction that holds the
 * typefaces, and it must run before onCreateView reads them, which the fragment lifecycle
 * guarantees.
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

public class AppIntro_Fragment7 extends Fragment {
	private String title;
	private int page;
	Activity activity;
	CommonFunction cf;



	/**
	 * Use this factory instead of the constructor. onCreate calls getArguments() without a null
	 * check, so a fragment built directly would throw there.
	 */
	public static AppIntro_Fragment7 newInstance(int page, String title) {
		AppIntro_Fragment7 fragmentFirst = new AppIntro_Fragment7();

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
			// Built only when the context is an Activity. Otherwise cf stays null, and
			// onCreateView fails on its first setTypeface call.
			cf=new CommonFunction(this.activity);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 6 is used only when "pageno" was never stored.
		page = getArguments().getInt("pageno", 6);
		title = getArguments().getString("title");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each tv1–tv11 ID must exist in this layout as a TextView, or the lookups or casts below
		// fail.
		View fragView = inflater.inflate(R.layout.app_intro_layout7, container, false);

        TextView tv1 =(TextView) fragView.findViewById(R.id.tv1);
        TextView tv2=(TextView) fragView.findViewById(R.id.tv2);
        TextView tv3 =(TextView) fragView.findViewById(R.id.tv3);
        TextView tv4 =(TextView) fragView.findViewById(R.id.tv4);
        TextView tv5 =(TextView) fragView.findViewById(R.id.tv5);
        TextView tv6 =(TextView) fragView.findViewById(R.id.tv6);
        TextView tv7 =(TextView) fragView.findViewById(R.id.tv7);
        TextView tv8 =(TextView) fragView.findViewById(R.id.tv8);
        TextView tv9 =(TextView) fragView.findViewById(R.id.tv9);
        TextView tv10 =(TextView) fragView.findViewById(R.id.tv10);
        TextView tv11 =(TextView) fragView.findViewById(R.id.tv11);

        // tv1 is styled as the heading, and tv2 through tv11 share the regular face.
        tv1.setTypeface(cf.tfmedium);
        tv2.setTypeface(cf.tfregular);
        tv3.setTypeface(cf.tfregular);
        tv4.setTypeface(cf.tfregular);
        tv5.setTypeface(cf.tfregular);
        tv6.setTypeface(cf.tfregular);
        tv7.setTypeface(cf.tfregular);
        tv8.setTypeface(cf.tfregular);
        tv9.setTypeface(cf.tfregular);
        tv10.setTypeface(cf.tfregular);
        tv11.setTypeface(cf.tfregular);

		return fragView;

	}

}
