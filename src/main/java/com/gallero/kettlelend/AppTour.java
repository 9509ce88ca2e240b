/*
 * Holds one public int set by the constructor; the other fields stay null.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;

public class AppTour {
	public int value;

	Activity act;
	Context context;

	CommonFunction cf;



	
	public AppTour(int value) {
		this.value = value;
		
	}

	
	
	
	



	
}
