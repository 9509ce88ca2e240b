package com.gallero.kettlelend;

public class AppConfig {

    /**
     * Declared first because static initializers run in source order and every URL below is
     * concatenated from it. Referring to it from an earlier declaration would be a forward
     * reference that does not compile.
     */
    public static String AppURL = "service-host.example";
    //For url constants

    public static String login = "https://"+AppURL+"/Kettle/login.php";
    public static String forgotpassword = "https://"+AppURL+"/Kettle/forgotpassword.php";
    /**
     * AddFriendsToLoops2.GetFriendsList posts to this with the accesstoken and userid form fields.
     */
    public static String getfriendslist = "https://"+AppURL+"/Kettle/getfriendslist.php";
    public static String signup = "https://"+AppURL+"/Kettle/signup.php";
    public static String createloops = "https://"+AppURL+"/Kettle/createloops.php";
    public static String getitems = "https://"+AppURL+"/Kettle/getitems.php";
    public static String getuseritems = "https://"+AppURL+"/Kettle/getuseritems.php";
    public static String getnotificationcount = "https://"+AppURL+"/Kettle/getnotificationcount.php";
    public static String itemrequest = "https://"+AppURL+"/Kettle/itemrequest.php";
    public static String getrequestitems = "https://"+AppURL+"/Kettle/getrequestitems.php";
    public static String itemresponse = "https://"+AppURL+"/Kettle/itemresponse.php";
    public static String addfriends = "https://"+AppURL+"/Kettle/addfriends.php";
    public static String addfriendandaddtoloops = "https://"+AppURL+"/Kettle/addfriendandaddtoloops.php";
    public static String createloopsandaddfriends = "https://"+AppURL+"/Kettle/createloopsandaddfriends.php";


    /**
     * AddFriendsToLoops2.AddFriendsToLoopsServer posts to this with loopid, friend_id,
     * created_datetime, versioncode and osname, besides the token and user id.
     */
    public static String addfriendstoloops = "https://"+AppURL+"/Kettle/addfriendstoloops.php";
    public static String changepassword = "https://"+AppURL+"/Kettle/changepassword.php";
    public static String getitemswithquery = "https://"+AppURL+"/Kettle/getitemswithquery.php";
    public static String searchquery = "https://"+AppURL+"/Kettle/searchquery.php";
    public static String getfriendsnotification = "https://"+AppURL+"/Kettle/getfriendsnotification.php";
    public static String updateprofileimage = "https://"+AppURL+"/Kettle/updateprofileimage.php";
    public static String updateprofile = "https://"+AppURL+"/Kettle/updateprofile.php";
    public static String gethistory = "https://"+AppURL+"/Kettle/gethistory.php";
    public static String additems = "https://"+AppURL+"/Kettle/additems.php";
    public static String updateitems = "https://"+AppURL+"/Kettle/updateitems.php";
    public static String gethistorydropdownrecords = "https://"+AppURL+"/Kettle/gethistorydropdownrecords.php";
    public static String gethistorybymonthandyear = "https://"+AppURL+"/Kettle/gethistorybymonthandyear.php";
    public static String gethistorybyitem = "https://"+AppURL+"/Kettle/gethistorybyitem.php";

    /**
     * Entries from here on use the same concatenation; the doubled space before the value has no
     * effect on the result.
     */
    public static String gethistorybyloop =  "https://"+AppURL+"/Kettle/gethistorybyloop.php";
    public static String getfriendslistfromloops =  "https://"+AppURL+"/Kettle/getfriendslistfromloops.php";
    public static String removefriendsfromloops =  "https://"+AppURL+"/Kettle/removefriendsfromloops.php";
    public static String getloops =  "https://"+AppURL+"/Kettle/getloops.php";
    public static String gethistorybyfriend =  "https://"+AppURL+"/Kettle/gethistorybyfriend.php";
    public static String removeprofilepicture =  "https://"+AppURL+"/Kettle/removeprofilepicture.php";
    public static String feedback =  "https://"+AppURL+"/Kettle/feedback.php";
    public static String logout =  "https://"+AppURL+"/Kettle/logout.php";
    public static String socialmedialogin =  "https://"+AppURL+"/Kettle/socialmedialogin.php";
    /**
     * Names ending in 2 hold different script names from their unsuffixed counterparts, so each is
     * its own endpoint.
     */
    public static String getloops2 =  "https://"+AppURL+"/Kettle/getloops2.php";
    public static String deleteitems =  "https://"+AppURL+"/Kettle/deleteitems.php";
    public static String getfriendslistfromloops2 =  "https://"+AppURL+"/Kettle/getfriendslistfromloops2.php";
    public static String createloopsandaddnewfriends = "https://"+AppURL+"/Kettle/createloopsandaddnewfriends.php";
    public static String getitemsbyloops = "https://"+AppURL+"/Kettle/getitemsbyloops.php";
    public static String getfrienddetails = "https://"+AppURL+"/Kettle/getfrienddetails.php";
    public static String sendfriendrequest = "https://"+AppURL+"/Kettle/sendfriendrequest.php";
    public static String friendresponse = "https://"+AppURL+"/Kettle/friendresponse.php";
    public static String checksocialmedialogin = "https://"+AppURL+"/Kettle/checksocialmedialogin.php";
    public static String socialmediaregistration =  "https://"+AppURL+"/Kettle/socialmediaregistration.php";
    public static String unfriend =  "https://"+AppURL+"/Kettle/unfriend.php";
    public static String updateloopname =  "https://"+AppURL+"/Kettle/updateloopname.php";
    public static String deleteloops =  "https://"+AppURL+"/Kettle/deleteloops.php";
    public static String updatesubscriptionstatus =  "https://"+AppURL+"/Kettle/updatesubscriptionstatus.php";
    public static String checkfriends =  "https://"+AppURL+"/Kettle/checkfriends.php";
    public static String getitemswithqueryanduserid =  "https://"+AppURL+"/Kettle/getitemswithqueryanduserid.php";
    public static String notifypendingrequest =  "https://"+AppURL+"/Kettle/notifypendingrequest.php";
    public static String checkphoneexists =  "https://"+AppURL+"/Kettle/checkphoneexists.php";
    public static String get_items_useritems_notificationcount =  "https://"+AppURL+"/Kettle/get_items_useritems_notificationcount.php";
    public static String get_items_useritems =  "https://"+AppURL+"/Kettle/get_items_useritems.php";
    public static String leaveloop =  "https://"+AppURL+"/Kettle/leaveloop.php";

    /**
     * These two multi-image endpoints are separate scripts from additems and updateitems above.
     */
    public static String additemsmultipleimages =  "https://"+AppURL+"/Kettle/additemsmultipleimages.php";
    public static String updateitemsmultipleimages =  "https://"+AppURL+"/Kettle/updateitemsmultipleimages.php";

    public static String fbaccountkitlogin =  "https://"+AppURL+"/Kettle/fbaccountkitlogin.php";
    public static String updateuserinfo =  "https://"+AppURL+"/Kettle/updateuserinfo.php";

}
