/*
 * Shows one lending item received as a Parcelable and lets the viewer either send a request for it
 * or text its owner. onCreate picks a theme from a static identifier, binds the views and wires
 * the button, then Show_Details copies the item into string fields that every later step reads.
 * The request path goes through Request_Dialog, which sets request_type and the date fields via
 * showDialogDate and mDateSetListener, and then RequestItem posts a multipart form and acts on the
 * JSON status it gets back. Items with none of the sell, lend, rent-out or give-away flags go to
 * Message_Dialog, which opens an SMS composer instead.
 */
package com.gallero.kettlelend;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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
 * Screen for one item. Its state lives in plain String fields, filled once by Show_Details and
 * then changed by the request dialog and the date picker callbacks before RequestItem reads them
 * on a background thread.
 */
public class ItemDetails extends AppCompatActivity {

    /**
     * Up to five image slots. Show_Details fills them in order, taking the first one that is still
     * GONE, so each one must start hidden for the loop to use it.
     */
    public ImageView ivimage1,ivimage2,ivimage3,ivimage4,ivimage5;
    public LinearLayout llimage,llimage1,llimage2;
    Toolbar toolbar;
    LinearLayout llshortdescription,llsaleprice,llrentalprice,llfromduration,lltoduration,llmaxtime,llbrand,llinloops,llinloopdetails,llrentaldetails,
            llsaledetails,llitemavailability;
    TextView tvitemname,tvquantity,tvbrandtitle,tvbrand,tvshortdescriptiontitle,tvshortdescription,tvsalepricetitle,tvsaleprice,tvrentalpricetitle,
            tvrentalprice,tvfromdurationtitle,tvfromduration,tvtodurationtitle,tvtoduration,tvmaxtimetitle,tvmaxtime,tvitemnotavailable,tvinloopstitle,
            tvinloops,tvitemsetup,tvitemdetails,tvsaledetails,tvrentaldetails,tvitemavailability,tvinloopsdetails;
    CheckBox cbsell,cblend,cbrentout,cbgiveaway,cbnotavailable,cbborrow,cbbuy,cbrent;
    ButtonFlat btnrequest;
    CommonFunction cf;
    ProgressBar progressBar;
    Shared_Preference shardPreference=null;

    AlertDialog dialog1;

    /**
     * Mirrors of the item's values, kept as strings. Flags such as sell, lend, rentout, giveaway
     * and notavailable are compared with "1", and in the request dialog with "0". Each date is
     * stored twice: the show form is what the user sees and what is sent, while the insert form is
     * year-month-day and is only used to set the to-picker's earliest date. etidentifier tells the
     * shared date listener which field it is filling, and request_type holds the code sent to the
     * server.
     */
    String itemid="",userid="",name="",brand="",description="",quantity="",borrow="",sell="",buy="",lend="",rent="",rentout="",giveaway="",sale_price="",
            rental_price="",from_duration="",to_duration="",max_time="",image_url="",friend_username="",friend_displayname="",friend_phone="",
            notavailable="",friend_profile_image="",created_datetime="",share_item_with="",loops="",pending_request="",requestquantity="",
            etidentifier="",fromshowdate="",frominsertdate="",toshowdate="",toinsertdate="",request_datetime="",request_type="";
    /**
     * The item unpacked from the "obj" extra. Show_Details and the image-list launcher both read
     * it, so it must be set before either runs.
     */
    Items_Model item;

    /**
     * Sets up the toolbar with a back arrow that closes the screen and, on Lollipop and later,
     * colors the status bar to match the theme onCreate chose.
     */
    public void initToolBar(){

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("Item Details");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // setStatusBarColor only exists from Lollipop on, and it only takes effect when the window
        // draws the system bar backgrounds, so the flag is added first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // This is the same static identifier onCreate checks, so the dark status bar color
            // always pairs with the theme that was applied.
            if(CommonFunction.loopdetailsthemeidentifier.equals("LoopsDetails")) {
                window.setStatusBarColor(getResources().getColor(R.color.PrimaryColor_Orange_Dark));
            }else{
                window.setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightBlue_Dark));
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the layout inflates
        // with the orange or light blue style.
        if(CommonFunction.loopdetailsthemeidentifier.equals("LoopsDetails")) {
            setTheme(R.style.AppTheme_Orange);
        }else{
            setTheme(R.style.AppTheme_LightBlue);
        }

        setContentView(R.layout.itemdetails);
        // cf supplies the fonts, toasts and progress dialog used below, and shardPreference
        // supplies the logged-in user id and access token, so both must exist before Show_Details
        // or RequestItem run.
        cf=new CommonFunction(ItemDetails.this);
        shardPreference=new Shared_Preference(ItemDetails.this);
        initToolBar();

