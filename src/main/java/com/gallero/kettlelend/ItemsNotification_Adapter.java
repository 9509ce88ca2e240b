/*
 * RecyclerView adapter over a JSONArray of notification objects, one row per element. Binding
 * reads fields from the element at the row's position, renders its message as HTML and shows its
 * formatted date. It also loads its image with Glide and hides the row's progress bar once the
 * load succeeds or fails. Each holder's text views get the regular typeface from CommonFunction.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemsNotification_Adapter  extends RecyclerView.Adapter<ItemsNotification_Adapter.MyViewHolder> {
    Shared_Preference shardPreference = null;
    private Activity activity;
    /**
     * The array passed in is used as is; rows read it directly by adapter position, and its length
     * is the item count.
     */
    JSONArray jarr;
    Context context;
    private LayoutInflater inflater = null;
    CommonFunction cf;

    public ItemsNotification_Adapter(Activity a, JSONArray j) {
        activity = a;
        jarr = j;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // MyViewHolder reads cf for its typefaces, so cf has to be set before any holder is
        // created, which this constructor guarantees.
        cf=new CommonFunction(activity);
        shardPreference = new Shared_Preference(activity);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating against the parent with attachToRoot false applies the RecyclerView's layout
        // params while leaving attaching to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemsnotification_customview, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        JSONObject json_data = null;
        try {
            // An out-of-range index or a non-object element is only logged; the row is then not
            // rebound and keeps whatever its views last showed.
            json_data = jarr.getJSONObject(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (json_data != null) {
            try {

                // getString throws JSONException for any missing key. That skips all the binding
                // below, so each of these keys must be present for the row to show anything.
                final String requestid = json_data.getString("requestid");
                final String itemid = json_data.getString("itemid");
                final String senderid = json_data.getString("senderid");
                final String receiverid = json_data.getString("receiverid");
                final String request_type = json_data.getString("request_type");
                final String status = json_data.getString("status");
                final String from_duration = json_data.getString("from_duration");
                final String to_duration = json_data.getString("to_duration");
                final String request_datetime = json_data.getString("request_datetime");
                final String formatted_request_datetime = json_data.getString("formatted_request_datetime");
                final String response_datetime = json_data.getString("response_datetime");
                final String notification_type = json_data.getString("notification_type");
                final String friend_username = json_data.getString("friend_username");
                final String friend_displayname = json_data.getString("friend_displayname");
                final String itemname = json_data.getString("itemname");
                final String image_url = json_data.getString("image_url");
                final String message = json_data.getString("message");

                // On API 24 and later, the flagged fromHtml form is used; COMPACT separates block
                // elements with single line breaks. Older versions use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.tvdetails.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
                }else{
                    holder.tvdetails.setText(Html.fromHtml(message));
                }

                // Glide loads the URL with both source and transformed results cached on disk. The
                // listener hides the spinner on success and on failure. Returning false lets Glide
                // go on with its default handling of the result.
                Glide.with(activity)
                        .load(image_url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                holder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                holder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })

                        .into(holder.ivimage);

                // The date text is shown exactly as the server formatted it.
                holder.tvdate.setText(formatted_request_datetime);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return jarr.length();
    }

    /**
     * Looks up the row's views once per holder and sets the fonts there, so rebinding only changes
     * text and images.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivimage;
        public TextView tvdetails;
        public TextView tvdate;
        public ProgressBar progressBar;

        public MyViewHolder(View view) {
            super(view);
            ivimage = (ImageView)view.findViewById(R.id.ivimage);
            tvdetails =(TextView)view.findViewById(R.id.tvdetails);
            tvdate=(TextView)view.findViewById(R.id.tvdate);
            progressBar=(ProgressBar)view.findViewById(R.id.progress);

            tvdetails.setTypeface(cf.tfregular);
            tvdate.setTypeface(cf.tfregular);
        }
    }

}
