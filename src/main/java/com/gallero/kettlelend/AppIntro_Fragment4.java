/*
 * Builds an intro page from app_intro_layout4 with seven text lines, the first in a medium font
 * and the others in a regular one. The page number and title travel in the arguments Bundle from
 * newInstance to onCreate. The fonts come from a CommonFunction that onAttach creates, and
 * Android's lifecycle runs onAttach, then onCreate, then onCreateView, which fixes the order this
 * needs.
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

public class AppIntro_Fragment4 extends Fragment {
	private String title;
	private int page;
	Activity activity;
	CommonFunction cf;



	public static AppIntro_Fragment4 newInstance(int page, String title) {
		AppIntro_Fragment4 fragmentFirst = new AppIntro_Fragment4();

		// The fragment manager keeps this Bundle and restores it after recreation, so page and
		// title are not lost.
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
		// 3 is used only when "pageno" is absent from the arguments.
		page = getArguments().getInt("pageno", 3);
		title = getArguments().getString("title");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached to container here; the framework adds the returned view itself.
		View fragView = inflater.inflate(R.layout.app_intro_layout4, container, false);

        TextView tv1 =(TextView) fragView.findViewById(R.id.tv1);
        TextView tv2=(TextView) fragView.findViewById(R.id.tv2);
        TextView tv3 =(TextView) fragView.findViewById(R.id.tv3);
        TextView tv4 =(TextView) fragView.findViewById(R.id.tv4);
        TextView tv5 =(TextView) fragView.findViewById(R.id.tv5);
        TextView tv6 =(TextView) fragView.findViewById(R.id.tv6);
        TextView tv7 =(TextView) fragView.findViewById(R.id.tv7);

        // tv1 gets the medium face as the heading, and tv2–tv7 get the regular face.
        tv1.setTypeface(cf.tfmedium);
        tv2.setTypeface(cf.tfregular);
        tv3.setTypeface(cf.tfregular);
        tv4.setTypeface(cf.tfregular);
        tv5.setTypeface(cf.tfregular);
        tv6.setTypeface(cf.tfregular);
        tv7.setTypeface(cf.tfregular);

		return fragView;

	}
}
