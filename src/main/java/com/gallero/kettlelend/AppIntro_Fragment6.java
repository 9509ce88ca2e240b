/*
 * Builds a short intro page from app_intro_layout6 with two text lines, a medium-font heading and
 * a regular-font line. Page number and title pass through the arguments set by newInstance and
 * read in onCreate. The fonts come from the CommonFunction that onAttach creates from the host
 * Activity.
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

public class AppIntro_Fragment6 extends Fragment {
	private String title;
	private int page;
	Activity activity;
	CommonFunction cf;



	public static AppIntro_Fragment6 newInstance(int page, String title) {
		AppIntro_Fragment6 fragmentFirst = new AppIntro_Fragment6();

		// Arguments persist across recreation, unlike constructor parameters.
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
		// 5 is used only when the arguments carry no "pageno".
		page = getArguments().getInt("pageno", 5);
		title = getArguments().getString("title");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.app_intro_layout6, container, false);

        TextView tv1 =(TextView) fragView.findViewById(R.id.tv1);
        TextView tv2=(TextView) fragView.findViewById(R.id.tv2);


        // cf must already have been set by onAttach; with a non-Activity host it stays null and
        // this line throws.
        tv1.setTypeface(cf.tfmedium);
        tv2.setTypeface(cf.tfregular);


		return fragView;

	}
}
