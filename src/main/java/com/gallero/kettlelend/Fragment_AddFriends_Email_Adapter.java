/*
 * Shows a list of email addresses in a RecyclerView, grouped under first-letter headers, and lets
 * the user send an app invite to one of them by email. The host activity supplies the list and
 * must be an AddFriends, because filtering is handed to that activity's ListFilterEmail inner
 * class. Tapping a row stores its address in the shared email field, hides the keyboard and opens
 * a confirm dialog. That dialog's confirm button builds an ACTION_SEND intent addressed to the
 * stored email and starts it, steering it to a matching mail app when one is installed.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.support.ButtonFlat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Fragment_AddFriends_Email_Adapter extends RecyclerView.Adapter<Fragment_AddFriends_Email_Adapter.MyViewHolder> implements Filterable {
    Context context;
    Shared_Preference shardPreference = null;
    CommonFunction cf;
    /**
     * Backing list, held by reference rather than copied, so it is the same list the caller passed
     * in; every entry needs at least one character because onBindViewHolder reads its first
     * letter.
     */
    ArrayList<String> listemail;
    /**
     * Address picked by the most recent row tap; the confirm button in Confirm_Add_Friend reads
     * it, so a tap must set it before the dialog opens.
     */
    String email = "";
    private LayoutInflater inflater = null;
    private Activity activity;

    /**
     * Elements must be Strings, since the raw list is stored in a field typed ArrayList<String>
     * and each element is read back as a String when bound.
     */
    public Fragment_AddFriends_Email_Adapter(Activity a, ArrayList listemail) {
        activity = a;
        this.listemail = listemail;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cf = new CommonFunction(activity);
        shardPreference = new Shared_Preference(activity);
    }

    /**
     * The cast throws ClassCastException unless the activity is an AddFriends; each call creates a
     * new filter object that belongs to the activity, not to this adapter.
     */
    public Filter getFilter() {
        AddFriends addfriends = (AddFriends) activity;
        return addfriends.new ListFilterEmail();
    }

    @Override
    public Fragment_AddFriends_Email_Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false so that RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactslist_customview, parent, false);

        return new Fragment_AddFriends_Email_Adapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final Fragment_AddFriends_Email_Adapter.MyViewHolder holder, final int position) {

        holder.tvname.setText(listemail.get(position));

        // The header is the first character, uppercased in the device locale. It shows only when
        // it differs from the previous row's header: for alice, amy, bob the rows show A, nothing,
        // B. At position 0 prevheader stays empty, so the first row always shows its header.
        String header = listemail.get(position).substring(0, 1).toUpperCase(Locale.getDefault());
        String prevheader = "";
        if (position >= 1) {
            prevheader = listemail.get(position - 1).substring(0, 1).toUpperCase(Locale.getDefault());
        } else {
            holder.tvheader.setText(header);
            holder.tvheader.setVisibility(View.VISIBLE);
        }
        // Both branches set the text and the visibility because holders are recycled; without the
        // reset, a reused row would keep the header state of the row it last showed.
        if (!prevheader.equals(header)) {
            holder.tvheader.setText(header);
            holder.tvheader.setVisibility(View.VISIBLE);
        } else {
            holder.tvheader.setText(header);
            holder.tvheader.setVisibility(View.GONE);
        }

        // position is captured at bind time, and the listener reads the list at that index when
        // the row is tapped.
        holder.rlheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("The position is " + position + " the email is " + listemail.get(position));
                email = listemail.get(position);
                System.out.println("The email is " + email);
                InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before the confirm dialog opens.
                inputManager.hideSoftInputFromWindow(holder.rlheader.getWindowToken(), 0);

                Confirm_Add_Friend();
            }
        });
    }


    @Override
    public int getItemCount() {
        return listemail.size();
    }

    /**
     * show() is called before the window's content view is replaced, so the custom layout
     * overrides the content the dialog installs when it is shown. Clearing the two flags lets the
     * dialog window take focus and the soft keyboard.
     */
    private void Confirm_Add_Friend() {

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Window window = dialog.getWindow();
        final LayoutInflater vi = LayoutInflater.from(activity);
        final View views = vi.inflate(R.layout.dialog_confirm_addfriend, null);
        views.setFocusable(true);
        views.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(views);


        // These lookups go through the window, which now holds the inflated
        // dialog_confirm_addfriend layout.
        final TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        final ButtonFlat btnconfirm = (ButtonFlat) window.findViewById(R.id.btnconfirm);
        final ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);

        tvtitle.setTypeface(cf.tfregular);
        tvtitle.setText("Are you sure want to send a email to this friend by sending an app invite?");

        btnconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                dialog.dismiss();

                String introduction_text = "Hi there...Kettle.Lend is Your Trusted Network to Buy Less & Borrow More!" + "\n\n";
                introduction_text += "Send me your mobile phone number, so i can add you to my Kettle friends." + "\n\n";
                introduction_text += "Kettle.Lend enables you to live in the Shared Economy mode!" + "\n";
                introduction_text += "Add your friends to Kettle to start sharing your house hold items, books, toys and more. Stop buying the things you sporadically use and just borrow or rent it from your friends. Kettle.Lend also has options to buy and sell. You can also Give Away items that are sitting idle in your garage." + "\n\n";
                introduction_text += "Not interested in publishing certain items to all your Kettle.Lend friends. No worries. You can create Loops to share specific items within a confined group of friends." + "\n\n";
                introduction_text += "Share to save and to bond better!";


                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL expects a String array; here it holds the single address stored by
                // the last tap.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this new app, Kettle.Lend!!");
                emailIntent.putExtra(Intent.EXTRA_TEXT, introduction_text + "\n" + "Play Store link" + "\n" + "https://play.google.com/store/apps/details?id=com.gallero.kettlelend");
                emailIntent.setType("text/plain");

                // Prefer the Gmail app (last match wins) when it is installed
                ResolveInfo ri = null;
                // Lists the activities that can handle this plain-text send intent.
                List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(emailIntent, 0);
                for (ResolveInfo info : activities) {
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                        ri = info;
                    }
                }
                // With no match the intent stays implicit and the system resolves it; with a
                // match, setClassName makes it explicit to that one activity.
                if (ri != null) {
                    emailIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                }
                activity.startActivity(emailIntent);


            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * An inner (non-static) class so it can read the adapter's cf typefaces; it caches the row's
     * name, header and clickable container views.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvname, tvheader;
        public RelativeLayout rlheader;


        /**
         * Instantiates a new My view holder.
         *
         * @param view the view
         */
        public MyViewHolder(View view) {
            super(view);

            tvname = (TextView) view.findViewById(R.id.tvname);
            tvheader = (TextView) view.findViewById(R.id.tvheader);
            rlheader = (RelativeLayout) view.findViewById(R.id.rlheader);

            tvname.setTypeface(cf.tfmedium);
            tvheader.setTypeface(cf.tfmedium);

        }


    }
}
