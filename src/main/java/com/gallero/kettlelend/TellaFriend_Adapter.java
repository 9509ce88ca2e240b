/*
 * Shows each TellaFriend_Model as a row with its label and icon, reading from the list the caller
 * passes in. The list is kept by reference, so any change the caller makes to it shows up in the
 * rows and their positions.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TellaFriend_Adapter extends RecyclerView.Adapter<TellaFriend_Adapter.MyViewHolder> {

    private Activity activity;
    Context context;

    List<TellaFriend_Model> mItems;
    CommonFunction cf;
    /**
     * View creation uses the parent's inflater instead.
     */
    private LayoutInflater inflater = null;

    Shared_Preference shardPreference=null;

    public TellaFriend_Adapter(Activity a, List<TellaFriend_Model> items) {

        activity = a;
        this.mItems = items;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cf = new CommonFunction(activity);
        shardPreference=new Shared_Preference(activity);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached, because the RecyclerView
        // adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tellafriend_customview, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Reads by position from the shared list, the same index the caller's click handler uses.
        final TellaFriend_Model item = mItems.get(position);
        holder.tvname.setText(item.getItem());
        holder.ivimage.setImageBitmap(item.getBitmap());

    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * View holder class
     * */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivimage;
        public TextView tvname;

        public MyViewHolder(View itemView) {
            super(itemView);

            ivimage = (ImageView) itemView.findViewById(R.id.imageView);
            tvname = (TextView) itemView.findViewById(R.id.textView);
            // The non-static holder reaches the enclosing adapter's cf for the medium typeface, so
            // it must be created by an adapter instance.
            tvname.setTypeface(cf.tfmedium);




        }

    }



}