        // If there are no extras, item stays null, and Show_Details reads it without checking.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            item= extras.getParcelable("obj");
        }

        tvitemname=(TextView)findViewById(R.id.tvitemname);
        tvquantity=(TextView)findViewById(R.id.tvquantity);
        tvbrandtitle=(TextView)findViewById(R.id.tvbrandtitle);
        tvbrand=(TextView)findViewById(R.id.tvbrand);
        tvshortdescriptiontitle=(TextView)findViewById(R.id.tvshortdescriptiontitle);
        tvshortdescription=(TextView)findViewById(R.id.tvshortdescription);
        tvsalepricetitle=(TextView)findViewById(R.id.tvsalepricetitle);
        tvsaleprice=(TextView)findViewById(R.id.tvsaleprice);
        tvrentalpricetitle=(TextView)findViewById(R.id.tvrentalpricetitle);
        tvrentalprice=(TextView)findViewById(R.id.tvrentalprice);
        tvfromdurationtitle=(TextView)findViewById(R.id.tvfromdurationtitle);
        tvfromduration=(TextView)findViewById(R.id.tvfromduration);
        tvtodurationtitle=(TextView)findViewById(R.id.tvtodurationtitle);
        tvtoduration=(TextView)findViewById(R.id.tvtoduration);
        tvmaxtimetitle=(TextView)findViewById(R.id.tvmaxtimetitle);
        tvmaxtime=(TextView)findViewById(R.id.tvmaxtime);
        tvitemnotavailable=(TextView)findViewById(R.id.tvitemnotavailable);
        tvinloopstitle=(TextView)findViewById(R.id.tvinloopstitle);
        tvinloops=(TextView)findViewById(R.id.tvinloops);
        tvitemsetup=(TextView)findViewById(R.id.tvitemsetup);
        tvitemdetails=(TextView)findViewById(R.id.tvitemdetails);
        tvsaledetails=(TextView)findViewById(R.id.tvsaledetails);
        tvrentaldetails=(TextView)findViewById(R.id.tvrentaldetails);
        tvitemavailability=(TextView)findViewById(R.id.tvitemavailability);
        tvinloopsdetails=(TextView)findViewById(R.id.tvinloopsdetails);

        ivimage1=(ImageView)findViewById(R.id.ivimage1);
        ivimage2=(ImageView)findViewById(R.id.ivimage2);
        ivimage3=(ImageView)findViewById(R.id.ivimage3);
        ivimage4=(ImageView)findViewById(R.id.ivimage4);
        ivimage5=(ImageView)findViewById(R.id.ivimage5);

        llimage=(LinearLayout)findViewById(R.id.llimage);
        llimage1=(LinearLayout)findViewById(R.id.llimage1);
        llimage2=(LinearLayout)findViewById(R.id.llimage2);

        cbborrow=(CheckBox)findViewById(R.id.cbborrow);

        cbbuy=(CheckBox)findViewById(R.id.cbbuy);
        cbrent=(CheckBox)findViewById(R.id.cbrent);
        cbsell=(CheckBox)findViewById(R.id.cbsell);
        cblend=(CheckBox)findViewById(R.id.cblend);
        cbrentout=(CheckBox)findViewById(R.id.cbrentout);
        cbgiveaway=(CheckBox)findViewById(R.id.cbgiveaway);
        cbnotavailable=(CheckBox)findViewById(R.id.cbnotavailable);

        llbrand=(LinearLayout)findViewById(R.id.llbrand);
        llfromduration=(LinearLayout)findViewById(R.id.llfromduration);
        llmaxtime=(LinearLayout)findViewById(R.id.llmaxtime);
        llrentalprice=(LinearLayout)findViewById(R.id.llrentalprice);
        llsaleprice=(LinearLayout)findViewById(R.id.llsaleprice);
        llshortdescription=(LinearLayout)findViewById(R.id.llshortdescription);
        lltoduration=(LinearLayout)findViewById(R.id.lltoduration);
        llinloops=(LinearLayout)findViewById(R.id.llinloops);
        llsaledetails=(LinearLayout)findViewById(R.id.llsaledetails);
        llrentaldetails=(LinearLayout)findViewById(R.id.llrentaldetails);
        llitemavailability=(LinearLayout)findViewById(R.id.llitemavailability);
        llinloopdetails=(LinearLayout)findViewById(R.id.llinloopdetails);

        btnrequest=(ButtonFlat)findViewById(R.id.btnrequest);

        progressBar=(ProgressBar)findViewById(R.id.progress);



        tvitemname.setTypeface(cf.tfmedium);
        tvbrandtitle.setTypeface(cf.tfmedium);
        tvbrand.setTypeface(cf.tfmedium);
        tvshortdescriptiontitle.setTypeface(cf.tfmedium);
        tvshortdescription.setTypeface(cf.tfmedium);
        tvsalepricetitle.setTypeface(cf.tfmedium);
        tvsaleprice.setTypeface(cf.tfmedium);
        tvrentalpricetitle.setTypeface(cf.tfmedium);
        tvrentalprice.setTypeface(cf.tfmedium);
        tvfromdurationtitle.setTypeface(cf.tfmedium);
        tvfromduration.setTypeface(cf.tfmedium);
        tvtodurationtitle.setTypeface(cf.tfmedium);
        tvtoduration.setTypeface(cf.tfmedium);
        tvmaxtimetitle.setTypeface(cf.tfmedium);
        tvmaxtime.setTypeface(cf.tfmedium);
        tvitemnotavailable.setTypeface(cf.tfmedium);
        tvinloopstitle.setTypeface(cf.tfmedium);
        tvinloops.setTypeface(cf.tfmedium);
        tvitemsetup.setTypeface(cf.tfmedium);
        tvitemdetails.setTypeface(cf.tfmedium);
        tvsaledetails.setTypeface(cf.tfmedium);
        tvrentaldetails.setTypeface(cf.tfmedium);
        tvitemavailability.setTypeface(cf.tfmedium);
        tvinloopsdetails.setTypeface(cf.tfmedium);



        // Chooses the action from the same four flags Show_Details uses for the button label. A
        // request is offered only when the item is available and has no pending request from this
        // user; otherwise a toast explains why, and items not offered at all fall through to the
        // message dialog.
        btnrequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Sell :" + sell);
                System.out.println("Lend :" + lend);
                System.out.println("Rent Out :" + rentout);
                if (sell.equals("1") || lend.equals("1") || rentout.equals("1") || giveaway.equals("1")) {
                    System.out.println("Inside if");
                    if(notavailable.equals("1")){
                        cf.show_toast(getResources().getString(R.string.lbl_itemdetails_request));
                    }else{
                        if(pending_request.equals("1")){
                            cf.show_toast(getResources().getString(R.string.lbl_itemdetails_pendingrequest));
                        }else{
                            Request_Dialog();
                        }
                    }
                } else {
                    System.out.println("Inside else");
                    Message_Dialog();
                }
            }
        });

        // Tapping the image strip opens the full image list, handing over the same Parcelable
        // item.
        llimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ItemDetails.this,ImageListing_View.class);
                Bundle extras = new Bundle();
                extras.putParcelable("obj",item);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        // Called last, because it writes into every view bound above.
        Show_Details();
    }

    /**
     * Copies the item into the string fields, then shows or hides each section based on those
     * values. Empty text fields keep their section hidden, and "1" flags make the matching
     * checkbox visible. It finishes by loading up to five images with Glide.
     */
    private void Show_Details(){

        itemid=item.get_itemid();
        quantity=item.get_quantity();
        userid=item.get_userid();
        name=item.get_name();
        brand=item.get_brand();
        description=item.get_description();
        borrow=item.get_borrow();
        buy=item.get_buy();
        rent=item.get_rent();
        sell=item.get_sell();
        lend=item.get_lend();
        rentout=item.get_rentout();
        giveaway=item.get_giveaway();
        notavailable=item.get_notavailable();
        sale_price=item.get_sale_price();
        rental_price=item.get_rental_price();
        from_duration=item.get_from_duration();
        to_duration=item.get_to_duration();
        max_time=item.get_max_time();
        image_url=item.get_image_url();
	created_datetime=item.get_created_datetime();
	friend_username=item.get_friend_username();
        friend_displayname=item.get_friend_displayname();
	friend_profile_image=item.get_friend_profile_image();
	friend_phone=item.get_friend_phone();
        share_item_with=item.get_share_item_with();
        loops=item.get_loops();
        pending_request=item.get_pending_request();

        // The owner viewing their own item gets no request or message button.
        if(shardPreference.getuserid().equals(userid)){
            btnrequest.setVisibility(View.GONE);
        }

        toolbar.setTitle(name);
        tvitemname.setText(name);
        tvquantity.setText(quantity);
        tvbrand.setText(brand);
        tvshortdescription.setText(description);
        tvsaleprice.setText(sale_price);
        tvrentalprice.setText(rental_price);
        tvfromduration.setText(from_duration);
        tvtoduration.setText(to_duration);
        tvmaxtime.setText(max_time);

        // Each checkbox is just a visible marker for one flag. A value other than "1", including
        // an empty string, hides it.
        if(sell.equals("1")) {
            cbsell.setVisibility(View.VISIBLE);
        }else{
            cbsell.setVisibility(View.GONE);
        }

        if(lend.equals("1")) {
            cblend.setVisibility(View.VISIBLE);
        }else{
            cblend.setVisibility(View.GONE);
        }

        if(rentout.equals("1")) {
            cbrentout.setVisibility(View.VISIBLE);
        }else{
            cbrentout.setVisibility(View.GONE);
        }

        if(giveaway.equals("1")) {
            cbgiveaway.setVisibility(View.VISIBLE);
        }else{
            cbgiveaway.setVisibility(View.GONE);
        }

        if(notavailable.equals("1")) {
            cbnotavailable.setVisibility(View.VISIBLE);
        }else{
            cbnotavailable.setVisibility(View.GONE);
        }

        if(borrow.equals("1")) {
            cbborrow.setVisibility(View.VISIBLE);
        }else{
            cbborrow.setVisibility(View.GONE);
        }

        if(buy.equals("1")) {
            cbbuy.setVisibility(View.VISIBLE);
        }else{
            cbbuy.setVisibility(View.GONE);
        }

        if(rent.equals("1")) {
            cbrent.setVisibility(View.VISIBLE);
        }else{
            cbrent.setVisibility(View.GONE);
        }

        // The label follows the same test as the click handler, so the text always matches the
        // dialog that will open.
        if (sell.equals("1") || lend.equals("1") || rentout.equals("1") || giveaway.equals("1")) {
            btnrequest.setText("Send Request");
        }else{
            btnrequest.setText("Send Message");
        }

        // These sections are only ever switched to VISIBLE here, so the layout is expected to
        // start them hidden. The availability heading appears as soon as any one of from, to or
        // max time is set.
        if(!brand.equals("")){
            llbrand.setVisibility(View.VISIBLE);
        }

        if(!description.equals("")){
            llshortdescription.setVisibility(View.VISIBLE);
        }

        if(!sale_price.equals("")){
            llsaleprice.setVisibility(View.VISIBLE);
            llsaledetails.setVisibility(View.VISIBLE);
        }

        if(!rental_price.equals("")){
            llrentalprice.setVisibility(View.VISIBLE);
            llrentaldetails.setVisibility(View.VISIBLE);
        }

        if(!from_duration.equals("")){
            llfromduration.setVisibility(View.VISIBLE);
            llitemavailability.setVisibility(View.VISIBLE);
        }

        if(!to_duration.equals("")){
            lltoduration.setVisibility(View.VISIBLE);
            llitemavailability.setVisibility(View.VISIBLE);
        }

        if(!max_time.equals("")){
            llmaxtime.setVisibility(View.VISIBLE);
            llitemavailability.setVisibility(View.VISIBLE);
        }

        // The loop names arrive as a JSON array string. For example ["A","B"] builds "A, B, ", and
        // cutting off the last two characters leaves "A, B". An empty array skips the block, so
        // the substring never runs on an empty string. A parse failure is only logged and leaves
        // the loops section as it was.
        if(item.get_loopname()!=null&&!"".equals(item.get_loopname())){
            try {
                JSONArray json_loopslist = new JSONArray(item.get_loopname());
                if (json_loopslist.length() >= 1) {
                    llinloops.setVisibility(View.VISIBLE);
                    tvinloops.setVisibility(View.VISIBLE);
                    llinloopdetails.setVisibility(View.VISIBLE);
                    tvinloops.setText("");
                    String getloopname = "";
                    for (int i = 0; i < json_loopslist.length(); i++) {
                        getloopname=getloopname+json_loopslist.getString(i) + ", ";
                    }
                    // drop the trailing ", "
                    String st = getloopname.substring(0, getloopname.length()-2);
                    tvinloops.setText(st);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // One or two images need only the first row. Three or more also show the second row.
        List<Images_Model> arraylistimage = item.get_arraylistimages();
        if(arraylistimage.size()<3){
            llimage1.setVisibility(View.VISIBLE);
            llimage2.setVisibility(View.GONE);
        }else {
            llimage1.setVisibility(View.VISIBLE);
            llimage2.setVisibility(View.VISIBLE);
        }
        // Each image takes the first still-hidden slot, so images fill slots one to five in list
        // order. Any image after the fifth matches no branch and is not shown.
        for (int i = 0; i < arraylistimage.size(); i++) {
            Images_Model itm=arraylistimage.get(i);

            // Every branch does the same thing for a different slot: make it visible, then load
            // the URL center-cropped, keeping both the original and the transformed image in the
            // disk cache. The shared progress bar hides on the first load that finishes or fails.
            if(ivimage1.getVisibility()==View.GONE) {
                ivimage1.setVisibility(View.VISIBLE);
                System.out.println("The image1 is Visible");
                Glide.with(this).load(itm.get_imageurl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // The progress bar hides on failure and when an image arrives.
                        // Returning false keeps Glide's default handling, so the target is still
                        // updated.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivimage1);
            }else if(ivimage2.getVisibility()==View.GONE) {
                ivimage2.setVisibility(View.VISIBLE);
                Glide.with(this).load(itm.get_imageurl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivimage2);
            }
            else if(ivimage3.getVisibility()==View.GONE){
                ivimage3.setVisibility(View.VISIBLE);

                Glide.with(this).load(itm.get_imageurl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivimage3);
            }else if(ivimage4.getVisibility()==View.GONE){
                ivimage4.setVisibility(View.VISIBLE);
                Glide.with(this).load(itm.get_imageurl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivimage4);
            }else if(ivimage5.getVisibility()==View.GONE){
                ivimage5.setVisibility(View.VISIBLE);
                Glide.with(this).load(itm.get_imageurl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivimage5);
            }
        }
    }

    /**
     * Builds the request dialog. It picks a default request type from the item's flags, shows only
     * the radio choices the owner allows, and lets the user pick dates and a quantity. The send
     * handler checks the input and starts RequestItem. The dialog is kept in the dialog1 field so
     * the send and cancel handlers can dismiss it.
     */
    private void Request_Dialog(){

	dialog1 = new AlertDialog.Builder(ItemDetails.this).create();
        // The window can only be customized after show. Clearing the two focus flags lets the
        // EditTexts in the custom content take focus and bring up the soft keyboard, which an
        // AlertDialog without a built-in text field would otherwise block.
        dialog1.show();
        dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    Window window = dialog1.getWindow();
    View view = LayoutInflater.from(ItemDetails.this).inflate(R.layout.dialog_request, null);
    view.setFocusable(true);
    view.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(view);
        /* Dialog Customization Window */
        TextView tvtitle,tvrequest,tvastitle,tvsend,tvcancel;
        tvtitle=(TextView)window.findViewById(R.id.tvtitle);
        tvrequest=(TextView)window.findViewById(R.id.tvrequest);
        tvastitle=(TextView)window.findViewById(R.id.tvastitle);
        tvsend=(TextView)window.findViewById(R.id.tvsend);
        tvcancel=(TextView)window.findViewById(R.id.tvcancel);

        RadioButton rbbuy,rbborrow,rbrent;
        rbbuy=(RadioButton)window.findViewById(R.id.rbbuy);
        rbborrow=(RadioButton)window.findViewById(R.id.rbborrow);
        rbrent=(RadioButton)window.findViewById(R.id.rbrent);

        final EditText etquantity,etfrom,etto;
        etquantity=(EditText)window.findViewById(R.id.etquantity);
        etquantity.addTextChangedListener(new CustomTextWatcherNumberDecimal(etquantity));
        etfrom=(EditText)window.findViewById(R.id.etfrom);
        etto=(EditText)window.findViewById(R.id.etto);

        final LinearLayout layout = (LinearLayout) window.findViewById(R.id.llas);
        final LinearLayout llduration = (LinearLayout) window.findViewById(R.id.llduration);

        tvtitle.setTypeface(cf.tfmedium);
        tvrequest.setTypeface(cf.tfregular);
        tvastitle.setTypeface(cf.tfmedium);
        tvsend.setTypeface(cf.tfmedium);
        tvcancel.setTypeface(cf.tfmedium);

        // The quantity starts at the full listed amount with the cursor at the end. MinMaxFilter
        // receives "1" and that same amount as its limits.
        etquantity.setText(quantity);
        etquantity.setSelection(quantity.length());
        etquantity.setFilters(new InputFilter[]{new MinMaxFilter(ItemDetails.this, "request", "1", quantity.toString())});

        tvrequest.setText("You are requesting ");
        // The friend's name and the item name are appended as spans in text_view_style3, so only
        // those words take the highlighted style inside the sentence.
        int friendNameLength = friend_displayname.length();
        SpannableString requestfriend_name = new SpannableString(friend_displayname);
        requestfriend_name.setSpan(new TextAppearanceSpan(this, R.style.text_view_style3), 0, friendNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvrequest.append(requestfriend_name);
        // A give-away sets code 7, clears any old dates and hides the "as" choice group. Because
        // the sell, lend and rent-out checks below run afterwards, any of those flags that is also
        // "1" overwrites the code.
        if(giveaway.equals("1")){
            request_type="7";
            layout.setVisibility(View.GONE);
            fromshowdate="";
            frominsertdate="";
            toshowdate="";
            toinsertdate="";
            tvrequest.append(" for the give away item ");
        }else {
            tvrequest.append(" for ");
        }
        int nameLength = name.length();
        SpannableString requestitem_name = new SpannableString(name);
        requestitem_name.setSpan(new TextAppearanceSpan(this, R.style.text_view_style3), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvrequest.append(requestitem_name);

        // The three checks run in order and each one overwrites request_type and the checked radio
        // button. When several flags are "1", the last one wins: lend beats sell, and rent-out
        // beats both. All three reset the date fields, so reopening the dialog never carries dates
        // over from earlier.
        if(sell.equals("1")){
            rbborrow.setChecked(false);
            rbbuy.setChecked(true);
            rbrent.setChecked(false);
            rbbuy.setVisibility(View.VISIBLE);
            request_type="4";
            etfrom.setText("");
            etto.setText("");
            etfrom.setClickable(false);
            etto.setClickable(false);
            fromshowdate="";
            frominsertdate="";
            toshowdate="";
            toinsertdate="";
        }
        if(lend.equals("1")){
            rbborrow.setChecked(true);
            rbbuy.setChecked(false);
            rbrent.setChecked(false);
            rbborrow.setVisibility(View.VISIBLE);
            request_type="5";
            llduration.setVisibility(View.VISIBLE);
            etfrom.setClickable(true);
            etto.setClickable(true);
            fromshowdate="";
            frominsertdate="";
            toshowdate="";
            toinsertdate="";
        }
        if(rentout.equals("1")){
            rbborrow.setChecked(false);
            rbbuy.setChecked(false);
            rbrent.setChecked(true);
            rbrent.setVisibility(View.VISIBLE);
            request_type="6";
            llduration.setVisibility(View.VISIBLE);
            etfrom.setClickable(true);
            etto.setClickable(true);
            fromshowdate="";
            frominsertdate="";
            toshowdate="";
            toinsertdate="";
        }

        // Picking borrow or rent shows the duration row and makes the date fields tappable. Unlike
        // buy, these handlers keep any dates already chosen.
        rbborrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rbborrow.setChecked(true);
                rbbuy.setChecked(false);
                rbrent.setChecked(false);
                request_type="5";
                llduration.setVisibility(View.VISIBLE);
                etfrom.setClickable(true);
                etto.setClickable(true);
            }
        });

        // Buy needs no duration, so it hides the row, clears the text and both date forms, and
        // turns off clicks on the date fields.
        rbbuy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rbborrow.setChecked(false);
                rbbuy.setChecked(true);
                rbrent.setChecked(false);
                request_type="4";
                llduration.setVisibility(View.GONE);
                etfrom.setText("");
                etto.setText("");
                etfrom.setClickable(false);
                etto.setClickable(false);
                fromshowdate="";
                frominsertdate="";
                toshowdate="";
                toinsertdate="";
            }
        });

        rbrent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rbborrow.setChecked(false);
                rbbuy.setChecked(false);
                rbrent.setChecked(true);
                request_type="6";
                llduration.setVisibility(View.VISIBLE);
                etfrom.setClickable(true);
                etto.setClickable(true);
            }
        });

        // Only an explicit "0" hides a choice. Any other value leaves the radio button as the
        // layout defines it.
        if(sell.equals("0")) {
            rbbuy.setVisibility(View.GONE);
        }
        if(lend.equals("0")) {
            rbborrow.setVisibility(View.GONE);
        }
        if(rentout.equals("0")) {
            rbrent.setVisibility(View.GONE);
        }

        // etidentifier is set before the picker opens because showDialogDate and mDateSetListener
        // both branch on it to decide the earliest date and which field to write.
        etfrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etidentifier="etfrom";
                showDialogDate(etfrom);
            }
        });

        etto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The to-date needs a from-date first, since both its earliest selectable day and
                // its check in mDateSetListener are based on fromshowdate.
                if(fromshowdate.equals("")){
                    cf.show_toast(getResources().getString(R.string.lbl_itemdetails_datefrom));
                }else{
                    etidentifier="etto";
                    showDialogDate(etto);
                }
            }
        });

        tvsend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dates pass when the type is buy (4) or give-away (7), when no dates were entered
                // at all, or when both are set and the from day is strictly earlier. For example,
                // choosing the same day for both gives compareTo 0, so isallowdate stays false and
                // the to-before-from toast is shown.
                boolean isallowdate=false;

                // Buy and give-away requests, and requests without any dates, skip the duration check
                if(request_type.equals("4") || request_type.equals("7") || (fromshowdate.equals("") && toshowdate.equals(""))) {
                    isallowdate=true;
                }else {
                    if(!fromshowdate.equals("") && !toshowdate.equals("")) {
                        // Both show dates are parsed with MMM-dd-yyyy, the pattern
                        // mDateSetListener also uses. A parse failure is only logged and leaves
                        // isallowdate false.
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
                        try {
                            Date fromdate = sdf.parse(fromshowdate);
                            Date todate = sdf.parse(toshowdate);
                            System.out.println("from date " + fromdate);
                            System.out.println("to date " + todate);
                            if (fromdate.compareTo(todate) < 0) {
                                System.out.println("inside date if");
                                isallowdate=true;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }


                // The quantity is required first. The date checks only decide which toast to show
                // when the quantity is present but the dates are rejected.
                if(!etquantity.getText().toString().trim().equals("")){
                    if(isallowdate) {

                        // The keyboard is hidden before the dialog is dismissed, so it does not
                        // stay open over the activity.
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(tvsend.getWindowToken(), 0);
                        dialog1.dismiss();

                        // The request time is taken from the device clock as year-month-day
                        // hour:minute:second, 24-hour. Calendar.MONTH counts from zero, so one is
                        // added.
                        Calendar c = Calendar.getInstance();
                        int year=c.get(Calendar.YEAR);
                        int month=c.get(Calendar.MONTH)+1;
                        int day=c.get(Calendar.DAY_OF_MONTH);
                        int hours = c.get(Calendar.HOUR_OF_DAY);
                        int minutes = c.get(Calendar.MINUTE);
                        int seconds = c.get(Calendar.SECOND);

                        request_datetime=cf.checkDigit(year)+"-"+cf.checkDigit(month)+"-"+cf.checkDigit(day)+" "+cf.checkDigit(hours)
                                +":"+cf.checkDigit(minutes)+":"+cf.checkDigit(seconds);

                        // requestquantity and request_datetime are stored in fields because
                        // RequestItem reads fields, not parameters, when it builds the form.
                        requestquantity = etquantity.getText().toString().trim();
                        new RequestItem().execute();
                    }else{
                        // Each toast covers one state of the two show dates. When both are set,
                        // isallowdate could only be false because the from day is not before the
                        // to day.
                        if(fromshowdate.equals("") && toshowdate.equals("")){
                            cf.show_toast(getResources().getString(R.string.lbl_itemdetails_durations));
                        }else if(!fromshowdate.equals("") && toshowdate.equals("")){
                            cf.show_toast(getResources().getString(R.string.lbl_itemdetails_to_duration));
                        }else if(fromshowdate.equals("") && !toshowdate.equals("")){
                            cf.show_toast(getResources().getString(R.string.lbl_itemdetails_from_duration));
                        }else if(!fromshowdate.equals("") && !toshowdate.equals("")){
                            cf.show_toast(getResources().getString(R.string.lbl_itemdetails_to_duration_from));
                        }
                    }
                }else{
                    cf.show_toast(getResources().getString(R.string.lbl_itemdetails_toastquantity));
                }
            }
        });

        // Cancel hides the keyboard and closes the dialog but leaves request_type and the date
        // fields as they are. The next Request_Dialog call resets them.
        tvcancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tvcancel.getWindowToken(), 0);
                dialog1.dismiss();
            }
        });

    }



    /**
     * Reads the whole stream line by line and joins the lines with no separator, so line breaks in
     * the body are dropped. The stream is closed in finally even if reading throws.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{ BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line=bufferedReader.readLine())!=null){
                result += line;
            }
        } finally {
            inputStream.close();
        }
        return result;
    }


    /**
     * Posts the request to AppConfig.itemrequest. The reply body is stored in the response field,
     * and the string "error" in that field marks a failed call. doInBackground always returns
     * null, so onPostExecute reads the field and ignores its argument.
     */
    class RequestItem extends AsyncTask<Void, String, String> {

        String response="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog appears before the network work starts and is dismissed first
            // thing in onPostExecute, whatever the outcome.
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... unused) {
            InputStream is = null;
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                // This relaxes StrictMode for the worker thread only, since the policy is set on
                // the thread that calls it.
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.itemrequest);
                MultipartEntity entity = new MultipartEntity();
                // The form puts the current user in both userid and senderid, and the item owner
                // in receiverid. The durations are sent in their show form, for example with a
                // month abbreviation, not the year-month-day insert form.
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid",new StringBody(shardPreference.getuserid()));
                entity.addPart("itemid",new StringBody(itemid));
                entity.addPart("senderid",new StringBody(shardPreference.getuserid()));
                entity.addPart("receiverid",new StringBody(userid));
                entity.addPart("request_type",new StringBody(request_type));
                entity.addPart("status",new StringBody("1"));
                entity.addPart("from_duration",new StringBody(fromshowdate));
                entity.addPart("to_duration",new StringBody(toshowdate));
                entity.addPart("request_datetime",new StringBody(request_datetime));
                entity.addPart("share_item_with",new StringBody(share_item_with));
                entity.addPart("loops",new StringBody(loops));
                entity.addPart("quantity",new StringBody(requestquantity));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));
                httppost.setEntity(entity);
                HttpResponse httpresponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpresponse.getEntity();
                is = httpEntity.getContent();
                if(is!=null){
                    response=convertInputStreamToString(is);
                    System.out.println("the result is "+response);
                }else{
                    response="error";
                    System.out.println("The result is "+response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response="error";
            } finally {
                // The connection manager is shut down in finally, so the client is released
                // whether the post worked or threw.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            cf.progressdialog.dismiss("");
            // A status of "true" shows the server's error_msg as the confirmation text. Otherwise
            // the code 403 asks for an app update, 204 ends the session, and 402 opens the expiry
            // screen. Any other code just shows error_msg.
            if(response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            }else{
                try {
                    // getString throws when a key is missing. status, status_code and error_msg,
                    // plus expiry_datetime for a 402, must all be present, or the catch shows the
                    // generic request-failed toast.
                    JSONObject json_obj = new JSONObject(response);
                    String status = json_obj.getString("status");
                    String status_code = json_obj.getString("status_code");
                    String error_msg = json_obj.getString("error_msg");
                    if (status.equals("true")) {
                        cf.show_toast(error_msg);
                    }else {
                        if (status_code.equals("403")) {
                            new UpdateAppDialog(ItemDetails.this).DialogUpdate();
                        } else if (status_code.equals("204")) {
                            new InvalidAccessToken(ItemDetails.this).ShowSessionOut();
                        } else if (status_code.equals("402")) {
                            String subscription_message = json_obj.getString("subscription_message");
                            json_obj.getString("expiry_datetime");
                            Intent i = new Intent(getBaseContext(), ExpiryDialog.class);
                            i.putExtra("classname", "");
                            i.putExtra("subscription_message", subscription_message);
                            startActivity(i);
                        } else {
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_itemdetails_itemrequest));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks whether to text the item's owner, and on yes opens the SMS app with a prepared message.
     * The local dialog1 hides the field of the same name, so the field still points to the last
     * request dialog.
     */
    private void Message_Dialog(){

        AlertDialog dialog1 = new AlertDialog.Builder(ItemDetails.this).create();
        dialog1.show();
        dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Window window = dialog1.getWindow();
        View view = LayoutInflater.from(ItemDetails.this).inflate(R.layout.dialog_itemrequest_message, null);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(view);
        /* Dialog Customization Window */
        TextView tvtitle;
        tvtitle=(TextView)window.findViewById(R.id.tvtitle);
        ButtonFlat btnyes,btnno;
        btnyes=(ButtonFlat)window.findViewById(R.id.btnyes);
        btnno=(ButtonFlat)window.findViewById(R.id.btnno);

        tvtitle.setTypeface(cf.tfregular);

        // The friend's name and the item name are appended as text_view_style2 spans to highlight
        // them inside the question.
        tvtitle.setText("Would you like to send a message to ");
        int friendNameLength = friend_displayname.length();
        SpannableString requestfriend_name = new SpannableString(friend_displayname);
        requestfriend_name.setSpan(new TextAppearanceSpan(this, R.style.text_view_style2), 0, friendNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvtitle.append(requestfriend_name);

        tvtitle.append(" informing that your are also looking for ");

        int nameLength = name.length();
        SpannableString requestitem_name = new SpannableString(name);
        requestitem_name.setSpan(new TextAppearanceSpan(this, R.style.text_view_style2), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvtitle.append(requestitem_name);

        btnyes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();

                String message;
                // The message depends on availability: an unavailable item gets a short question
                // about when it will be free, otherwise a longer note offering a joint purchase.
                // Both use the display name and item name loaded by Show_Details.
                if(notavailable.equals("1")){
                    message="Hi...do you know when you'll have your item "+name+" available?";
                }else{
                    message="Hi "+friend_displayname+",\n"+
                            "I saw that you have listed "+name+"\u00a0in Kettle.Lend. I'm also in the market for this item. If you find a good deal please let me know or we can even share the cost and do a joint buy. Thoughts?";
                }
                // An smsto URI with ACTION_SENDTO opens a messaging app with the recipient filled
                // in. The sms_body extra carries the prepared text, and the user still has to send
                // it.
                Uri sms_uri = Uri.parse("smsto:"+friend_phone);
                Intent intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                intent.putExtra("sms_body", message);
                startActivity(intent);
            }
        });

        btnno.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });

    }

    /**
     * Opens a date picker on today's date. For the from field, the earliest selectable day is
     * today. For the to field, it is the chosen from day, or the next day if no from date has been
     * stored. The chosen date is handed to an mDateSetListener bound to the given EditText.
     */
    public void showDialogDate(EditText editText){
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        System.out.println("the selected " + day);
        DatePickerDialog dialog = new DatePickerDialog(ItemDetails.this,new mDateSetListener(editText), year, month,day);

        if(etidentifier.equals("etfrom")) {
            // setMinDate is given a moment ten seconds before now, which keeps the current day
            // selectable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                Calendar date = Calendar.getInstance();
                dialog.getDatePicker().setMinDate(date.getTimeInMillis() - (10 * 1000));
            }
        }else if(etidentifier.equals("etto")){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // frominsertdate is year-month-day, so split gives the year, month and day in that
                // order. The month is lowered by one because Calendar counts months from zero:
                // "03" becomes 2. The hour and minute stay at now, and the ten-second margin keeps
                // that day selectable.
                if( frominsertdate.contains("-")) {
                    String from_date[] = frominsertdate.split("-");
                    String fromyear = from_date[0], frommonth = from_date[1], fromday = from_date[2];
                    Calendar date = Calendar.getInstance();
                    date.set(Calendar.YEAR, Integer.parseInt(fromyear));
                    date.set(Calendar.MONTH, Integer.parseInt(frommonth) - 1);
                    date.set(Calendar.DATE, Integer.parseInt(fromday));
                    dialog.getDatePicker().setMinDate(date.getTimeInMillis() - (10 * 1000));
                }else{
                    Calendar date = Calendar.getInstance();
                    date.roll(Calendar.DATE,1);
                    dialog.getDatePicker().setMinDate(date.getTimeInMillis() - (10 * 1000));
                }
            }
        }
        dialog.show();
    }

    /**
     * Handles the picked date for whichever field opened the picker, using etidentifier rather
     * than its own state. A valid from-date must be today or later, and a valid to-date must be
     * strictly after the from-date. A rejected date clears the field and both stored forms.
     */
    class mDateSetListener implements DatePickerDialog.OnDateSetListener {
        EditText v;
        mDateSetListener(EditText v) {
            this.v = v;
        }
        @Override
        public void onDateSet(DatePicker arg0, int year, int monthOfYear,
                              int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            int curryear=c.get(Calendar.YEAR);
            int currmonth=c.get(Calendar.MONTH);
            int currday=c.get(Calendar.DAY_OF_MONTH);
            // The chosen date and today are both built as month/day/year and passed through
            // FormatDate1. They are then parsed with MMM-dd-yyyy, so the comparison only works if
            // FormatDate1 produces that pattern.
            String strEnteredDate = cf.checkDigit(monthOfYear + 1) + "/"
                    + cf.checkDigit(dayOfMonth) + "/"
                    + cf.checkDigit(year) ;
            String currentdate = cf.checkDigit(currmonth+1) + "/" + cf.checkDigit(currday) + "/" + cf.checkDigit(curryear);
            strEnteredDate=cf.FormatDate1(strEnteredDate);
            currentdate=cf.FormatDate1(currentdate);

            try {
                System.out.println("Inside try");
                SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
                Date current_date = sdf.parse(currentdate);
                Date selected_date = sdf.parse(strEnteredDate);
                System.out.println("current date " + current_date);
                System.out.println("selected date " + selected_date);
                // compareTo <= 0 accepts today itself. For example, picking the current day gives
                // 0, and the date is stored both as the displayed text and in year-month-day form.
                if(etidentifier.equals("etfrom")) {
                    if (current_date.compareTo(selected_date) <= 0) {
                        System.out.println("inside date if");
                        this.v.setText(strEnteredDate);
                        fromshowdate=strEnteredDate;
                        frominsertdate=cf.checkDigit(year) + "-" + cf.checkDigit(monthOfYear + 1) + "-" + cf.checkDigit(dayOfMonth);
                    } else {
                        System.out.println("inside date else");
                        cf.show_toast(getResources().getString(R.string.lbl_itemdetails_date_from));
                        this.v.setText("");
                        fromshowdate="";
                        frominsertdate = "";
                    }
                }else if(etidentifier.equals("etto")){

                    // The to-date is compared with the stored from show date rather than with
                    // today. Equal days give compareTo 0 and are rejected, even though the
                    // picker's minimum allows that day.
                    Date fromdate = sdf.parse(fromshowdate);
                    Date selecteddate = sdf.parse(strEnteredDate);
                    System.out.println("from date "+fromdate);
                    System.out.println("selected date "+selecteddate);
                    if (fromdate.compareTo(selecteddate) < 0) {
                        System.out.println("inside date if");
                        this.v.setText(strEnteredDate);
                        toshowdate=strEnteredDate;
                        toinsertdate=cf.checkDigit(year) + "-" + cf.checkDigit(monthOfYear + 1) + "-" + cf.checkDigit(dayOfMonth);
                    } else {
                        System.out.println("inside date else");
                        cf.show_toast(getResources().getString(R.string.lbl_itemdetails_date_to));
                        this.v.setText("");
                        toshowdate="";
                        toinsertdate="";
                    }
                }
            } catch (Exception e) {
                // unparseable dates leave the fields unchanged
            }
        }
    }

    /**
     * Back simply finishes the activity, the same as the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
