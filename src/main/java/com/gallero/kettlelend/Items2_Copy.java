/*
 * Runs the main items screen: a two-tab pager with friends' items and the user's own items, a
 * search box whose suggestions come from the server, two toolbar badges for unread counts, and a
 * sort dialog. At start, the classname extra picks how GetItemsUserItemsCount loads both tabs in
 * one request. Show_Items and then Show_UserItems fill the two fragments, save the unread counts
 * and may show the welcome dialog. Later paging, refreshes and sorts of the first tab go through
 * GetItems, which appends to the static mItems list that the grid adapter reads, while
 * GetUserItems reloads the second tab whole. The start, sortby, sortcheck and
 * notificationcountcheck fields carry state between these calls, so their values when a task runs
 * decide what it requests and how the list is updated.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.materialsearch.library.MaterialSearchView;
import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static act field holds the instance so that getInstace can return it, and the static mItems
 * and jarr outlive any one instance.
 */
public class Items2_Copy extends AppCompatActivity
{
    Shared_Preference shardPreference=null;
 	/**
 	 * The first back press sets this, and a delayed runnable clears it 5000 ms later; a second
 	 * press while it is still true leaves the screen.
 	 */
 	private boolean backPressedToExitOnce = false;
 	LinearLayout llsort;
 	TextView tvnotificationcount,tvfriendrequest,tvsort;
 	ViewPager viewPager;
 	TabLayout tabLayout;
 	/**
 	 * These point at the fragments the pager actually shows, and are re-read through
 	 * instantiateItem before each use rather than kept from the instances built in setupViewPager.
 	 */
 	Fragment_Items frag;
    Fragment_MyItems frag1;
 	/**
 	 * classname comes from the launching intent and picks the startup branch; query holds the
 	 * latest search text for Search_Query; sortby is "", "asc" or "desc" and goes with every list
 	 * request.
 	 */
 	String classname="",query="",sortby="";
 	/**
 	 * sortcheck tells GetItems that a reply answers a sort, so it refreshes the adapter it already
 	 * has. notificationcountcheck picks the endpoint that also returns unread counts and makes
 	 * Show_UserItems save them.
 	 */
 	boolean sortcheck=false,notificationcountcheck=false;
 	MaterialSearchView searchView;
 	/**
 	 * Suggestion names from the latest successful search reply, cleared and refilled on each one.
 	 */
 	ArrayList<String> listname=new ArrayList<>();
	FloatingActionButton fab;
	CommonFunction cf;
	/**
	 * Backing list for the friends-items grid adapter; a null entry is the placeholder row added
	 * while the next page is pending. It is static and so shared across instances, which is why
	 * onCreate clears it.
	 */
	static List<Items_Model> mItems=new ArrayList<>();
	Handler handler=new Handler();
	/**
	 * Paging values sent to the server: start is the number of rows already loaded, 0 for a fresh
	 * load, and end stays 20 in this class.
	 */
	int start=0,end=20;
	/**
	 * Null until the first friends-items reply arrives; the tab listener and refreshItems read
	 * null as nothing loaded yet.
	 */
	Items_Adapter_Grid adapter;
	MyItems_Adapter_Grid myItems_adapter;
	/**
	 * Set only for launches from the splash screen or login; it lets Show_UserItems offer the
	 * welcome dialog once.
	 */
	boolean thanksdialogcheck=false;
	ViewPagerAdapter viewPagerAdapter;
	/**
	 * The pending load-more callback, kept so that a refresh or a sort can cancel it before
	 * resetting the list.
	 */
	Runnable runnable;
	/**
	 * The latest user-items array, replaced by both the combined load and GetUserItems.
	 */
	static JSONArray jarr;
	/**
	 * Reset to RESULT_CANCELED before each notification screen is launched, and tested in
	 * onActivityResult for requests 200 and 201.
	 */
	static int resultcode=0;
	static Activity act;
	/**
	 * Returns whatever onCreate last stored in the static act, cast to this class; it is null if
	 * no instance has been created in the process.
	 */
	public static Items2_Copy getInstace(){
		return (Items2_Copy)act;
	}

