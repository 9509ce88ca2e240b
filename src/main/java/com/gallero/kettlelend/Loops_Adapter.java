/*
 * Shows one row per object in the JSONArray it is given, displaying the object's loopname and
 * owner. The array is kept as passed, not copied, so getItemCount follows its current length. The
 * owner shows as "You" when it equals the username in shared preferences.
 */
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

public class Loops_Adapter extends RecyclerView.Adapter<Loops_Adapter.MyViewHolder>
{
    Shared_Preference shardPreference = null;
    private LayoutInflater inflater=null;
    Context context;
    JSONArray jarr;
    private Activity activity;
    CommonFunction cf;

    /**
     * Declared as an inner class so that it can use the adapter's cf. The typefaces are therefore
     * set once for each created view, not on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        public RelativeLayout rllayout;
        public TextView tvname,tvowner;

        public MyViewHolder(View view)
        {
            super(view);
            rllayout = (RelativeLayout)view.findViewById(R.id.rllayout);
            tvname = (TextView) view.findViewById(R.id.tvname);
            tvowner = (TextView) view.findViewById(R.id.tvowner);
            tvname.setTypeface(cf.tfmedium);
            tvowner.setTypeface(cf.tfmedium);
        }
    }

    public Loops_Adapter(Activity act, JSONArray jsonArray)
    {
        this.activity = act;
        this.jarr = jsonArray;
        inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cf = new CommonFunction(activity);
        shardPreference = new Shared_Preference(activity);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent still
        // supplies the layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loops_customview, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
        // If the object at this position cannot be read, jdata stays null and the row keeps any
        // text left over from a recycled view.
        JSONObject jdata = null;
        try
        {
            jdata = jarr.getJSONObject(position);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if(jdata != null)
        {
            try
            {
                // The value is discarded, so a missing loopid still clears both texts through the
                // catch.
                jdata.getString("loopid");
                String loopname = jdata.getString("loopname");
                String owner = jdata.getString("owner");
                holder.tvname.setText(loopname);

                // A case-sensitive match against the stored username.
                if(shardPreference.getusername().equals(owner))
                {
                    holder.tvowner.setText("You");
                }
                else
                {
                    holder.tvowner.setText(owner);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                holder.tvname.setText("");
                holder.tvowner.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return jarr.length();
    }
}
