/*
 * Builds an intro page from app_intro_layout2 with five text lines, setting the first in a medium
 * font and the other four in a regular one. The static factory puts the page number and title in
 * the arguments Bundle, and onCreate reads them back. The typefaces come from the CommonFunction
 * that onAttach creates, so the host must be an Activity before onCreateView runs.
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

public class AppIntro_Fragment2 extends Fragment {
	private String title;
	private int page;
	Activity activity;
	CommonFunction cf;



	public static AppIntro_Fragment2 newInstance(int page, String title) {
		AppIntro_Fragment2 fragmentFirst = new AppIntro_Fragment2();

		// Values passed as arguments, not as constructor fields, survive when the system recreates
		// the fragment with its no-argument constructor.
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
		// 1 is used only when the arguments lack "pageno".
		page = getArguments().getInt("pageno", 1);
		title = getArguments().getString("title");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the framework attaches the returned view itself; container
		// only supplies layout parameters.
		View fragView = inflater.inflate(R.layout.app_intro_layout2, container, false);

        TextView tv1 =(TextView) fragView.findViewById(R.id.tv1);
        TextView tv2=(TextView) fragView.findViewById(R.id.tv2);
        TextView tv3 =(TextView) fragView.findViewById(R.id.tv3);
        TextView tv4 =(TextView) fragView.findViewById(R.id.tv4);
        TextView tv5 =(TextView) fragView.findViewById(R.id.tv5);

        tv1.setTypeface(cf.tfmedium);
        tv2.setTypeface(cf.tfregular);
        tv3.setTypeface(cf.tfregular);
        tv4.setTypeface(cf.tfregular);
        tv5.setTypeface(cf.tfregular);

		return fragView;

	}
}