	/**
	 * This must run after setContentView, because the toolbar, the drawer and the navigation view
	 * are all looked up in the inflated layout.
	 */
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Items");
		setSupportActionBar(toolbar);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		// syncState makes the toggle icon match the drawer's current open or closed state.
		toggle.syncState();
		NavigationView vNavigationDrawer = (NavigationView) findViewById(R.id.nav_view);
		vNavigationDrawer.setNavigationItemSelectedListener(new CustomNavigationListener(this, vNavigationDrawer, drawer, R.id.nav_items));
	}

 	@Override
 	protected void onCreate(Bundle savedInstanceState)
 	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.items2);
		// Zero turns off window animations for this screen.
		getWindow().setWindowAnimations(0);
        cf=new CommonFunction(this);
		shardPreference=new Shared_Preference(this);
		initToolbar();

		// resultcode starts cancelled, so requests 200 and 201 reload nothing until it has been
		// set to RESULT_OK.
		act=this;
		resultcode=RESULT_CANCELED;

		fab = (FloatingActionButton)findViewById(R.id.fab);
		llsort=(LinearLayout)findViewById(R.id.llsort);
		tvsort=(TextView)findViewById(R.id.tvsort);
		tvsort.setTypeface(cf.tfmedium);

		// The list is static, so rows from an earlier instance would otherwise still be in it.
		mItems.clear();

		// With no extras, classname stays empty and the first startup branch below handles the
		// launch.
		Bundle getbundle=getIntent().getExtras();
		if(getbundle!=null)
		{
			classname=getbundle.getString("classname");
			System.out.println("The classname is "+classname);
		}

		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent=new Intent(Items2_Copy.this,AddItems.class);
				startActivity(intent);
			}
		});


	 	searchView = (MaterialSearchView)findViewById(R.id.search_view);
	 	searchView.setVoiceSearch(false);
	 	searchView.setCursorDrawable(R.drawable.custom_cursor);
	 	searchView.setEllipsize(true);
	 	// Seeds the suggestions with one empty entry until Search_Query supplies real names.
	 	String[] item = new String[] {""};
	 	searchView.setSuggestions(item);
	 	searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener()
	 	{
		 	@Override
		 	public boolean onQueryTextSubmit(String query)
		 	{
			 	// Submitting opens the full search screen, tagged with classname Items.
			 	System.out.println("The query is "+query);
			 	Intent intent=new Intent(Items2_Copy.this,SearchResults.class);
			 	intent.putExtra("query",query);
			 	intent.putExtra("classname","Items");
			 	startActivity(intent);
				return false;
		 	}

		 	@Override
		 	public boolean onQueryTextChange(String newText)
		 	{
			 	System.out.println("The new text is "+newText);
			 	// Each non-empty change starts a Search_Query, which reads query when its
			 	// background step runs. Clearing the box sends nothing and leaves the old
			 	// suggestions in place.
			 	query=newText;
			 	if(!query.equals(""))
			 	{
				 	new Search_Query().execute();
			 	}
				return false;
		 	}
	 	});

	 	searchView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	 	{
		 	@Override
		 	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			 	// Tapping a suggestion puts it in the box, closes search and opens SearchResults
			 	// the same way a submit does.
			 	String item =parent.getItemAtPosition(position).toString();
			 	System.out.println("The item is "+item);
			 	searchView.setQueryQuietly(item);
			 	searchView.closeSearch();

			 	Intent intent=new Intent(Items2_Copy.this,SearchResults.class);
			 	intent.putExtra("query",item);
			 	intent.putExtra("classname","Items");
			 	startActivity(intent);
		 	}
	 	});

	 	searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener()
	 	{
		 	@Override
		 	public void onSearchViewShown()
		 	{

		 	}

		 	@Override
		 	public void onSearchViewClosed()
		 	{

		 	}
	 	});

	 	viewPager = (ViewPager) findViewById(R.id.viewpager);
	 	setupViewPager(viewPager);

	 	tabLayout = (TabLayout) findViewById(R.id.tabs);
	 	// The tabs take their labels from the pager adapter's getPageTitle.
	 	tabLayout.setupWithViewPager(viewPager);

		// The add button starts hidden because tab 0, friends' items, is selected at start; the
		// listener below shows it only on tab 1.
		fab.setVisibility(View.GONE);

	 	tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
	 	{
		 	@Override
		 	public void onTabSelected(TabLayout.Tab tab)
		 	{
			 	// Clearing sortby makes the sort dialog open with neither option checked, and the
			 	// next request on either tab goes unsorted.
			 	viewPager.setCurrentItem(tab.getPosition());
			 	sortby="";

			 	if(tab.getPosition()==0)
			 	{
				 	fab.setVisibility(View.GONE);
					// The sort bar appears only once that tab's adapter exists, that is, after its
					// list has loaded.
					if(adapter!=null)
					{
						llsort.setVisibility(View.VISIBLE);
					}
					else
					{
						llsort.setVisibility(View.GONE);
					}
			 	}
			 	else
			 	{
					fab.setVisibility(View.VISIBLE);
					if(myItems_adapter!=null)
					{
						llsort.setVisibility(View.VISIBLE);
					}
					else
					{
						llsort.setVisibility(View.GONE);
					}
			 	}
		 	}

		 	@Override
		 	public void onTabUnselected(TabLayout.Tab tab)
		 	{

		 	}

		 	@Override
		 	public void onTabReselected(TabLayout.Tab tab)
		 	{

		 	}
	 	});


	 	// Every recognised classname starts the same combined load; they differ only in whether
	 	// unread counts are fetched and whether the welcome dialog may show. A launch from login,
	 	// for example, sets both flags, so the notification-count endpoint is used and
	 	// Thanks_Dialog may appear. A classname that matches none of these starts no request.
	 	if(classname.equals(""))
	 	{
		 	notificationcountcheck=false;
		 	new GetItemsUserItemsCount().execute();
	 	}
	 	else if(classname.equals("splashscreen"))
	 	{
			thanksdialogcheck=true;
		 	notificationcountcheck=true;
		 	new GetItemsUserItemsCount().execute();
	 	}
	 	else if(classname.equals("login"))
	 	{
		 	thanksdialogcheck=true;
		 	notificationcountcheck=true;
		 	new GetItemsUserItemsCount().execute();
	 	}
	 	else if(classname.equals("ItemsNotification") || classname.equals("FriendsNotification"))
	 	{
		 	notificationcountcheck=true;
		 	new GetItemsUserItemsCount().execute();
	 	}
	 	else if(classname.equals("SearchResults"))
	 	{
		 	notificationcountcheck=true;
		 	new GetItemsUserItemsCount().execute();
	 	}


		// The sort applies to whichever tab is showing when the dialog's sort button is pressed.
		llsort.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Dialog_Sort();
			}
		});
 	}

	/**
	 * Branches on the request code: voice search, two codes that relaunch this screen, and the two
	 * notification screens opened from the toolbar badges.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		System.out.println("The resultCode is "+resultcode);
		// Only the first recognition result is used, and only if it is non-empty; the return keeps
		// every other branch from running.
		if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK)
		{
			ArrayList<String> results = data.getStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS);
			if (results != null && results.size() > 0)
			{
				String searchWrd = results.get(0);
				if (!TextUtils.isEmpty(searchWrd))
				{
					searchView.setQuery(searchWrd, false);
				}
			}
			return;
		}
		else if(requestCode==10 && resultCode==RESULT_OK)
		{
			// Request 10, when it succeeds, replaces this screen with a fresh copy, which gets no
			// extras and so takes the plain startup branch.
			Intent intent=new Intent(Items2_Copy.this,Items2_Copy.class);
			startActivity(intent);
			finish();
		}
		else if(requestCode==199)
		{
			// Request 199 comes from the expiry screen that LoginServer starts. On success, the
			// welcome dialog is switched off and the screen restarts as a login launch:
			// thanksdialogcheck is set, but getShowDialog is now false, so no dialog appears. Any
			// other result closes the screen.
			if(resultCode==RESULT_OK)
			{
				shardPreference.setShowDialog(false);
				Intent i=new Intent(Items2_Copy.this, Items2_Copy.class);
				i.putExtra("classname","login");
				startActivity(i);
				finish();
			}
			else
			{
				finish();
			}
		}
		else if(requestCode==200 && resultcode==RESULT_OK)
		{
			// Request 200 follows the item notification screen; only the second tab is fetched
			// again.
			cf.progressdialog.show("");
			new GetUserItems().execute();
		}
		else if(requestCode==201 && resultcode==RESULT_OK)
		{
			System.out.println("Inside request code 201");
			// Request 201 follows the friends notification screen; only the first tab is fetched
			// again, using the current start and sortby.
			cf.progressdialog.show("");
			new GetItems().execute();
		}
	}

	/**
	 * Builds the two pages at index 0 for friends' items and index 1 for the user's own, the
	 * positions that Show_Items, Show_UserItems, the tab listener and Dialog_Sort rely on.
	 */
	private void setupViewPager(ViewPager viewPager)
	{
		viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPagerAdapter.addFragment(new Fragment_Items(), "Friends Items");
		viewPagerAdapter.addFragment(new Fragment_MyItems(), "My Items");
		viewPager.setAdapter(viewPagerAdapter);

		// With only two pages, a limit of one keeps both fragments alive, so switching tabs does
		// not destroy the other page's views.
		viewPager.setOffscreenPageLimit(1);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// Swiping between pages clears sortby just as picking a tab does.
				sortby="";
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}

	/**
	 * Reloads the first tab. When a list exists, it cancels any pending load-more, calls
	 * setLoading on the adapter and fetches again from start 0; GetItems then finds
	 * swipeRefreshLayout still refreshing and refreshes the adapter it already has. With no
	 * adapter yet, it only stops the refresh state.
	 */
	public void refreshItems()
	{
		if(adapter!=null)
		{
			if(runnable!=null)
			{
				handler.removeCallbacks(runnable);
			}

			adapter.setLoading();
			start=0;

			new GetItems().execute();
		}
		else
		{
			if(frag.swipeRefreshLayout.isRefreshing())
			{
				frag.swipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * Fills the friends tab from the combined reply and then passes on to Show_UserItems, so both
	 * tabs come from one response. A new adapter is bound on every call, and rows are announced
	 * one at a time. Any exception lands in the catch below, which only dismisses the progress
	 * dialog and leaves the rows parsed so far in mItems. That includes a non-numeric itemcount, a
	 * missing key in any row, or a bad count in Show_UserItems.
	 */
	private void Show_Items(String itemcount,JSONArray itemjarr,String useritemcount,JSONArray useritemjarr,JSONObject jobj)
	{
		try
		{
			// instantiateItem returns the fragment the manager already holds for position 0 and
			// creates one through getItem only when none exists, so this reaches the page on
			// screen.
			frag = (Fragment_Items)viewPagerAdapter.instantiateItem(viewPager,0);

			// GetItemsUserItemsCount sets start to 0 before its request, so the combined load
			// clears the list here.
			if(start==0)
			{
				mItems.clear();
			}

			adapter=new Items_Adapter_Grid(Items2_Copy.this,mItems,frag.recyclerView);
			frag.recyclerView.setAdapter(adapter);

			// Both the server's count and the array length must be at least one; otherwise the
			// empty placeholder shows instead of the grid.
			if(Integer.parseInt(itemcount)>=1)
			{
				if(itemjarr.length()>=1)
				{
					frag.recyclerView.setVisibility(View.VISIBLE);
					frag.llnorecord.setVisibility(View.GONE);
					llsort.setVisibility(View.VISIBLE);

					for(int i=0;i<itemjarr.length();i++)
					{
						JSONObject jsonobject=itemjarr.getJSONObject(i);
						String itemid=jsonobject.getString("itemid");
						String userid=jsonobject.getString("userid");
						String name=jsonobject.getString("name");
						String brand=jsonobject.getString("brand");
						String description=jsonobject.getString("description");
						String borrow=jsonobject.getString("borrow");
						String buy=jsonobject.getString("buy");
						String rent=jsonobject.getString("rent");
						String sell=jsonobject.getString("sell");
						String lend=jsonobject.getString("lend");
						String rentout=jsonobject.getString("rentout");
						String giveaway=jsonobject.getString("giveaway");
						String notavailable=jsonobject.getString("notavailable");
						String saleprice=jsonobject.getString("sale_price");
						String rentalprice=jsonobject.getString("rental_price");
						String fromduration=jsonobject.getString("from_duration");
						String toduration=jsonobject.getString("to_duration");
						String maxtime=jsonobject.getString("max_time");
						String imageurl=jsonobject.getString("image_url");
						String createddatetime=jsonobject.getString("created_datetime");
						String friendusername=jsonobject.getString("friend_username");
						String frienddisplayname=jsonobject.getString("friend_displayname");
						String friendprofileimage=jsonobject.getString("friend_profile_image");
						String friendphone=jsonobject.getString("friend_phone");
						String shareitemwith=jsonobject.getString("share_item_with");
						String loops=jsonobject.getString("loops");
						String sold=jsonobject.getString("sold");
						String gave=jsonobject.getString("gave");
						// loopname comes as an array in the reply and is kept on the model as its
						// JSON text.
						String loopname=jsonobject.getJSONArray("loopname").toString();
						String pendingrequest=jsonobject.getString("pending_request");


						Items_Model m=new Items_Model();
						m.set_itemid(itemid);
						m.set_userid(userid);
						m.set_name(name);
						m.set_brand(brand);
						m.set_description(description);
						m.set_borrow(borrow);
						m.set_buy(buy);
						m.set_rent(rent);
						m.set_sell(sell);
						m.set_lend(lend);
						m.set_rentout(rentout);
						m.set_giveaway(giveaway);
						m.set_notavailable(notavailable);
						m.set_sale_price(saleprice);
						m.set_rental_price(rentalprice);
						m.set_from_duration(fromduration);
						m.set_to_duration(toduration);
						m.set_max_time(maxtime);
						m.set_image_url(imageurl);
						m.set_created_datetime(createddatetime);
						m.set_friend_username(friendusername);
						m.set_friend_displayname(frienddisplayname);
						m.set_friend_profile_image(friendprofileimage);
						m.set_friend_phone(friendphone);
						m.set_share_item_with(shareitemwith);
						m.set_loops(loops);
						m.set_sold(sold);
						m.set_gave(gave);
						m.set_loopname(loopname);
						m.set_pending_request(pendingrequest);

						mItems.add(m);

						System.out.println("The mItems size is "+mItems.size());
						// Each row is announced by its index right after it is added; the third
						// row, for example, notifies position 2.
						adapter.notifyItemInserted(mItems.size() - 1);
					}

					// The load-more cycle: a null row is appended so the adapter can show a
					// loading cell, and after 2000 ms that row is removed and GetItems asks for
					// the next page, with start equal to the rows held. With 20 rows loaded, the
					// list grows to 21, shrinks back to 20, and start becomes 20.
					adapter.setOnLoadMoreListener(new OnLoadMoreListener()
					{
						@Override
						public void onLoadMore()
						{
							//add progress item
							Log.e("LoadMore", "Load More");
							mItems.add(null);
							adapter.notifyItemInserted(mItems.size() - 1);

							runnable=new Runnable() {
								@Override
								public void run() {
									Log.e("LoadMore", "Load More2");
									try
									{
										// Remove loading item
										mItems.remove(mItems.size() - 1);
										adapter.notifyItemRemoved(mItems.size());
										start=mItems.size();
										new GetItems().execute();

									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										e.printStackTrace();
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							};

							// The callback is kept in runnable so that refreshItems and the sort
							// button can cancel it before it fires.
							handler.postDelayed(runnable,2000);
						}
					});
				}
				else
				{
					frag.recyclerView.setVisibility(View.GONE);
					frag.llnorecord.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				frag.recyclerView.setVisibility(View.GONE);
				frag.llnorecord.setVisibility(View.VISIBLE);
			}

			// Reached whenever the friends part runs without an exception, empty or not, so the
			// second tab, the dialog and the badges are handled in both cases.
			Show_UserItems(useritemcount,useritemjarr,jobj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			cf.progressdialog.dismiss("");
		}
		System.out.println("The get items completed time is "+System.currentTimeMillis());
	}

	/**
	 * Binds the user's own items to the second tab, then finishes the startup work: it dismisses
	 * the progress dialog, offers the welcome dialog once and updates the badges. A non-numeric
	 * useritemcount throws out to the catch in Show_Items. A missing unread-count key is caught
	 * here and leaves the saved counts and the badges unchanged.
	 */
	private void Show_UserItems(String useritemcount,JSONArray useritemjarr,JSONObject jobj)
	{
		frag1 = (Fragment_MyItems)viewPagerAdapter.instantiateItem(viewPager,1);

		if(Integer.parseInt(useritemcount)>=1)
		{
			if(useritemjarr.length()>=1)
			{
				frag1.recyclerView.setVisibility(View.VISIBLE);
				frag1.llnorecord.setVisibility(View.GONE);

				// This adapter takes the JSON array directly rather than model objects.
				myItems_adapter=new MyItems_Adapter_Grid(Items2_Copy.this,useritemjarr);
				frag1.recyclerView.setAdapter(myItems_adapter);
			}
			else
			{
				frag1.recyclerView.setVisibility(View.GONE);
				frag1.llnorecord.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			frag1.recyclerView.setVisibility(View.GONE);
			frag1.llnorecord.setVisibility(View.VISIBLE);
		}

		cf.progressdialog.dismiss("");

		// The flag is cleared before the preference is checked, so each startup load offers the
		// dialog at most once.
		if(thanksdialogcheck)
		{
			thanksdialogcheck=false;
			if(shardPreference.getShowDialog())
			{
				Thanks_Dialog();
			}
		}

		try
		{
			// When the reply carries counts, they are saved and both badges redrawn, zeros
			// included, so an old badge is hidden. Otherwise the saved counts are reused, and a
			// badge is redrawn only when its count is at least one.
			if(notificationcountcheck)
			{
					String item_unread_count=jobj.getString("item_unread_count");
					String friends_added_unread_count=jobj.getString("friends_added_unread_count");
					System.out.println("The item_unread_count is "+item_unread_count);
					System.out.println("The friends_added_unread_count is "+friends_added_unread_count);
					shardPreference.setitemcount(Integer.parseInt(item_unread_count));
					shardPreference.setfriendcount(Integer.parseInt(friends_added_unread_count));
					updateFriendRequestCount();
					updateNotificationCount();
			}
			else
			{
				if(shardPreference.getfriendcount()>=1)
				{
					updateFriendRequestCount();
				}

				if(shardPreference.getitemcount()>=1)
				{
					updateNotificationCount();
				}

			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		System.out.println("The user items completed time is "+System.currentTimeMillis());
	}

	/**
	 * Reads the whole stream into one string, joining lines with their line breaks removed; a body
	 * of the two lines {"a": and 1} becomes {"a":1}. The finally block closes the stream even when
	 * a read fails, and the exception still reaches the caller.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException
	{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String result = "";
		String line = "";
		try
		{
			while ((line = bufferedReader.readLine()) != null)
			{
				result += line;
			}
		}
		finally
		{
			inputStream.close();
		}
		return result;
	}

	/**
	 * Shows the welcome dialog with a custom layout. Calling show first lets the AlertDialog build
	 * its window before setContentView replaces the content. The checkbox is written to the
	 * show-dialog preference only when the dismiss button is pressed, so closing the dialog any
	 * other way leaves the preference as it was.
	 */
	private void Thanks_Dialog()
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		// Clearing these flags lets the dialog window take focus and input, and
		// SOFT_INPUT_STATE_VISIBLE asks for the soft keyboard when the dialog opens.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Window window = dialog.getWindow();
		LayoutInflater li = LayoutInflater.from(this);
		View updateView = li.inflate(R.layout.dialog_thanks, null);
		updateView.setFocusable(true);
		updateView.setFocusableInTouchMode(true);
		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(updateView);

		final CheckBox cbdonotshow=(CheckBox)window.findViewById(R.id.cbdonotshow);
		ButtonFlat btndismiss=(ButtonFlat)window.findViewById(R.id.btndismiss);

		TextView tvtitle=(TextView)window.findViewById(R.id.tvtitle);
		TextView tvtitle1=(TextView)window.findViewById(R.id.tvtitle1);
		TextView tvtitle2=(TextView)window.findViewById(R.id.tvtitle2);

		tvtitle.setTypeface(cf.tfregular);
		tvtitle1.setTypeface(cf.tfregular);
		tvtitle2.setTypeface(cf.tfregular);

		tvtitle.setText("Welcome to ");

		SpannableString s2 = new SpannableString("Kettle.Lend!");
		// The span runs from 0 to 12 and covers all twelve characters of the appended string, so
		// the whole name gets text_view_style2 while "Welcome to " keeps the plain face.
		s2.setSpan(new TextAppearanceSpan(this, R.style.text_view_style2), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvtitle.append(s2);

		btndismiss.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();

				if (cbdonotshow.isChecked())
				{
					shardPreference.setShowDialog(false);
				} else
				{
					shardPreference.setShowDialog(true);
				}
			}
		});
	}

	/**
	 * A two-option sort dialog shared by both tabs. Tapping an option writes sortby at once, so
	 * the choice stays even if Cancel is pressed next. The sort button does nothing while sortby
	 * is still empty, as when the dialog opens unchecked after a tab change and no option is
	 * tapped.
	 */
	private void Dialog_Sort()
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Window window = dialog.getWindow();
		LayoutInflater li = LayoutInflater.from(this);
		View updateView = li.inflate(R.layout.dialog_sort, null);
		updateView.setFocusable(true);
		updateView.setFocusableInTouchMode(true);
		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(updateView);

		final TextView tvtitle=(TextView)window.findViewById(R.id.tvtitle);
		final CheckedTextView tvatoz=(CheckedTextView)window.findViewById(R.id.tvatoz);
		final CheckedTextView tvztoa=(CheckedTextView)window.findViewById(R.id.tvztoa);
		ButtonFlat btnsort=(ButtonFlat)window.findViewById(R.id.btnsort);
		ButtonFlat btncancel=(ButtonFlat)window.findViewById(R.id.btncancel);

		tvtitle.setTypeface(cf.tfmedium);
		tvatoz.setTypeface(cf.tfmedium);
		tvztoa.setTypeface(cf.tfmedium);

		// Pre-checks the option that matches the current sortby; an empty sortby leaves both
		// unchecked.
		if(sortby.equals("asc"))
		{
			tvatoz.setChecked(true);
		}
		else if(sortby.equals("desc"))
		{
			tvztoa.setChecked(true);
		}

		tvatoz.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				tvatoz.setChecked(true);
				tvztoa.setChecked(false);

				sortby="asc";
			}
		});

		tvztoa.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				tvatoz.setChecked(false);
				tvztoa.setChecked(true);
				sortby="desc";
			}
		});

		btnsort.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
				if(!sortby.equals(""))
				{
					// On the first tab, the pending load-more is cancelled, the list emptied and
					// start reset. sortcheck makes GetItems refresh the adapter it already has
					// rather than build a new one.
					if(viewPager.getCurrentItem()==0)
					{
						sortcheck=true;
						frag = (Fragment_Items)viewPagerAdapter.instantiateItem(viewPager,0);

						if(runnable!=null)
						{
							handler.removeCallbacks(runnable);
						}
						mItems.clear();
						if(adapter!=null)
						{
							// The empty list is announced before the request, so the grid does not
							// show rows that are gone from mItems.
							adapter.notifyDataSetChanged();
							adapter.setLoading();
						}

						start=0;

						cf.progressdialog.show("");
						new GetItems().execute();
					}
					else
					{
						// On the second tab, GetUserItems reloads the whole list with the chosen
						// sortby.
						cf.progressdialog.show("");
						new GetUserItems().execute();
					}

				}
			}
		});

		btncancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
	}

 	/**
 	 * Back closes the drawer first and then the search box. Otherwise it takes two presses within
 	 * 5000 ms to leave the screen, and the first press shows a toast.
 	 */
 	@Override
 	public void onBackPressed()
 	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
	 	if (drawer.isDrawerOpen(GravityCompat.START))
	 	{
		 	drawer.closeDrawer(GravityCompat.START);
	 	}
		else if (searchView.isSearchOpen())
		{
			// Close the search on the back button press.
			searchView.closeSearch();
		}
		else
		{
			if (backPressedToExitOnce)
			{
				super.onBackPressed();
			}
			else
			{
				backPressedToExitOnce = true;
				cf.show_toast(getResources().getString(R.string.lbl_backpressed));


				// Each press gets a new Handler bound to the main looper, because this runs on the
				// UI thread; it clears the flag after five seconds.
				Handler handler=new Handler();
				Runnable run=new Runnable()
				{
					@Override
					public void run()
					{
						backPressedToExitOnce=false;
					}
				};

				handler.postDelayed(run,5000);
			}
		}
 	}

 	/**
 	 * Replaces the notification and friend-request menu items with badge layouts and keeps their
 	 * count views in tvnotificationcount and tvfriendrequest. Those stay null until this runs, and
 	 * the update methods return early until then.
 	 */
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu)
 	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search_notification, menu);

	 	MenuItem menunotification=menu.findItem(R.id.menu_notificationid);
	 	MenuItemCompat.setActionView(menunotification, R.layout.toolbar_bar_notifitcation_icon);
	 	RelativeLayout notificationView = (RelativeLayout) MenuItemCompat.getActionView(menunotification);
	 	tvnotificationcount=(TextView)notificationView.findViewById(R.id.tvnotificationcount);

	 	RelativeLayout rlnotification=(RelativeLayout)notificationView.findViewById(R.id.rlnotification);
	 	rlnotification.setOnClickListener(new View.OnClickListener()
	 	{
		 	@Override
		 	public void onClick(View v)
		 	{
				// resultcode is reset before the launch, so onActivityResult reloads the second
				// tab only if it has since been set to RESULT_OK.
				resultcode=RESULT_CANCELED;
				Intent i = new Intent(Items2_Copy.this,ItemsNotification.class);
			 	i.putExtra("classname","Items2");
				startActivityForResult(i,200);
		 	}
	 	});

	 	MenuItem menufriendrequest=menu.findItem(R.id.menu_friendrequestid);
	 	MenuItemCompat.setActionView(menufriendrequest, R.layout.toolbar_bar_people_icon);
	 	RelativeLayout friendRequestView= (RelativeLayout) MenuItemCompat.getActionView(menufriendrequest);
    	tvfriendrequest=(TextView)friendRequestView.findViewById(R.id.tvfriendrequest);
	 	RelativeLayout rlfriendrequest=(RelativeLayout)friendRequestView.findViewById(R.id.rlfriendrequest);
	 	rlfriendrequest.setOnClickListener(new View.OnClickListener()
	 	{
		 	@Override
		 	public void onClick(View v)
		 	{
				// The same pattern for the friends screen: request 201, which reloads the first
				// tab.
				resultcode=RESULT_CANCELED;
				Intent i = new Intent(Items2_Copy.this,FriendsNotification.class);
			 	i.putExtra("classname","Items2");
				startActivityForResult(i,201);
		 	}
	 	});

	 	return super.onCreateOptionsMenu(menu);
 	}

 	@Override
 	public boolean onOptionsItemSelected(MenuItem item)
 	{
		// Only the search item is handled here; the badge items work through their own click
		// listeners.
		switch (item.getItemId())
		{
			case R.id.menu_search:
				searchView.showSearch();
				searchView.showSuggestions();

				return true;

		}

		return super.onOptionsItemSelected(item);
 	}

	/**
	 * Redraws the friend-request badge from the saved count. It posts to the UI thread, so it can
	 * be called from any thread. A count of 0 makes the badge INVISIBLE, which keeps its space in
	 * the layout, and any other value is shown as a number.
	 */
	public void updateFriendRequestCount()
	{
		if(tvfriendrequest==null)
		{
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(shardPreference.getfriendcount()==0)
				{
					tvfriendrequest.setVisibility(View.INVISIBLE);
				}
				else
				{
					tvfriendrequest.setVisibility(View.VISIBLE);
					tvfriendrequest.setText(Integer.toString(shardPreference.getfriendcount()));
				}

			}
		});

	}

	/**
	 * The same logic for the item notification badge, driven by the saved item count.
	 */
	public void updateNotificationCount()
	{
		if(tvnotificationcount==null)
		{
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(shardPreference.getitemcount()==0)
				{
					tvnotificationcount.setVisibility(View.INVISIBLE);
				}
				else
				{
					tvnotificationcount.setVisibility(View.VISIBLE);
					tvnotificationcount.setText(Integer.toString(shardPreference.getitemcount()));
				}

			}
		});

	}

	/**
	 * Redraws both badges from the saved counts each time the screen comes back, so counts saved
	 * while another screen was in front appear without a reload.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		updateFriendRequestCount();

		updateNotificationCount();

	}

	/**
	 * A pager adapter backed by two parallel lists: each fragment and its tab title share an
	 * index, so addFragment must be called in display order.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter
	{
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager)
		{
			super(manager);
		}

		@Override
		public Fragment getItem(int position)
		{
			// FragmentPagerAdapter calls this only when it holds no fragment for the position yet;
			// after that it reuses the one it has.
			return mFragmentList.get(position);
		}

		@Override
		public int getCount()
		{
			return mFragmentList.size();
		}

		public void addFragment(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return mFragmentTitleList.get(position);
		}
	}

	/**
	 * Loads both tabs in one request at startup. The progress dialog it shows first is closed
	 * later, by Show_UserItems on success or by the failure paths below.
	 */
	class GetItemsUserItemsCount extends AsyncTask<Void, String, String>
	{
		String response="";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// The task's outcome travels in the response field rather than in the return value.
			// response becomes "error" when the stream is null or any exception is thrown.
			String result = null;
			HttpClient httpClient=new DefaultHttpClient();
			try
			{
				System.out.println("In Background...");
				// Lifts StrictMode's thread checks for this worker thread on API levels above 9.
				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				String url="";

				// The notification-count endpoint's reply also carries item_unread_count and
				// friends_added_unread_count, which Show_UserItems then reads.
				if(notificationcountcheck)
				{
					url=AppConfig.get_items_useritems_notificationcount;
				}
				else
				{
					url=AppConfig.get_items_useritems;
				}

				// A combined load asks for the first page with no sort, so these shared fields are
				// reset before the request is built; later GetItems calls read the same values.
				start=0;
				end=20;
				sortby="";
				HttpPost httpPost = new HttpPost(url);
				MultipartEntity multipartEntity = new MultipartEntity();
				// Multipart form fields; each StringBody takes the value as it is read at this
				// moment.
				multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
				multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
				multipartEntity.addPart("start", new StringBody(String.valueOf(start)));
				multipartEntity.addPart("end", new StringBody(String.valueOf(end)));
				multipartEntity.addPart("sortby", new StringBody(sortby));
				httpPost.setEntity(multipartEntity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				if (inputStream != null)
				{
					response= convertInputStreamToString(inputStream);
					System.out.println("the result is "+response);
					Log.i("Response", response);
				}
				else
				{
					response = "error";
					System.out.println("The result is "+response);
					Log.i("Response", response);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				response = "error";
			}
			finally
			{
				// Shutting down the connection manager releases the client's connections whether
				// or not the request succeeded.
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// A body that is literally "error" would also take this path, since the marker and a
			// real body share the field.
			if(response.equals("error"))
			{
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
				cf.progressdialog.dismiss("");
			}
			else
			{
				try
				{
					final JSONObject jobj=new JSONObject(response);
					String status=jobj.getString("status");
					String status_code=jobj.getString("status_code");

					System.out.println("The started time is "+System.currentTimeMillis());
					// Success needs status "true". The user-items array is stored in the static
					// jarr before the UI update reads it.
					if(status.equals("true"))
					{
						final String itemcount=jobj.getString("itemcount");
						final JSONArray itemjarr=jobj.getJSONArray("itemdata");
						final String useritemcount=jobj.getString("useritemcount");
						jarr=jobj.getJSONArray("useritemdata");

						// onPostExecute already runs on the main thread, so this post only puts
						// off Show_Items to a later message on that thread.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								Show_Items(itemcount, itemjarr, useritemcount, jarr, jobj);
							}
						});
					}
					else
					{
						// Each failure closes the dialog first. Then 204 ends the session, 402
						// opens the expiry screen with the server's message, and any other code
						// shows error_msg.
						cf.progressdialog.dismiss("");

						if(status_code.equals("204"))
						{
							new InvalidAccessToken(Items2_Copy.this).ShowSessionOut();
						}
						else if(status_code.equals("402"))
						{
							String subscriptionmessage=jobj.getString("subscription_message");
							// The expiry time is read but not kept; a reply without that key still
							// goes to the JSONException handler.
							jobj.getString("expiry_datetime");

							Intent i=new Intent(getBaseContext(),ExpiryDialog.class);
							i.putExtra("classname","");
							i.putExtra("subscription_message",subscriptionmessage);
							startActivity(i);
						}
						else
						{
							String error_msg=jobj.getString("error_msg");
							cf.show_toast(error_msg);
						}
					}
				}
				catch (JSONException e)
				{
					// Malformed JSON or a missing key shows a fixed message and closes the
					// progress dialog.
					cf.show_toast(getResources().getString(R.string.lbl_items2_itemslist));

					e.printStackTrace();
					cf.progressdialog.dismiss("");
				}
			}
		}
	}

	/**
	 * Reloads only the second tab, with the current sortby. It runs after a sort on that tab,
	 * after request 200 and after GetNotificationCount. It shows no progress dialog of its own but
	 * dismisses one when it finishes, so callers show it first when they want one.
	 */
	class GetUserItems extends AsyncTask<Void, String, String>
	{
		String response="";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;
			HttpClient httpClient=new DefaultHttpClient();
			try
			{
				System.out.println("In Background...");
				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				String url=AppConfig.getuseritems;
				HttpPost httpPost = new HttpPost(url);
				MultipartEntity multipartEntity = new MultipartEntity();
				multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
				multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
				multipartEntity.addPart("sortby", new StringBody(sortby));
				httpPost.setEntity(multipartEntity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				if (inputStream != null)
				{
					response= convertInputStreamToString(inputStream);
					System.out.println("the result is "+response);
				}
				else
				{
					response = "error";
					System.out.println("The result is "+response);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				response = "error";
			}
			finally
			{
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// Dismissed up front, so every outcome below, success or failure, ends with the dialog
			// closed.
			cf.progressdialog.dismiss("");

			if(response.equals("error"))
			{
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			}
			else
			{
				try
				{
					final JSONObject jobj=new JSONObject(response);
					String status=jobj.getString("status");
					String status_code=jobj.getString("status_code");

					if(status.equals("true"))
					{
						String count=jobj.getString("count");
						// Replaces the static jarr, so the shared user-items array tracks the
						// latest reply for the second tab.
						jarr=jobj.getJSONArray("data");
						frag1 = (Fragment_MyItems)viewPagerAdapter.instantiateItem(viewPager,1);
						// The same rule as in Show_UserItems: the grid shows only when the count
						// and the array are both at least one, otherwise the empty placeholder.
						if(Integer.parseInt(count)>=1)
						{
							if(jarr.length()>=1)
							{
								frag1.recyclerView.setVisibility(View.VISIBLE);
								frag1.llnorecord.setVisibility(View.GONE);

								myItems_adapter=new MyItems_Adapter_Grid(Items2_Copy.this,jarr);
								frag1.recyclerView.setAdapter(myItems_adapter);
							}
							else
							{
								frag1.recyclerView.setVisibility(View.GONE);
								frag1.llnorecord.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							frag1.recyclerView.setVisibility(View.GONE);
							frag1.llnorecord.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(status_code.equals("204"))
						{
							new InvalidAccessToken(Items2_Copy.this).ShowSessionOut();
						}
						else if(status_code.equals("402"))
						{
							String subscriptionmessage=jobj.getString("subscription_message");
							jobj.getString("expiry_datetime");

							Intent i=new Intent(getBaseContext(),ExpiryDialog.class);
							i.putExtra("classname","");
							i.putExtra("subscription_message",subscriptionmessage);
							startActivity(i);
						}
						else
						{
							String error_msg=jobj.getString("error_msg");
							cf.show_toast(error_msg);
						}
					}
				}
				catch (JSONException e)
				{
					cf.show_toast(getResources().getString(R.string.lbl_items2_myitems));

					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches one page of friends' items from start, with the current sortby. It serves refreshes,
	 * sorts, request 201 and load-more, and onPostExecute tells these apart by the
	 * swipeRefreshLayout state, sortcheck and start.
	 */
	class GetItems extends AsyncTask<Void, String, String>
	{
		String response="";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;
			HttpClient httpClient=new DefaultHttpClient();
			try
			{
				System.out.println("In Background...");
				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				String url=AppConfig.getitems;
				HttpPost httpPost = new HttpPost(url);
				MultipartEntity multipartEntity = new MultipartEntity();
				multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
				multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
				multipartEntity.addPart("start", new StringBody(String.valueOf(start)));
				multipartEntity.addPart("end", new StringBody(String.valueOf(end)));
				multipartEntity.addPart("sortby", new StringBody(sortby));
				httpPost.setEntity(multipartEntity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				if (inputStream != null)
				{
					response= convertInputStreamToString(inputStream);
					System.out.println("the result is "+response);
				}
				else
				{
					response = "error";
					System.out.println("The result is "+response);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				response = "error";
			}
			finally
			{
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			cf.progressdialog.dismiss("");

			if(response.equals("error"))
			{
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));

				// The refresh state is stopped on this failure path and on those below, so the
				// indicator does not keep spinning after an error.
				if(frag.swipeRefreshLayout.isRefreshing())
				{
					frag.swipeRefreshLayout.setRefreshing(false);
				}
			}
			else
			{
				try
				{
					final JSONObject jobj=new JSONObject(response);
					String status=jobj.getString("status");
					String status_code=jobj.getString("status_code");

					if(status.equals("true"))
					{
						String count=jobj.getString("count");
						// This local jarr shadows the static field, so the user-items array stored
						// there is left alone.
						JSONArray jarr=jobj.getJSONArray("data");
						frag = (Fragment_Items)viewPagerAdapter.instantiateItem(viewPager,0);

						// A reload from start 0 drops the old rows, while a later page is appended
						// after them.
						if(start==0)
						{
							mItems.clear();
						}

						if(Integer.parseInt(count)>=1)
						{
							if(jarr.length()>=1)
							{
								frag.recyclerView.setVisibility(View.VISIBLE);
								frag.llnorecord.setVisibility(View.GONE);
								llsort.setVisibility(View.VISIBLE);

								for(int i=0;i<jarr.length();i++)
								{
									JSONObject jsonobject=jarr.getJSONObject(i);
									String itemid=jsonobject.getString("itemid");
									String userid=jsonobject.getString("userid");
									String name=jsonobject.getString("name");
									String brand=jsonobject.getString("brand");
									String description=jsonobject.getString("description");
									String borrow=jsonobject.getString("borrow");
									String buy=jsonobject.getString("buy");
									String rent=jsonobject.getString("rent");
									String sell=jsonobject.getString("sell");
									String lend=jsonobject.getString("lend");
									String rentout=jsonobject.getString("rentout");
									String giveaway=jsonobject.getString("giveaway");
									String notavailable=jsonobject.getString("notavailable");
									String saleprice=jsonobject.getString("sale_price");
									String rentalprice=jsonobject.getString("rental_price");
									String fromduration=jsonobject.getString("from_duration");
									String toduration=jsonobject.getString("to_duration");
									String maxtime=jsonobject.getString("max_time");
									String imageurl=jsonobject.getString("image_url");
									String createddatetime=jsonobject.getString("created_datetime");
									String friendusername=jsonobject.getString("friend_username");
									String frienddisplayname=jsonobject.getString("friend_displayname");
									String friendprofileimage=jsonobject.getString("friend_profile_image");
									String friendphone=jsonobject.getString("friend_phone");
									String shareitemwith=jsonobject.getString("share_item_with");
									String loops=jsonobject.getString("loops");
									String sold=jsonobject.getString("sold");
									String gave=jsonobject.getString("gave");
									String loopname=jsonobject.getJSONArray("loopname").toString();
									String pendingrequest=jsonobject.getString("pending_request");

									Items_Model m=new Items_Model();
									m.set_itemid(itemid);
									m.set_userid(userid);
									m.set_name(name);
									m.set_brand(brand);
									m.set_description(description);
									m.set_borrow(borrow);
									m.set_buy(buy);
									m.set_rent(rent);
									m.set_sell(sell);
									m.set_lend(lend);
									m.set_rentout(rentout);
									m.set_giveaway(giveaway);
									m.set_notavailable(notavailable);
									m.set_sale_price(saleprice);
									m.set_rental_price(rentalprice);
									m.set_from_duration(fromduration);
									m.set_to_duration(toduration);
									m.set_max_time(maxtime);
									m.set_image_url(imageurl);
									m.set_created_datetime(createddatetime);
									m.set_friend_username(friendusername);
									m.set_friend_displayname(frienddisplayname);
									m.set_friend_profile_image(friendprofileimage);
									m.set_friend_phone(friendphone);
									m.set_share_item_with(shareitemwith);
									m.set_loops(loops);
									m.set_sold(sold);
									m.set_gave(gave);
									m.set_loopname(loopname);
									m.set_pending_request(pendingrequest);

									mItems.add(m);
								}

								// Four update paths are checked in order. A refresh or a sort
								// reuses the adapter already bound to mItems; a first page with
								// neither builds a new adapter and load-more listener; a later
								// page announces only the new range. With start 20 and 15 new
								// rows, for example, mItems holds 35 and positions 20 to 34 are
								// inserted.
								if (frag.swipeRefreshLayout.isRefreshing())
								{
									System.out.println("The items size is "+mItems.size());
									frag.swipeRefreshLayout.setRefreshing(false);
									adapter.notifyDataSetChanged();
									adapter.setLoaded();
								}
								else if(sortcheck)
								{
									// Cleared here, so the next reply is not taken for a sort
									// result.
									sortcheck=false;
									System.out.println("The items size is "+mItems.size());
									adapter.notifyDataSetChanged();
									adapter.setLoaded();
								}
								else if(start==0)
								{
									// The same load-more wiring as in Show_Items: a null
									// placeholder row, then after 2000 ms its removal and a
									// request from start equal to the rows held.
									adapter=new Items_Adapter_Grid(Items2_Copy.this,mItems,frag.recyclerView);
									frag.recyclerView.setAdapter(adapter);

									adapter.setOnLoadMoreListener(new OnLoadMoreListener()
									{
										@Override
										public void onLoadMore()
										{
											//add progress item
											Log.e("LoadMore", "Load More");
											mItems.add(null);
											adapter.notifyItemInserted(mItems.size() - 1);

											runnable=new Runnable() {
												@Override
												public void run() {
													Log.e("LoadMore", "Load More2");
													try
													{
														// Remove loading item
														mItems.remove(mItems.size() - 1);
														adapter.notifyItemRemoved(mItems.size());
														start=mItems.size();
														new GetItems().execute();

													}
													catch(ArrayIndexOutOfBoundsException e)
													{
														e.printStackTrace();
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
												}
											};

											handler.postDelayed(runnable,2000);
										}
									});
								}
								else
								{
									adapter.notifyItemRangeInserted(start, mItems.size() - start);
									adapter.setLoaded();
								}

							}
							else
							{
								// An empty later page leaves the rows already shown in place; only
								// an empty first page brings up the placeholder.
								if(start==0)
								{
									frag.recyclerView.setVisibility(View.GONE);
									frag.llnorecord.setVisibility(View.VISIBLE);
								}
							}
						}
						else
						{
							if(start==0)
							{
								frag.recyclerView.setVisibility(View.GONE);
								frag.llnorecord.setVisibility(View.VISIBLE);
							}

							// With a zero count, the refresh state is stopped and any existing
							// adapter is told that the data changed, since mItems was cleared when
							// start was 0.
							if(frag.swipeRefreshLayout.isRefreshing())
							{
								frag.swipeRefreshLayout.setRefreshing(false);
							}

							if(adapter!=null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					else
					{
						if(frag.swipeRefreshLayout.isRefreshing())
						{
							frag.swipeRefreshLayout.setRefreshing(false);
						}

						if(status_code.equals("204"))
						{
							new InvalidAccessToken(Items2_Copy.this).ShowSessionOut();
						}
						else if(status_code.equals("402"))
						{
							String subscriptionmessage=jobj.getString("subscription_message");
							jobj.getString("expiry_datetime");

							Intent i=new Intent(getBaseContext(),ExpiryDialog.class);
							i.putExtra("classname","");
							i.putExtra("subscription_message",subscriptionmessage);
							startActivity(i);
						}
						else
						{
							String error_msg=jobj.getString("error_msg");
							cf.show_toast(error_msg);
						}
					}
				}
				catch (JSONException e)
				{
					cf.show_toast(getResources().getString(R.string.lbl_items2_itemslist));

					e.printStackTrace();

					if(frag.swipeRefreshLayout.isRefreshing())
					{
						frag.swipeRefreshLayout.setRefreshing(false);
					}
				}
			}
		}

	}

	/**
	 * Fetches suggestion names for the current query. Failures of any kind are dropped without a
	 * message, and a reply with a zero count or an empty array leaves the earlier suggestions
	 * showing.
	 */
	class Search_Query extends AsyncTask<Void, String, String>
	{
		String response="";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;
			HttpClient httpClient=new DefaultHttpClient();
			try
			{
				System.out.println("In Background...");
				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				String url=AppConfig.searchquery;
				HttpPost httpPost = new HttpPost(url);
				MultipartEntity multipartEntity = new MultipartEntity();
				multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
				multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
				multipartEntity.addPart("query", new StringBody(query));
				httpPost.setEntity(multipartEntity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				if (inputStream != null)
				{
					response= convertInputStreamToString(inputStream);
					System.out.println("the result is "+response);
				}
				else
				{
					response = "error";
					System.out.println("The result is "+response);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				response = "error";
			}
			finally
			{
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			if(!response.equals("error"))
			{
				try
				{
					final JSONObject jobj=new JSONObject(response);
					String status=jobj.getString("status");
					jobj.getString("status_code");

					if(status.equals("true"))
					{
						String count=jobj.getString("count");
						JSONArray jarr=jobj.getJSONArray("data");

						if(Integer.parseInt(count)>=1)
						{
							if(jarr.length()>=1)
							{
								// The suggestions are replaced, not merged, with the names in
								// reply order.
								listname.clear();

								for(int i=0;i<jarr.length();i++)
								{
									JSONObject jsonobject=jarr.getJSONObject(i);
									String name=jsonobject.getString("name");
									listname.add(name);
								}

								// toArray fills the presized array with one slot per name.
								String[] item = new String[listname.size()];
								item = listname.toArray(item);
								searchView.setSuggestions(item);
							}
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Saves both unread counts and redraws the badges, then chains GetUserItems, which closes the
	 * progress dialog when it finishes; failures close it here.
	 */
	class GetNotificationCount extends AsyncTask<Void, String, String>
	{
		String response="";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;
			HttpClient httpClient=new DefaultHttpClient();
			try
			{
				System.out.println("In Background...");
				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				String url=AppConfig.getnotificationcount;
				HttpPost httpPost = new HttpPost(url);
				MultipartEntity multipartEntity = new MultipartEntity();
				multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
				multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
				httpPost.setEntity(multipartEntity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				if (inputStream != null)
				{
					response= convertInputStreamToString(inputStream);
					System.out.println("the get notification count result is "+response);
				}
				else
				{
					response = "error";
					System.out.println("The get notification count result is "+response);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				response = "error";
			}
			finally
			{
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			if(response.equals("error"))
			{
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
				cf.progressdialog.dismiss("");
			}
			else
			{
				try
				{
					final JSONObject jobj=new JSONObject(response);
					String status=jobj.getString("status");
					String status_code=jobj.getString("status_code");

					if(status.equals("true"))
					{
						String item_unread_count=jobj.getString("item_unread_count");
						String friends_added_unread_count=jobj.getString("friends_added_unread_count");
						// The saved counts are what the badge methods and onResume read.
						shardPreference.setitemcount(Integer.parseInt(item_unread_count));
						shardPreference.setfriendcount(Integer.parseInt(friends_added_unread_count));

						updateFriendRequestCount();
						updateNotificationCount();

						new GetUserItems().execute();
					}
					else
					{
						cf.progressdialog.dismiss("");

						if(status_code.equals("204"))
						{
							new InvalidAccessToken(Items2_Copy.this).ShowSessionOut();
						}
						else if(status_code.equals("402"))
						{
							String subscriptionmessage=jobj.getString("subscription_message");
							jobj.getString("expiry_datetime");

							Intent i=new Intent(getBaseContext(),ExpiryDialog.class);
							i.putExtra("classname","");
							i.putExtra("subscription_message",subscriptionmessage);
							startActivity(i);
						}
						else
						{
							String error_msg=jobj.getString("error_msg");
							cf.show_toast(error_msg);
						}
					}
				}
				catch (JSONException e)
				{
					cf.show_toast(getResources().getString(R.string.lbl_notificationcount));

					e.printStackTrace();
					cf.progressdialog.dismiss("");
				}
			}
		}
	}

	/**
	 * Logs in with the credentials saved in preferences. On success, it overwrites the stored
	 * profile and access token and sets both unread counts to zero. An active subscription
	 * continues to GetNotificationCount; otherwise the expiry screen opens as request 199, whose
	 * result onActivityResult handles.
	 */
	class LoginServer extends AsyncTask<Void, String, String>
	{
		String response="";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;
			HttpClient httpClient=new DefaultHttpClient();
			try
			{
				System.out.println("In Background...");
				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				String url=AppConfig.login;
				HttpPost httpPost = new HttpPost(url);
				MultipartEntity multipartEntity = new MultipartEntity();
				multipartEntity.addPart("username", new StringBody(shardPreference.getusername()));
				multipartEntity.addPart("password", new StringBody(shardPreference.getpassword()));
				multipartEntity.addPart("device_id", new StringBody(shardPreference.getdeviceid()));
				multipartEntity.addPart("device_type", new StringBody("android"));
				multipartEntity.addPart("login_type", new StringBody("custom"));
				httpPost.setEntity(multipartEntity);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				if (inputStream != null)
				{
					response= convertInputStreamToString(inputStream);
					// The response carries the password and access token, so it is not logged
					System.out.println("the login result is received");
				}
				else
				{
					response = "error";
					System.out.println("The login result is "+response);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				response = "error";
			}
			finally
			{
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			if(response.equals("error"))
			{
				cf.progressdialog.dismiss("");
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			}
			else
			{
				try
				{
					JSONObject jobj=new JSONObject(response);
					String status=jobj.getString("status");

					if(status.equals("true"))
					{
						JSONObject jobj2=jobj.getJSONObject("data");
						String userid=jobj2.getString("userid");
						String username=jobj2.getString("username");
						String password=jobj2.getString("password");
						String firstname=jobj2.getString("firstname");
						String lastname=jobj2.getString("lastname");
						String phone=jobj2.getString("phone");
						String email=jobj2.getString("email");
						String accesstoken=jobj2.getString("accesstoken");
						String profileimage=jobj2.getString("profile_image");
						String subscription_status=jobj2.getString("subscription_status");
						String subscription_message=jobj2.getString("subscription_message");
						String expiry_datetime=jobj2.getString("expiry_datetime");

						shardPreference.setuserid(userid);
						shardPreference.setusername(username);
						shardPreference.setpassword(password);
						shardPreference.setfirstname(firstname);
						shardPreference.setlastname(lastname);
						shardPreference.setphone(phone);
						shardPreference.setemail(email);
						shardPreference.setaccesstoken(accesstoken);
						shardPreference.setprofileimage(profileimage);
						// The counts start at zero, so the badges show nothing until fresh values
						// are saved.
						shardPreference.setitemcount(0);
						shardPreference.setfriendcount(0);
						shardPreference.setSubscriptionStatus(subscription_status);
						shardPreference.setSubscriptionMessage(subscription_message);
						shardPreference.setSubscriptionExpiryDate(expiry_datetime);

						// Only the exact string "true" counts as an active subscription.
						if(subscription_status.equals("true"))
						{
							new GetNotificationCount().execute();
						}
						else
						{
							cf.progressdialog.dismiss("");
							Intent i=new Intent(Items2_Copy.this, ExpiryDialog.class);
							i.putExtra("subscription_message",subscription_message);
							startActivityForResult(i,199);
						}
					}
					else
					{
						// Any status other than "true" is treated as a session that has ended,
						// whatever the status_code.
						cf.progressdialog.dismiss("");
						InvalidAccessToken iat=new InvalidAccessToken(Items2_Copy.this);
						iat.ShowSessionOut();
					}
				}
				catch (JSONException e)
				{
					cf.progressdialog.dismiss("");
					cf.show_toast(getResources().getString(R.string.lbl_loginerror));

					e.printStackTrace();
				}
			}
		}
	}
}
