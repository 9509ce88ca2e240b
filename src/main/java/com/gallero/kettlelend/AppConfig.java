package com.gallero.kettlelend;

public class AppConfig {

    public static String AppURL = "service-host.example";
    //For url constants

    public static String login = "http://"+AppURL+"/Kettle/login.php";
    public static String forgotpassword = "http://"+AppURL+"/Kettle/forgotpassword.php";
    public static String getfriendslist = "http://"+AppURL+"/Kettle/getfriendslist.php";
    public static String signup = "http://"+AppURL+"/Kettle/signup.php";
    public static String createloops = "http://"+AppURL+"/Kettle/createloops.php";
    public static String getitems = "http://"+AppURL+"/Kettle/getitems.php";
    public static String getuseritems = "http://"+AppURL+"/Kettle/getuseritems.php";
    public static String getnotificationcount = "http://"+AppURL+"/Kettle/getnotificationcount.php";
    public static String itemrequest = "http://"+AppURL+"/Kettle/itemrequest.php";
    public static String getrequestitems = "http://"+AppURL+"/Kettle/getrequestitems.php";
    public static String itemresponse = "http://"+AppURL+"/Kettle/itemresponse.php";
    public static String addfriends = "http://"+AppURL+"/Kettle/addfriends.php";
    public static String addfriendandaddtoloops = "http://"+AppURL+"/Kettle/addfriendandaddtoloops.php";
    public static String createloopsandaddfriends = "http://"+AppURL+"/Kettle/createloopsandaddfriends.php";


    public static String addfriendstoloops = "http://"+AppURL+"/Kettle/addfriendstoloops.php";
    public static String changepassword = "http://"+AppURL+"/Kettle/changepassword.php";
    public static String getitemswithquery = "http://"+AppURL+"/Kettle/getitemswithquery.php";
    public static String searchquery = "http://"+AppURL+"/Kettle/searchquery.php";
    public static String getfriendsnotification = "http://"+AppURL+"/Kettle/getfriendsnotification.php";
    public static String updateprofileimage = "http://"+AppURL+"/Kettle/updateprofileimage.php";
    public static String updateprofile = "http://"+AppURL+"/Kettle/updateprofile.php";
    public static String gethistory = "http://"+AppURL+"/Kettle/gethistory.php";
    public static String additems = "http://"+AppURL+"/Kettle/additems.php";
    public static String updateitems = "http://"+AppURL+"/Kettle/updateitems.php";
    public static String gethistorydropdownrecords = "http://"+AppURL+"/Kettle/gethistorydropdownrecords.php";
    public static String gethistorybymonthandyear = "http://"+AppURL+"/Kettle/gethistorybymonthandyear.php";
    public static String gethistorybyitem = "http://"+AppURL+"/Kettle/gethistorybyitem.php";

    public static String gethistorybyloop =  "http://"+AppURL+"/Kettle/gethistorybyloop.php";
    public static String getfriendslistfromloops =  "http://"+AppURL+"/Kettle/getfriendslistfromloops.php";
    public static String removefriendsfromloops =  "http://"+AppURL+"/Kettle/removefriendsfromloops.php";
    public static String getloops =  "http://"+AppURL+"/Kettle/getloops.php";
    public static String gethistorybyfriend =  "http://"+AppURL+"/Kettle/gethistorybyfriend.php";
    public static String removeprofilepicture =  "http://"+AppURL+"/Kettle/removeprofilepicture.php";
    public static String feedback =  "http://"+AppURL+"/Kettle/feedback.php";
    public static String logout =  "http://"+AppURL+"/Kettle/logout.php";
    public static String socialmedialogin =  "http://"+AppURL+"/Kettle/socialmedialogin.php";
    public static String getloops2 =  "http://"+AppURL+"/Kettle/getloops2.php";
    public static String deleteitems =  "http://"+AppURL+"/Kettle/deleteitems.php";
    public static String getfriendslistfromloops2 =  "http://"+AppURL+"/Kettle/getfriendslistfromloops2.php";
    public static String createloopsandaddnewfriends = "http://"+AppURL+"/Kettle/createloopsandaddnewfriends.php";
    public static String getitemsbyloops = "http://"+AppURL+"/Kettle/getitemsbyloops.php";
    public static String getfrienddetails = "http://"+AppURL+"/Kettle/getfrienddetails.php";
    public static String sendfriendrequest = "http://"+AppURL+"/Kettle/sendfriendrequest.php";
    public static String friendresponse = "http://"+AppURL+"/Kettle/friendresponse.php";
    public static String checksocialmedialogin = "http://"+AppURL+"/Kettle/checksocialmedialogin.php";
    public static String socialmediaregistration =  "http://"+AppURL+"/Kettle/socialmediaregistration.php";
    public static String unfriend =  "http://"+AppURL+"/Kettle/unfriend.php";
    public static String updateloopname =  "http://"+AppURL+"/Kettle/updateloopname.php";
    public static String deleteloops =  "http://"+AppURL+"/Kettle/deleteloops.php";
    public static String updatesubscriptionstatus =  "http://"+AppURL+"/Kettle/updatesubscriptionstatus.php";
    public static String checkfriends =  "http://"+AppURL+"/Kettle/checkfriends.php";
    public static String getitemswithqueryanduserid =  "http://"+AppURL+"/Kettle/getitemswithqueryanduserid.php";
    public static String notifypendingrequest =  "http://"+AppURL+"/Kettle/notifypendingrequest.php";
    public static String checkphoneexists =  "http://"+AppURL+"/Kettle/checkphoneexists.php";
    public static String get_items_useritems_notificationcount =  "http://"+AppURL+"/Kettle/get_items_useritems_notificationcount.php";
    public static String get_items_useritems =  "http://"+AppURL+"/Kettle/get_items_useritems.php";
    public static String leaveloop =  "http://"+AppURL+"/Kettle/leaveloop.php";

    public static String additemsmultipleimages =  "http://"+AppURL+"/Kettle/additemsmultipleimages.php";
    public static String updateitemsmultipleimages =  "http://"+AppURL+"/Kettle/updateitemsmultipleimages.php";

    public static String fbaccountkitlogin =  "http://"+AppURL+"/Kettle/fbaccountkitlogin.php";
    public static String updateuserinfo =  "http://"+AppURL+"/Kettle/updateuserinfo.php";

}
