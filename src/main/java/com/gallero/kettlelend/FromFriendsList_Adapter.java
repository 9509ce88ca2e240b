package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists friends by display name only, one row per entry of jarr.
 */
public class FromFriendsList_Adapter extends RecyclerView.Adapter<FromFriendsList_Adapter.MyViewHolder> {


	Context context;
	private Activity activity;
	private LayoutInflater inflater = null;
	CommonFunction cf;
	JSONArray jarr;

	public FromFriendsList_Adapter(Activity questionView, JSONArray jarr1) {
		this.activity = questionView;
		this.jarr = jarr1;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		cf=new CommonFunction(activity);
	}


	public class MyViewHolder extends RecyclerView.ViewHolder {

		public TextView tvfriendname;
		
		public MyViewHolder(View view) {
			super(view);
			tvfriendname = (TextView) view.findViewById(R.id.tvfriendname);
			// MyViewHolder is an inner class so it can reach the adapter's cf for the typeface.
			tvfriendname.setTypeface(cf.tfmedium);
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.friendslist_customview, parent, false);
		return new MyViewHolder(view);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {

		JSONObject json_data = null;
		try {
			// A bad index or an entry that is not an object is logged, and the row is left
			// unbound.
			json_data = jarr.getJSONObject(position);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (json_data != null) {

			String friend_displayname1 = "";
			try {
				// Only friend_displayname must be present, since only it is shown; the other
				// keys, including loop_count, are read optionally. A missing friend_displayname
				// throws before setText and leaves the reused holder's old text.
				json_data.optString("id");
				json_data.optString("userid");
				json_data.optString("friend_id");
				json_data.optString("friend_username");
				String friend_displayname = json_data
						.getString("friend_displayname");
				json_data.optString("loop_count");
				
				friend_displayname1 = friend_displayname;

				holder.tvfriendname.setText(friend_displayname1);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return jarr.length();
	}
}
