/*
 * Fills a RecyclerView with history rows, each showing the current user, the other party, a
 * transaction type label, the response time and the item with its quantity. A null entry in the
 * list becomes a progress-bar row, which lets the caller show a loading footer. With a
 * LinearLayoutManager, a scroll listener asks for more data once the user nears the end and blocks
 * further requests until setLoaded is called. The private day-difference helpers build phrases
 * such as "Sold for 1 year, 3 week's ,5 day's" from two yyyy-mm-dd dates.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class History_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	private LayoutInflater inflater = null;
	List<History_Model> mItems;
	CommonFunction cf;
	Context context;
	Shared_Preference shardPreference = null;

	/**
	 * getItemViewType returns these codes and onCreateViewHolder uses them to pick the layout.
	 */
	private final int VIEW_TYPE_ITEM = 0;
	private final int VIEW_TYPE_LOADING = 1;

	private OnLoadMoreListener mOnLoadMoreListener;

	/**
	 * Set when a load is triggered or setLoading is called, and cleared only by setLoaded; while
	 * set, scrolling triggers no further loads.
	 */
	private boolean isLoading;
	/**
	 * Number of rows from the end at which the next page is requested.
	 */
	private int visibleThreshold = 5;
	private int lastVisibleItem, totalItemCount;

	private Activity activity;
	RecyclerView recyclerView;

	public History_Adapter(Activity activity, List<History_Model> mItems, RecyclerView recyclerView) {
		this.activity = activity;
		this.mItems = mItems;
		this.recyclerView = recyclerView;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cf = new CommonFunction(activity);

		shardPreference = new Shared_Preference(activity);

		// Load-more only works with a LinearLayoutManager; with another layout manager no scroll
		// listener is added.
		if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);

					totalItemCount = linearLayoutManager.getItemCount();
					lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

					// With 20 rows, a last visible position of 15 triggers a load because 20 <= 15
					// + 5; isLoading is set even when no listener is registered.
					if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

						if (mOnLoadMoreListener != null) {
							mOnLoadMoreListener.onLoadMore();
						}
						isLoading = true;
					}
				}
			});
		}

	}

	public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener){
		this.mOnLoadMoreListener = mOnLoadMoreListener;
	}

	@Override
	public int getItemViewType(int position) {
		// The caller adds a null entry to show the loading row and removes it when data arrives.
		return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder vh = null;

		if(viewType == VIEW_TYPE_ITEM){
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_customview, parent, false);
			vh = new MyViewHolder(view);
		}else if(viewType == VIEW_TYPE_LOADING){
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
			vh = new LoadingViewHolder(view);
		}

		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		if(holder instanceof MyViewHolder){
			History_Model m = mItems.get(position);
			MyViewHolder mvh = (MyViewHolder) holder;
			// The row layout depends on whether the current user id matches the receiver id or the
			// sender id, with the receiver check first.
			if (m.get_receiverid().equals(shardPreference.getuserid())) {
				//:Right for Receiver
				mvh.rlsend.setVisibility(View.VISIBLE);
				mvh. rlreceive.setVisibility(View.GONE);
				mvh.tvsender.setBackgroundResource(R.drawable.bg_from);
				mvh.tvreceiver.setBackgroundResource(R.drawable.bg_to);
			} else if (m.get_senderid().equals(shardPreference.getuserid())) {
				//:Left for Sender
				mvh. rlsend.setVisibility(View.GONE);
				mvh. rlreceive.setVisibility(View.VISIBLE);
				//For background of the sender name is background of receiver
				mvh.tvsender.setBackgroundResource(R.drawable.bg_to);
				//For background of the receiver name is background of sender
				mvh.tvreceiver.setBackgroundResource(R.drawable.bg_from);
			}

			if (m.get_request_type().equals("4")) {
				// :4 - Sold
				mvh.tvrequesttype.setText("SOLD");
			} else if (m.get_request_type().equals("5")) {
				// :5 - Lend
				mvh.tvrequesttype.setText("LEND");
			} else if (m.get_request_type().equals("6")) {
				// :6 - Rent
				mvh.tvrequesttype.setText("RENT");
			} else if (m.get_request_type().equals("7")) {
				// :7 - Give
				mvh.tvrequesttype.setText("GAVE AWAY");
			}

			// The sender label always shows the stored name of the current user, whichever side of
			// the transaction they were on.
			mvh.tvsender.setText(shardPreference.getfirstname() + " " + shardPreference.getlastname());

			// "N/A" from the server means there is no display name, so the username is shown in
			// its place.
			if (m.get_friend_displayname().equals("N/A")) {
				mvh.tvreceiver.setText(m.get_friend_username());
			} else {
				mvh.tvreceiver.setText(m.get_friend_displayname());
			}

			mvh.tvresponsetime.setText(m.get_formatted_response_datetime());

			// e.g. item "Kettle" with quantity 2 shows "Kettle(2)".
			mvh.tvdescription.setText(m.get_itemname() + "(" + m.get_quantity() + ")");
		}else
		if(holder instanceof LoadingViewHolder){
			((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
		}

	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the RecyclerView shows nothing.
		return mItems==null?0:mItems.size();
	}

	/* VIEWHOLDER */
	public class MyViewHolder extends RecyclerView.ViewHolder{
		public TextView tvsender, tvreceiver, tvresponsetime, tvrequesttype, tvdescription;
		public RelativeLayout rlsend, rlreceive;
		/**
		 * Lookups and typefaces are done once per holder, not on each bind.
		 */
		public MyViewHolder(View view) {
			super(view);
			rlsend = (RelativeLayout) view.findViewById(R.id.rlsend);
			rlreceive = (RelativeLayout) view.findViewById(R.id.rlreceive);
			tvresponsetime = (TextView) view.findViewById(R.id.tvresponsetime);
			tvsender = (TextView) view.findViewById(R.id.tvsender);
			tvreceiver = (TextView) view.findViewById(R.id.tvreceiver);
			tvrequesttype = (TextView) view.findViewById(R.id.tvrequesttype);
			tvdescription = (TextView) view.findViewById(R.id.tvdescription);


			tvresponsetime.setTypeface(cf.tfmedium);
			tvsender.setTypeface(cf.tfmedium);
			tvreceiver.setTypeface(cf.tfmedium);
			tvrequesttype.setTypeface(cf.tfmedium);
			tvdescription.setTypeface(cf.tfmedium);

		}
	}
	/* VIEWHOLDER */

	public void setLoaded() {
		// The caller must call this after appending a page, or no more loads are triggered.
		isLoading = false;
	}

	/**
	 * Lets the caller block scroll-triggered loads, for example while the first page is loading.
	 */
	public void setLoading() {
		isLoading = true;
	}

	class LoadingViewHolder extends RecyclerView.ViewHolder{
		public ProgressBar progressBar;

		public LoadingViewHolder(View view) {
			super(view);
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		}
	}

	/**
	 * Writes "<cate> for <span>" into the TextView, the span being the days between two yyyy-mm-dd
	 * dates; a negative span only logs and leaves the TextView unchanged.
	 */
	private void Show_Difference_Days(TextView abc, String cate, String fromdate , String todate){
		String fromDate = fromdate;
		// parses
		String[] from = fromDate.split("-");
		//date format is yyyy-mm-dd
		String toDate = todate;
		//to date format is yyyy-mm-dd
		String[] to = toDate.split("-");

		// Create calendar instances for from and to date.
		Calendar cal1 = Calendar.getInstance(), cal2 = Calendar
				.getInstance();

		//set the fromdate
		cal1.set(Calendar.DAY_OF_MONTH, Integer.parseInt(from[2]));
		cal1.set(Calendar.MONTH, Integer.parseInt(from[1]) - 1);
		//The calandar begin with 0 for month so we have to give -1. eg we give 1 bcus we get 0 to 11 have to decrease the month value
		cal1.set(Calendar.YEAR, Integer.parseInt(from[0]));

		//set the todate
		cal2.set(Calendar.DAY_OF_MONTH, Integer.parseInt(to[2]));
		cal2.set(Calendar.MONTH, Integer.parseInt(to[1]) - 1);
		//The calandar begin with 0 for month so we have to give -1. eg we give 1 bcus we get 0 to 11 have to decrease the month value
		cal2.set(Calendar.YEAR, Integer.parseInt(to[0]));

		// Get the represented date in milliseconds
		long milis1 = cal1.getTimeInMillis();
		// Both calendars keep the current time of day, so it cancels out, and the division below
		// truncates to whole days.
		long milis2 = cal2.getTimeInMillis();

		// Calculate difference in milliseconds
		long diff = milis2 - milis1;
		// Calculate difference in days
		Long diffDays = diff / (24 * 60 * 60 * 1000);
		String v = Long.toString(diffDays);
		System.out.println("Difference_Dates:"+v);
		if(diffDays<0){
			//If the diffdays<0 ,the to date is less than the from date.
			System.out.println("The to date is less than from date");
		}else{
			// Uses 365-day years and 30-day months; e.g. 400 days gives y=1, rem=35, m=1, w=0,
			// wd=5, printed as "1 year, 1 month ,5 day's".
			int y=(int) (diffDays/365);
			int rem = (int) (diffDays%365);
			int m=(int) (rem/30);
			int w=(int) ((rem%30)/7);
			int wd=(int) ((rem%30)%7);

			String sy = String.valueOf(y);
			String sm = String.valueOf(m);
			String sw = String.valueOf(w);
			String sd = String.valueOf(wd);
			System.out.println("Year:"+sy);
			System.out.println("Months:"+sm);
			System.out.println("week:"+sw);
			System.out.println("Days:"+sd);

			//y>0 &(m>0 || w>0 || wd>0) ANSWER- Sold for 1 year, 2 month's, 3 week’s, 5 days
			//y>0 &(m=0 ||) ANSWER- Sold for 1 year, 3 week’s, 5 days
			//y=0 & m&w|w ANSWER- Sold for 3 week’s, 5 days
			if(y>0){
				if(m>0){
					if(w>0){
						abc.setText(cate + " for "+yearcheck(y)+", "+monthcheck(m)+", "+weekscheck(w)+dayscheck(wd));
					}else{
						abc.setText(cate + " for "+yearcheck(y)+", "+monthcheck(m)+dayscheck(wd));
					}
				}else{
					if(w>0){
						abc.setText(cate + " for "+yearcheck(y)+", "+weekscheck(w)+dayscheck(wd));
					}else{
						abc.setText(cate + " for "+yearcheck(y)+dayscheck(wd));
					}
				}
			}else{
				if(m>0){
					if(w>0){
						abc.setText(cate + " for "+monthcheck(m)+", "+weekscheck(w)+dayscheck(wd));
					}else{
						abc.setText(cate + " for "+monthcheck(m)+dayscheck(wd));
					}
				}else{
					if(w>0){
						abc.setText(cate + " for "+weekscheck(w)+dayscheck(wd));
					}else{
						// With no larger unit, the " ," that dayscheck puts in front is removed,
						// e.g. 3 days gives "3 day's"; 0 days leaves an empty span.
						String tempstr = dayscheck(wd);
						tempstr = tempstr.replace(" ,", "");
						abc.setText(cate + " for "+tempstr);
					}
				}
			}

		}

	}

	/**
	 * Returns "1 year" for one and "<n> year's" otherwise; monthcheck and weekscheck follow the
	 * same pattern.
	 */
	private String yearcheck(int y){
		String temp="";
		if (y==1){
			temp = "1 year";
		}else{
			temp = y+" year's";
		}
		return temp;
	}

	private String monthcheck(int m){
		String temp="";
		if (m==1){
			temp = "1 month";
		}else{
			temp = m+" month's";
		}
		return temp;
	}

	/**
	 * Unlike the other helpers, it returns an empty string for zero and puts " ," in front of
	 * non-zero values, because it is always added at the end with no separator.
	 */
	private String dayscheck(int wd){
		String temp="";
		if (wd==1){
			temp = " ,"+"1 day";
		}else if(wd==0){
			temp = "";
		}else{
			temp = wd+" day's";
			temp = " ,"+temp;
		}
		return temp;
	}

	private String weekscheck(int w){
		String temp="";
		if (w==1){
			temp = "1 week";
		}else{
			temp = w+" week's";
		}
		return temp;
	}
}
