package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one row per entry of jarr, each with the friend's display name and loop count.
 */
public class Friends_Adapter extends RecyclerView.Adapter<Friends_Adapter.MyViewHolder> {

	Context context;
	private Activity activity;
	private LayoutInflater inflater = null;
	CommonFunction cf;
	JSONArray jarr;

	public Friends_Adapter(Activity friends, JSONArray jarr1) {
		this.activity = friends;
		this.jarr = jarr1;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		cf = new CommonFunction(activity);
	}

	// Class for holding references to each item
	public class MyViewHolder extends RecyclerView.ViewHolder {

		public TextView tvname, tvloops;
		public RelativeLayout rllayout;

		public MyViewHolder(View view) {
			super(view);
			rllayout = (RelativeLayout) view.findViewById(R.id.rllayout);
			tvname = (TextView) view.findViewById(R.id.tvname);
			tvloops = (TextView) view.findViewById(R.id.tvloops);
			// Typefaces are set once per holder here. MyViewHolder is an inner class so that it
			// can reach the adapter's cf.
			tvname.setTypeface(cf.tfmedium);
			tvloops.setTypeface(cf.tfregular);

		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.friends_customview, parent, false);
		return new MyViewHolder(view);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {

		JSONObject json_data = null;
		try {
			// An index past the end or an entry that is not an object is caught and logged, and
			// the row is left unbound.
			json_data = jarr.getJSONObject(position);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (json_data != null) {
			String friend_displayname1 = "", loopcount1 = "";
			try {
				// These reads only require each key to exist. A row missing any of them throws,
				// and the row is then shown with empty text.
				json_data.getString("id");
				json_data.getString("userid");
				json_data.getString("friend_id");
				json_data.getString("friend_username");
				String friend_displayname = json_data
						.getString("friend_displayname");
				String loopcount = json_data.getString("loop_count");

				friend_displayname1 = friend_displayname;
				loopcount1 = loopcount;

			} catch (JSONException e) {
				e.printStackTrace();
			}
			holder.tvname.setText(friend_displayname1);
			holder.tvloops.setText(loopcount1);

		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return jarr.length();
	}
}
