/*
 * Builds a bottom sheet of installed apps that can send an email or plain text, and shares an
 * invitation to this app through whichever one the user taps. onCreate fills mItems through
 * Add_Items, then createDialog shows the sheet, whose adapter and click handler both read mItems
 * by the same position. Most targets get an ACTION_SEND intent pinned to their package. The
 * Google+ row goes through PlusShare and any Facebook row goes through the Facebook ShareDialog.
 * Facebook login and share results come back through callbackManager, and pendingAction carries a
 * requested post from performPublish to handlePendingAction.
 */
package com.gallero.kettlelend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.mateialprogressbar.CustomProgressDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TellAFriend extends AppCompatActivity {

    CustomProgressDialog progressdialog;
    CommonFunction cf;
    BottomSheetDialog dialog;
    /**
     * Rows shown in the sheet. Their order must match the adapter's positions, because onClick
     * looks items up by the clicked position.
     */
    List<TellaFriend_Model> mItems = new ArrayList<TellaFriend_Model>();
    /**
     * Package names already added as rows, used to skip text handlers that were already listed as
     * email apps. The fallback Facebook row is not recorded here.
     */
    ArrayList<String> arraylist_packagename = new ArrayList<>();
    String url = "https://play.google.com/store/apps/details?id=com.gallero.kettlelend";
    String iosurl = "https://itunes.apple.com/us/app/kettle-lend/id1202926469?ls=1&mt=8";
    /**
     * Invitation text for non-email targets. Every branch appends the two store links to it before
     * sending.
     */
    String body1 = "Hi There\nI’d like you to check out this new app, Kettle.Lend. It's your trusted network to Buy Less and Borrow More.\n\nThis app lets you borrow/lend, buy/sell, rent stuff within your Kettle friends. You are protected as you can only add people from your phone book to this app.\n\nIt comes in super handy. Give it a try!";
    /**
     * Same text as body1 plus a closing line asking for a phone number. It is used only for the
     * email branches.
     */
    String bodyemail = "Hi There\nI’d like you to check out this new app, Kettle.Lend. It's your trusted network to Buy Less and Borrow More.\n\nThis app lets you borrow/lend, buy/sell, rent stuff within your Kettle friends. You are protected as you can only add people from your phone book to this app.\n\nIt comes in super handy. Give it a try!\nIf you do, send me your phone number so we can connect on Kettle! See you there!";
    String subject = "Check out this new app, Kettle.Lend!!";
    /**
     * Preview image for the Facebook link post built in postStatus; the host comes from
     * AppConfig.AppURL.
     */
    String imageurl = "https://" + AppConfig.AppURL +"/Kettle/featuregraphic/kettle.png";

    boolean canPresentShareDialogWithPhotos;
    private ShareDialog shareDialog;
    /**
     * Set by performPublish and read once by handlePendingAction, which puts it back to NONE.
     * Login cancel or authorization error also clears it.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }


    private CallbackManager callbackManager;
    private boolean canPresentShareDialog;

    /**
     * Receives the outcome of shareDialog through callbackManager. An error, or a success that
     * carries a post id, finishes the activity and shows a toast. A cancel, or a success with a
     * null post id, only logs.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("HelloFacebook", "Canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("Facebook", String.format("Error: %s", error.toString()));
            finish();
            cf.show_toast(getResources().getString(R.string.lbl_tellafriend_statusfailed));
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("HelloFacebook", "Success!");
            if (result.getPostId() != null) {
                finish();
                cf.show_toast(getResources().getString(R.string.lbl_tellafriend_statussuccess));

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tellafriend);

        // Turns off window animations for this activity.
        getWindow().setWindowAnimations(0);
        cf = new CommonFunction(this);
        progressdialog = new CustomProgressDialog(TellAFriend.this);
        // Both lists are emptied before Add_Items so rows are never appended twice onto leftover
        // entries.
        mItems.clear();
        arraylist_packagename.clear();
        Add_Items();
        createDialog();


        // The SDK must be initialised before the CallbackManager, LoginManager callback and
        // ShareDialog below are created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();


        // A login success runs whatever post is pending. A cancel, or an authorization error,
        // finishes with a toast only while a post is pending. Other error types are ignored.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handlePendingAction();
                    }

                    @Override
                    public void onCancel() {
                        if (pendingAction != PendingAction.NONE) {
                            finish();
                            cf.show_toast(getResources().getString(R.string.lbl_tellafriend_status));


                            pendingAction = PendingAction.NONE;
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (pendingAction != PendingAction.NONE
                                && exception instanceof FacebookAuthorizationException) {
                            finish();
                            cf.show_toast(getResources().getString(R.string.lbl_tellafriend_authorization));
                            pendingAction = PendingAction.NONE;
                        }
                    }

                    private void showAlert() {
                        new AlertDialog.Builder(TellAFriend.this)
                                .setTitle("Cancelled")
                                .setMessage("Not Granted")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });

        // The share dialog is registered on the same callbackManager, so results forwarded in
        // onActivityResult reach shareCallback.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);

        // True when a link share can be shown. It is passed as allowNoToken, so a post can go
        // ahead without a logged-in token.
        canPresentShareDialog = ShareDialog.canShow(
                ShareLinkContent.class);

        canPresentShareDialogWithPhotos = ShareDialog.canShow(
                ShareLinkContent.class);


    }

    /**
     * Returns true only if it closed a sheet that was showing. createDialog uses this as a toggle.
     */
    private boolean dismissDialog() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return true;
        }

        return false;
    }

    /**
     * If a sheet is already showing, this call just dismisses it, which ends the activity through
     * the dismiss listener. Otherwise it builds and shows a new sheet.
     */
    private void createDialog() {
        if (dismissDialog()) {
            return;
        }

        // The adapter gets the same mItems list, so row positions here and in onClick refer to the
        // same items.
        TellaFriend_Adapter gridapter = new TellaFriend_Adapter(this, mItems);
        //create the bottomsheetview layout
        @SuppressLint("InflateParams")
        View dialoglayout = getLayoutInflater().inflate(R.layout.tellafriend_bottomsheet, null);

        final RecyclerView recyclerView = (RecyclerView) dialoglayout.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        //create a linear layout manager for the list
        RecyclerView.LayoutManager rvLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(rvLayoutManager);
        recyclerView.setAdapter(gridapter);
        //register an onitemclick
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(),
                recyclerView, new ClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View view, final int position) {

                TellaFriend_Model item = mItems.get(position);

                String packagename = item.getPackageName();
                String type = item.getType();
                System.out.println("The packagename is " + packagename);
                // Matches package names such as "com.android.email". These get the longer email
                // body and the row's stored MIME type.
                if (packagename.contains("android.email") ) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, bodyemail+"\n\nGoogle Play Store: \n" + url + "\n\nApple iOS Store: \n" + iosurl);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.setType(type);
                    sendIntent.setPackage(packagename);

                    // Request code 0. The result arrives in onActivityResult, which forwards it to
                    // callbackManager.
                    startActivityForResult(sendIntent, 0);
                    // Dismissing the sheet fires its dismiss listener, which finishes this
                    // activity.
                    dialog.dismiss();

                } else if (packagename.endsWith(".gm") || packagename.contains("gmail")) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, bodyemail+"\n\nGoogle Play Store: \n" + url + "\n\nApple iOS Store: \n" + iosurl);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.setType(type);
                    sendIntent.setPackage(packagename);

                    startActivityForResult(sendIntent, 0);
                    dialog.dismiss();

                } else if (packagename.contains("com.google.android.apps.plus")) {

                    // With no connection only a toast is shown, and the sheet stays open for
                    // another choice.
                    if(cf.isInternetOn()) {
                        dialog.dismiss();

                        GPlus();
                    }else
                    {
                        cf.show_toast(getResources().getString(R.string.lbl_internet_connection));
                    }


                }else if (packagename.contains("facebook")) {

                    System.out.println("Facebook installed");

                    if(cf.isInternetOn()) {



                        dialog.dismiss();

                        // Posting runs at once only if there is a login token or the share dialog
                        // can show link content. Otherwise nothing happens, but the sheet is
                        // already dismissed.
                        performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);


                    }else
                    {
                        cf.show_toast(getResources().getString(R.string.lbl_internet_connection));
                    }


                }else if (packagename.contains("com.whatsapp")) {

                    // Type and package are fixed here rather than taken from the row, and the
                    // intent is started without a result.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body1 + "\n\nGoogle Play Store: \n" + url + "\n\nApple iOS Store: \n" + iosurl);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                    dialog.dismiss();

                }else {

                    // Any other text handler gets the short body, typed with whatever MIME type
                    // its row was listed under.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body1+"\n\nGoogle Play Store: \n" + url + "\n\nApple iOS Store: \n" + iosurl);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.setType(type);
                    sendIntent.setPackage(packagename);

                    startActivityForResult(sendIntent, 0);
                    dialog.dismiss();

                }

            }

            @Override
            public void onLongClick(View view, final int position) {

            }
        }));
        //create the bottomsheetDialog
        dialog = new BottomSheetDialog(TellAFriend.this);
        dialog.setContentView(dialoglayout);
        dialog.show();
        // Every way of closing the sheet, including each click branch, ends the activity here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });


    }

    /**
     * Runs two queries. Email apps (message/rfc822) come first and keep that type. Text/plain
     * handlers follow, but only if their package is not already present. For example, an app
     * answering both queries appears once, as an email row. One fallback Facebook row is added
     * last when that app is absent.
     */
    private void Add_Items() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822"); // Only email apps should handle this
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

        for (int i = 0; i < activities.size(); i++) {

            ResolveInfo info = activities.get(i);
            String item_name = "";
            String package_name = info.activityInfo.packageName;

            // loadLabel returns a CharSequence, which is cast to String for the model.
            item_name = (String) info.activityInfo.applicationInfo.loadLabel(packageManager);
            Drawable image_icon = info.activityInfo.applicationInfo.loadIcon(packageManager);

            // The icon is converted even for results the package check below then skips.
            Bitmap bitmap = drawableToBitmap(image_icon);

            TellaFriend_Model tellaFriend_model = new TellaFriend_Model();
            tellaFriend_model.setItem(item_name);
            tellaFriend_model.setPackageName(package_name);
            tellaFriend_model.setType("message/rfc822");
            tellaFriend_model.setBitmap(bitmap);

            mItems.add(tellaFriend_model);

            arraylist_packagename.add(package_name);

        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<ResolveInfo> activities1 = packageManager.queryIntentActivities(sendIntent, 0);
        for (int i = 0; i < activities1.size(); i++) {

            ResolveInfo info = activities1.get(i);
            String item_name = "";
            String package_name = info.activityInfo.packageName;

            item_name = (String) info.activityInfo.applicationInfo.loadLabel(packageManager);
            Drawable image_icon = info.activityInfo.applicationInfo.loadIcon(packageManager);

            Bitmap bitmap = drawableToBitmap(image_icon);
            // This check also stops a package with several text activities from getting more than
            // one row.
            if (!arraylist_packagename.contains(package_name)) {
                TellaFriend_Model tellaFriend_model = new TellaFriend_Model();
                tellaFriend_model.setItem(item_name);
                tellaFriend_model.setPackageName(package_name);
                tellaFriend_model.setType("text/plain");
                tellaFriend_model.setBitmap(bitmap);
                mItems.add(tellaFriend_model);

                arraylist_packagename.add(package_name);

            }
        }

        //Add a Facebook entry when the Facebook app isn't installed

        if(!checkFacebookInstalled()){

            System.out.println("Facebook not installed");
            Bitmap bitmap= BitmapFactory.decodeResource(getResources(),R.drawable.facebookicon);

            TellaFriend_Model tellaFriend_model = new TellaFriend_Model();
            tellaFriend_model.setItem("Facebook");
            tellaFriend_model.setPackageName("com.facebook.katana");
            tellaFriend_model.setType("text/plain");
            tellaFriend_model.setBitmap(bitmap);
            mItems.add(tellaFriend_model);



        }else
        {

            System.out.println("Facebook installed");

        }

    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false.
     * The result is boxed as a Boolean.
     */
    public Boolean checkFacebookInstalled() {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn onto a new ARGB_8888
     * bitmap at its intrinsic size, which must be positive or createBitmap throws.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void Show_FB_Uninstall_Dialog() {

        // custom dialog
        final AlertDialog InviteAlertDialog = new AlertDialog.Builder(this).create();
        // show() comes before the window's setContentView, so the inflated layout replaces the
        // content the AlertDialog sets up when it is shown.
        InviteAlertDialog.show();
        InviteAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        InviteAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InviteAlertDialog.setCancelable(true);
        Window window = InviteAlertDialog.getWindow();
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_facebookuninstall, null);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(view);
        TextView txt_facebookuninstall = (TextView) window.findViewById(R.id.dialog_facebookuninstall_tvtitle);
        txt_facebookuninstall.setTypeface(cf.tfmedium);




    }


    /**
     * Shares a link to the store page with the app title, the subject as description and the
     * remote image. The outcome goes to shareCallback.
     */
    private void postStatus(){

        ShareLinkContent linkContent=new ShareLinkContent.Builder()
                .setContentTitle("Kettle")
                .setContentDescription(subject)
                .setImageUrl(Uri.parse(imageurl))
                .setContentUrl(Uri.parse(url))
                .build();

        shareDialog.show(linkContent);
    }



    private void performPublish(PendingAction action, boolean allowNoToken) {

        // Without a token and with allowNoToken false, pendingAction is left untouched and no post
        // happens.
        if (AccessToken.getCurrentAccessToken() != null || allowNoToken) {
            pendingAction = action;
            handlePendingAction();
        }


    }


    /**
     * True only when the current token exists and lists the "publish_actions" permission.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }


    private void handlePendingAction() {
        // pendingAction is cleared before dispatch, so a request is acted on once even if login
        // success arrives again. POST_PHOTO is accepted but does nothing.
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_PHOTO:
                break;
            case POST_STATUS_UPDATE:
                postStatus();
                break;
        }
    }


    /**
     * Writes the feature graphic as a full-quality PNG named "kettlelend.png" in the external
     * storage root, only if that file does not yet exist. A later call reuses the existing file. A
     * failed write is only printed, and the share still goes ahead with the file URI.
     */
    public void GPlus() {

        Bitmap bm= BitmapFactory.decodeResource(getResources(),R.drawable.featuregraphic);
        File folder = Environment.getExternalStorageDirectory();
        File file = new File(folder, "kettlelend.png");
        // save image file from resources to phone, if not previously done yet,
        // so that external apps can read the file
        if (!file.exists()) {
            try {
                OutputStream fos = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        File file_share = Environment.getExternalStorageDirectory();
        file = new File(file_share, "kettlelend.png");
        Uri remoteUri = Uri.fromFile(file);
        System.out.println("the uri is "+remoteUri);

        // Launch sharing dialog for image
        Intent shareIntent = new PlusShare.Builder(this)
                .setType("text/plain")
                .setText(subject+"\nGoogle Play Store: \n" + url + "\n\nApple iOS Store: \n" + iosurl)
                .setStream(remoteUri)
                .setContentUrl(Uri.parse(url))
                .getIntent();
        startActivityForResult(shareIntent, 0);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here is what lets the Facebook login and share callbacks registered in
        // onCreate fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back closes the whole screen directly rather than only the sheet.
     */
    @Override
    public void onBackPressed() {
        //On Press of Back Button
        finish();
    }

}
