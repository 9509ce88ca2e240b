/*
 * The endpoints of the server replacement (see KettleServer): one method per AppConfig URL, written
 * from the app's callers. Each reply carries status, status_code and error_msg; failures are
 * thrown as Fail and roll the request's changes back.
 */
package kettleserver;

import java.time.LocalDateTime;
import java.util.*;

import static kettleserver.KettleServer.*;

/**
 * Each endpoint is a static method that turns a request into a reply map. call() looks it up in
 * EPS, runs the shared version, token and subscription checks, and then commits after the method
 * returns or rolls back when anything is thrown. So an endpoint may write in several steps and
 * still throw fail() midway without leaving part of its changes behind.
 */
final class Api {

    /**
     * OPEN runs only the version check and leaves q.uid unset. NO402 also demands a valid token.
     * SESSION demands the token and a live subscription as well.
     */
    enum Kind { OPEN, SESSION, NO402 }

    /**
     * Endpoint bodies may throw checked exceptions; call() turns a Fail into its own body and
     * anything else into a 500 reply.
     */
    interface Fn { Map<String, Object> run(Req q) throws Exception; }

    /**
     * Pairs an endpoint's check level with its body, as stored in EPS.
     */
    static final class Ep {
        final Kind kind;
        final Fn fn;
        Ep(Kind kind, Fn fn) { this.kind = kind; this.fn = fn; }
    }

    /** Items viewer ? may see (3 parameters: the viewer each time). */
    static final String VISIBLE = "(i.userid=? OR (i.share_item_with='1' AND EXISTS(SELECT 1 FROM friendships f WHERE f.userid=i.userid"
            + " AND f.friend_id=? AND f.status=2)) OR (i.share_item_with='2' AND EXISTS(SELECT 1 FROM item_loops il JOIN loop_members lm"
            + " ON lm.loopid=il.loopid WHERE il.itemid=i.itemid AND lm.userid=?)))";
    /**
     * Live items of other users that the viewer may see. It takes four parameters, the viewer each
     * time, which is what feedArgs supplies: one for i.userid<>? and three for VISIBLE.
     */
    static final String FEED = "i.deleted='0' AND i.userid<>? AND " + VISIBLE;
    /**
     * The viewer's own live items, with a single parameter.
     */
    static final String OWN = "i.deleted='0' AND i.userid=?";
    /** The counterpart of a request row r for the user given as parameter. */
    static final String CP = "CASE WHEN r.senderid=? THEN r.receiverid ELSE r.senderid END";
    /**
     * The FROM and WHERE tail for accepted requests (status 2) where the user is on either side,
     * with two parameters. Callers append further AND conditions after it, so their parameters
     * follow these two.
     */
    static final String MINE = " FROM item_requests r WHERE r.status=2 AND (r.senderid=? OR r.receiverid=?)";

    /**
     * Maps each endpoint name to its entry and is filled once by the static block. Registering a
     * name twice would leave only the later entry, since HashMap.put replaces it.
     */
    static final Map<String, Ep> EPS = new HashMap<>();

    static void on(Kind k, String name, Fn fn) { EPS.put(name, new Ep(k, fn)); }

    static {
        // no session: the version check alone
        on(Kind.OPEN, "login", Api::login);
        on(Kind.OPEN, "signup", Api::signup);
        on(Kind.OPEN, "forgotpassword", Api::forgotpassword);
        // checksocialmedialogin only looks an account up and answers 201 when there is none, while
        // the two other social names find the account or create it.
        on(Kind.OPEN, "checksocialmedialogin", q -> social(q, false));
        on(Kind.OPEN, "socialmediaregistration", q -> social(q, true));
        on(Kind.OPEN, "socialmedialogin", q -> social(q, true));
        on(Kind.OPEN, "checkphoneexists", Api::checkphoneexists);
        on(Kind.OPEN, "fbaccountkitlogin", Api::fbaccountkitlogin);
        // session, but never 402
        on(Kind.NO402, "logout", Api::logout);
        on(Kind.NO402, "updatesubscriptionstatus", Api::updatesubscriptionstatus);
        // account
        on(Kind.SESSION, "changepassword", Api::changepassword);
        on(Kind.SESSION, "updateuserinfo", Api::updateuserinfo);
        on(Kind.SESSION, "updateprofile", Api::updateprofile);
        on(Kind.SESSION, "updateprofileimage", Api::updateprofileimage);
        on(Kind.SESSION, "removeprofilepicture", Api::removeprofilepicture);
        on(Kind.SESSION, "feedback", Api::feedback);
        // items
        on(Kind.SESSION, "get_items_useritems_notificationcount", q -> itemsAndUserItems(q, true));
        on(Kind.SESSION, "get_items_useritems", q -> itemsAndUserItems(q, false));
        // getitems pages the feed by start and end. getuseritems passes size -1, so all of the
        // user's own items come back unpaged.
        on(Kind.SESSION, "getitems", q -> page(q.uid, FEED, feedArgs(q.uid), order(q.p("sortby")), start(q), size(q)));
        on(Kind.SESSION, "getuseritems", q -> page(q.uid, OWN, List.of(q.uid), order(q.p("sortby")), 0, -1));
        // The counts are merged into the top level of the reply, beside status, rather than nested
        // under data.
        on(Kind.SESSION, "getnotificationcount", q -> { Map<String, Object> r = ok(""); r.putAll(counts(q.uid)); return r; });
        on(Kind.SESSION, "searchquery", Api::searchquery);
        on(Kind.SESSION, "getitemswithquery", q -> search(q, false));
        on(Kind.SESSION, "getitemswithqueryanduserid", q -> search(q, true));
        on(Kind.SESSION, "getitemsbyloops", Api::getitemsbyloops);
        // Both item-adding names share one body, which reads every uploaded file in q.files.
        on(Kind.SESSION, "additemsmultipleimages", Api::additems);
        on(Kind.SESSION, "additems", Api::additems);
        on(Kind.SESSION, "updateitems", q -> updateitems(q, false));
        on(Kind.SESSION, "updateitemsmultipleimages", q -> updateitems(q, true));
        on(Kind.SESSION, "deleteitems", Api::deleteitems);
        // item requests
        on(Kind.SESSION, "itemrequest", Api::itemrequest);
        on(Kind.SESSION, "getrequestitems", Api::getrequestitems);
        on(Kind.SESSION, "itemresponse", Api::itemresponse);
        on(Kind.SESSION, "notifypendingrequest", Api::notifypendingrequest);
        // friends
        on(Kind.SESSION, "getfriendslist", q -> { List<Object> d = friendsList(q.uid, -1); return ok("", "count", d.size(), "data", d); });
        on(Kind.SESSION, "getfrienddetails", Api::getfrienddetails);
        on(Kind.SESSION, "unfriend", Api::unfriend);
        on(Kind.SESSION, "addfriends", Api::addfriends);
        on(Kind.SESSION, "addfriendandaddtoloops", Api::addfriendandaddtoloops);
        on(Kind.SESSION, "sendfriendrequest", Api::sendfriendrequest);
        on(Kind.SESSION, "friendresponse", Api::friendresponse);
        on(Kind.SESSION, "getfriendsnotification", Api::getfriendsnotification);
        on(Kind.SESSION, "checkfriends", Api::checkfriends);
        // loops
        on(Kind.SESSION, "createloops", q -> createloops(q, false));
        on(Kind.SESSION, "createloopsandaddfriends", q -> createloops(q, true));
        on(Kind.SESSION, "createloopsandaddnewfriends", Api::createloopsandaddnewfriends);
        // getloops2 ignores friend_id; getloops filters by it when one is given.
        on(Kind.SESSION, "getloops2", q -> loops(q, false));
        on(Kind.SESSION, "getloops", q -> loops(q, true));
        on(Kind.SESSION, "getfriendslistfromloops2", Api::loopMembers);
        on(Kind.SESSION, "getfriendslistfromloops", Api::getfriendslistfromloops);
        on(Kind.SESSION, "updateloopname", Api::updateloopname);
        on(Kind.SESSION, "deleteloops", Api::deleteloops);
        on(Kind.SESSION, "leaveloop", Api::leaveloop);
        on(Kind.SESSION, "addfriendstoloops", Api::addfriendstoloops);
        on(Kind.SESSION, "removefriendsfromloops", Api::removefriendsfromloops);
        // history
        on(Kind.SESSION, "gethistorydropdownrecords", Api::gethistorydropdownrecords);
        on(Kind.SESSION, "gethistory", q -> history(q, ""));
        // The month part is zero-padded to match the stored strings: month "3" with year Y gives
        // the LIKE pattern Y-03-%. This is the inverse of what gethistorydropdownrecords does when
        // it reads months back.
        on(Kind.SESSION, "gethistorybymonthandyear", q -> history(q, " AND r.response_datetime LIKE ?",
                q.p("year") + "-" + (q.p("month").length() == 1 ? "0" : "") + q.p("month") + "-%"));
        // CP takes the requester as its parameter, and the friend id is then compared with the
        // counterpart; an unreadable friend_id becomes -1.
        on(Kind.SESSION, "gethistorybyfriend", q -> history(q, " AND " + CP + "=?", q.uid, toLong(q.p("friend_id"), -1)));
        // Four parameters, in order: the loop id and the requester for the counterpart-in-loop
        // test, then the loop id and the requester again, so only loops the requester is in give
        // results.
        on(Kind.SESSION, "gethistorybyloop", q -> history(q, " AND EXISTS(SELECT 1 FROM loop_members lm WHERE lm.loopid=? AND lm.userid=" + CP + ")"
                + " AND EXISTS(SELECT 1 FROM loop_members me WHERE me.loopid=? AND me.userid=?)",
                toLong(q.p("loopid"), -1), q.uid, toLong(q.p("loopid"), -1), q.uid));
        on(Kind.SESSION, "gethistorybyitem", q -> history(q, " AND r.itemid=?", toLong(q.p("itemid"), -1)));
    }

    /** Runs one endpoint: 403 (version) → 204 (token) → 402 (subscription) → the work, in one transaction. */
    static Map<String, Object> call(String name, Req q) {
        // An unknown name answers 404 before any database work, so no commit or rollback runs for
        // it.
        Ep ep = EPS.get(name);
        if (ep == null) return failBody("404", "Unknown request " + name);
        try {
            // An empty versioncode skips the check. Otherwise the highest min_versioncode
            // configured for the osname applies, or 0 when no row exists; versioncode 13 against a
            // minimum of 14, for example, gives 403.
            String vc = q.p("versioncode");
            if (!vc.isEmpty() && toLong(vc, 0) < count("SELECT COALESCE(MAX(min_versioncode), 0) FROM config WHERE osname=?", q.p("osname")))
                throw fail("403", "A new version of Kettle.Lend is available. Please update the app.");
            if (ep.kind != Kind.OPEN) {
                // Only non-OPEN endpoints set q.uid, and an unreadable userid becomes -1. The
                // token must be stored for that same user id, not just exist.
                q.uid = toLong(q.p("userid"), -1);
                if (count("SELECT COUNT(*) FROM tokens WHERE token=? AND userid=?", q.p("accesstoken"), q.uid) == 0)
                    throw fail("204", "Your session has expired. Please sign in again.");
                Map<String, Object> u = user(q.uid);
                // NO402 endpoints skip this, so logout and updatesubscriptionstatus still work
                // after a subscription lapses. The 402 body also carries the subscription message
                // and expiry so the app can show them.
                if (ep.kind == Kind.SESSION && !subscribed(u)) {
                    Map<String, Object> body = failBody("402", subMessage(u));
                    body.put("subscription_message", subMessage(u));
                    body.put("expiry_datetime", s(u, "subscription_expiry"));
                    throw new Fail(body);
                }
            }
            // The commit happens only after the body returns normally; any throw before it leads
            // to a rollback below.
            Map<String, Object> reply = ep.fn.run(q);
            db.commit();
            return reply;
        } catch (Fail f) {
            // A Fail is an expected refusal, and its prepared body, with status code and message,
            // is the reply.
            rollback();
            return f.body;
        } catch (Exception e) {
            // Any other error is printed, rolled back and answered with 500 and the exception's
            // message.
            e.printStackTrace();
            rollback();
            return failBody("500", "Server error: " + e.getMessage());
        }
    }

    /**
     * An error during the rollback is swallowed so the failure reply still goes out.
     */
    static void rollback() {
        try { db.rollback(); } catch (Exception ignored) { }
    }

    // ================================================================ users and sessions

    static Map<String, Object> user(long id) throws Exception { return row("SELECT * FROM users WHERE userid=?", id); }

    /** A user's own name: display name, else first + last name, else "N/A" (the app then shows the username). */
    static String ownName(Map<String, Object> u) {
        // For example, an empty display name with first name F and an empty last name gives F;
        // with all three empty the result is "N/A".
        String n = s(u, "displayname");
        if (n.isEmpty()) n = (s(u, "firstname") + " " + s(u, "lastname")).trim();
        return n.isEmpty() ? "N/A" : n;
    }

    /** How viewer sees other: the name viewer gave them as a friend, else their own name. */
    static String nameFor(long viewer, Map<String, Object> other) throws Exception {
        // The viewer's own friendship row holds the name the viewer chose. An empty or "N/A" name
        // there, or no row at all, falls back to the other user's own name.
        Map<String, Object> f = row("SELECT friend_displayname FROM friendships WHERE userid=? AND friend_id=?", viewer, id(other, "userid"));
        String n = f == null ? "" : s(f, "friend_displayname");
        return n.isEmpty() || n.equals("N/A") ? ownName(other) : n;
    }

    /** A name for messages, HTML-escaped. */
    static String label(Map<String, Object> u) {
        // Falls back to the username where ownName has nothing. It escapes through html() because
        // callers place the result between <b> tags in notification messages.
        String n = ownName(u);
        return html(n.equals("N/A") ? s(u, "username") : n);
    }

    /**
     * Subscribed means an expiry that is still strictly in the future; a null expiry counts as not
     * subscribed.
     */
    static boolean subscribed(Map<String, Object> u) {
        LocalDateTime e = (LocalDateTime) u.get("subscription_expiry");
        return e != null && now().isBefore(e);
    }

    /**
     * Three cases: a live subscription gives the plain word "subscription", a past expiry is named
     * in the message, and no expiry at all asks the user to subscribe.
     */
    static String subMessage(Map<String, Object> u) {
        if (subscribed(u)) return "subscription";
        if (u.get("subscription_expiry") != null)
            return "Your Kettle.Lend subscription expired on " + s(u, "subscription_expiry") + ". Renew it to go on lending and borrowing.";
        return "Kettle.Lend needs a subscription. Subscribe to start lending and borrowing with your friends and loops.";
    }

    /**
     * These keys are the ones TestSession.storeSession reads after login. The password is echoed
     * back as given, which is empty for social and phone sign-ins.
     */
    static Map<String, Object> loginData(Map<String, Object> u, String token, String password) {
        return obj("userid", s(u, "userid"), "username", s(u, "username"), "password", password, "firstname", s(u, "firstname"),
                "lastname", s(u, "lastname"), "phone", s(u, "phone"), "email", s(u, "email"), "accesstoken", token,
                "profile_image", s(u, "profile_image"), "subscription_status", subscribed(u) ? "true" : "false",
                "subscription_message", subMessage(u), "expiry_datetime", s(u, "subscription_expiry"));
    }

    /** Issues a new token for u and answers with the login data. */
    static Map<String, Object> signIn(Map<String, Object> u, Req q, String password, String msg) throws Exception {
        // Records this request's device and app version on the user's row, then adds a new token
        // row. Earlier tokens of the user are not removed here, so several devices can stay signed
        // in at once.
        long uid = id(u, "userid");
        exec("UPDATE users SET device_id=?, device_type=?, osname=?, versioncode=? WHERE userid=?",
                q.p("device_id"), q.p("device_type"), q.p("osname"), q.p("versioncode"), uid);
        String token = hex(24);
        exec("INSERT INTO tokens(token, userid, device_id, created_at) VALUES(?,?,?,?)", token, uid, q.p("device_id"), now());
        // The user row is read again after the update so the reply carries the fresh values.
        return ok(msg, "data", loginData(user(uid), token, password));
    }

    /**
     * Sets no password and no subscription, and the username may be empty, as phone login passes
     * it. signup calls setPassword afterwards, while social and phone accounts stay without a
     * password hash.
     */
    static long createUser(String username, Req q, String displayname, String phone, String image, String loginType, String socialId) throws Exception {
        return insert("INSERT INTO users(username, firstname, lastname, displayname, email, phone, profile_image, login_type, social_id, created_at)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?)", username, q.p("firstname"), q.p("lastname"), displayname, q.p("email"), phone, image,
                loginType, socialId, now());
    }

    static void setPassword(long uid, String pw) throws Exception {
        // A new salt on every change means the same password gives a different hash each time it
        // is set.
        String salt = hex(16);
        exec("UPDATE users SET salt=?, password_hash=? WHERE userid=?", salt, sha256(salt, pw), uid);
    }

    static boolean passwordOk(Map<String, Object> u, String pw) {
        // An account without a hash never matches, so social and phone accounts cannot sign in
        // through login, not even with an empty password.
        return !s(u, "password_hash").isEmpty() && sha256(s(u, "salt"), pw).equals(s(u, "password_hash"));
    }

    static String uniqueUsername(String base) throws Exception {
        // For example, the base "Tea Pot!" becomes "teapot". If that name is taken in any letter
        // case, the loop tries teapot2, teapot3 and so on until one is free. A base with no
        // allowed characters starts from "user".
        base = base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._]", "");
        if (base.isEmpty()) base = "user";
        String n = base;
        for (int i = 2; count("SELECT COUNT(*) FROM users WHERE LOWER(username)=?", n) > 0; i++) n = base + i;
        return n;
    }

    static String digits(String phone) { return phone.replaceAll("\\D", ""); }

    /** Same number: equal digits (leading zeros aside), or one is the other with a country code of up to 3 digits in front. */
    static boolean samePhone(String a, String b) {
        // For example, "44 1234 5678" and "01234 5678" become "4412345678" and "12345678" once
        // leading zeros go. The second has eight digits, two fewer than the first, and ends it, so
        // the two numbers match.
        a = digits(a).replaceFirst("^0+", "");
        b = digits(b).replaceFirst("^0+", "");
        // A number that is empty after stripping matches nothing, so users without a phone are
        // never found by phone.
        if (a.isEmpty() || b.isEmpty()) return false;
        String longer = a.length() >= b.length() ? a : b, shorter = longer == a ? b : a;
        // The six-digit floor keeps short numbers from matching the tail of some longer one.
        return longer.equals(shorter) || (shorter.length() >= 6 && longer.length() - shorter.length() <= 3 && longer.endsWith(shorter));
    }

    static Map<String, Object> userByPhone(String phone) throws Exception {
        // The loose match can't be written as SQL equality, so every user with a phone is scanned
        // in userid order, and the oldest matching account wins.
        for (Map<String, Object> u : rows("SELECT * FROM users WHERE phone<>'' ORDER BY userid"))
            if (samePhone(s(u, "phone"), phone)) return u;
        return null;
    }

    static String clientTime(Req q, String part) {
        // The app's own timestamp string is stored as sent; only when it is missing does the
        // server's current time, formatted with DT, take its place.
        return q.p(part).isEmpty() ? now().format(DT) : q.p(part);
    }

    // ================================================================ account endpoints

    static Map<String, Object> login(Req q) throws Exception {
        String name = q.p("username"), pw = q.raw("password");
        // The name may be a username or an e-mail address and is compared without case. Accounts
        // without a password hash are left out, and a username match is preferred over an e-mail
        // match when both exist.
        Map<String, Object> u = name.isEmpty() ? null : row("SELECT * FROM users WHERE password_hash IS NOT NULL AND (LOWER(username)=LOWER(?)"
                + " OR LOWER(email)=LOWER(?)) ORDER BY CASE WHEN LOWER(username)=LOWER(?) THEN 0 ELSE 1 END, userid LIMIT 1", name, name, name);
        // An unknown name and a wrong password give the same message.
        if (u == null || !passwordOk(u, pw)) throw fail(null, "Wrong username or password");
        return signIn(u, q, pw, "Welcome back");
    }

    static Map<String, Object> signup(Req q) throws Exception {
        // The phone number is kept as digits only, and every check runs before anything is
        // written.
        String username = q.p("username"), pw = q.raw("password"), email = q.p("email"), phone = digits(q.p("phone"));
        if (username.isEmpty() || pw.isEmpty()) throw fail("400", "Enter a username and a password");
        if (count("SELECT COUNT(*) FROM users WHERE LOWER(username)=LOWER(?)", username) > 0) throw fail("400", "This username is taken");
        if (!email.isEmpty() && count("SELECT COUNT(*) FROM users WHERE LOWER(email)=LOWER(?)", email) > 0)
            throw fail("400", "This e-mail address is already registered");
        // Phone duplicates use samePhone's loose match, so the same number with a different
        // country prefix still counts as taken.
        if (!phone.isEmpty() && userByPhone(phone) != null) throw fail("400", "This phone number is already registered");
        String type = q.p("login_type").isEmpty() ? "custom" : q.p("login_type");
        // The display name starts as the first and last name joined; login_type defaults to
        // "custom".
        long uid = createUser(username, q, (q.p("firstname") + " " + q.p("lastname")).trim(), phone, "", type, null);
        setPassword(uid, pw);
        return signIn(user(uid), q, pw, "Your account has been created");
    }

    /** checksocialmedialogin (register false: 201 when unknown), socialmediaregistration and socialmedialogin (find or create). */
    static Map<String, Object> social(Req q, boolean register) throws Exception {
        String type = q.p("login_type"), sid = q.p("google_facebook_id");
        // An account is found by login type and provider id together, so the same id under another
        // login type is a different account.
        Map<String, Object> u = sid.isEmpty() ? null : row("SELECT * FROM users WHERE login_type=? AND social_id=?", type, sid);
        if (u == null && !register) throw fail("201", "No account is linked to this sign-in yet");
        if (u == null) {
            if (sid.isEmpty()) throw fail(null, "The sign-in gave no account id");
            String phone = digits(q.p("phone"));
            if (!phone.isEmpty() && userByPhone(phone) != null) throw fail(null, "This phone number is already registered");
            String dn = q.p("displayname").isEmpty() ? (q.p("firstname") + " " + q.p("lastname")).trim() : q.p("displayname");
            String base = dn.isEmpty() ? q.p("email").replaceAll("@.*", "") : dn;
            u = user(createUser(uniqueUsername(base), q, dn, phone, q.p("profile_image"), type, sid));
            // Social accounts sign in with an empty password, which loginData echoes back.
            return signIn(u, q, "", "Welcome to Kettle.Lend");
        }
        return signIn(u, q, "", "Welcome back");
    }

    static Map<String, Object> checkphoneexists(Req q) throws Exception {
        String phone = digits(q.p("phone"));
        // The two outcomes the app tells apart, taken and free, come as a 400 reply versus a
        // success reply rather than as a flag.
        if (phone.isEmpty()) throw fail("400", "Enter your phone number");
        if (userByPhone(phone) != null) throw fail("400", "This phone number is already registered");
        return ok("This phone number can be used");
    }

    /** Phone login: the user with this number, or a new one with an empty username (GetUserDetails fills it in). */
    static Map<String, Object> fbaccountkitlogin(Req q) throws Exception {
        String phone = digits(q.p("phone"));
        if (phone.isEmpty()) throw fail("400", "Enter your phone number");
        // Finds the account with this number, or creates one with an empty username and login type
        // accountkit; either way a token is issued.
        Map<String, Object> u = userByPhone(phone);
        if (u == null) u = user(createUser("", q, "", phone, "", "accountkit", null));
        return signIn(u, q, "", "Welcome to Kettle.Lend");
    }

    /** Sets a new random password and leaves the mail that tells it in the outbox table. */
    static Map<String, Object> forgotpassword(Req q) throws Exception {
        // The email part wins when both parts are sent. Either value may match a username or an
        // e-mail address, and accounts without a password are skipped.
        String key = q.p("email").isEmpty() ? q.p("username") : q.p("email");
        Map<String, Object> u = key.isEmpty() ? null : row("SELECT * FROM users WHERE password_hash IS NOT NULL"
                + " AND (LOWER(username)=LOWER(?) OR LOWER(email)=LOWER(?)) ORDER BY userid LIMIT 1", key, key);
        if (u == null) throw fail("400", "No account has this username or e-mail address");
        String email = s(u, "email");
        if (email.isEmpty()) throw fail("400", "This account has no e-mail address to send a new password to");
        // The new password takes effect with the commit. The mail is only stored in outbox here;
        // nothing in this method sends it.
        String pw = hex(4);
        setPassword(id(u, "userid"), pw);
        insert("INSERT INTO outbox(to_address, subject, body, created_at) VALUES(?,?,?,?)", email, "Your new Kettle.Lend password",
                "Hello " + s(u, "username") + ", your new password is " + pw + ". You can change it in the app under Change Password.", now());
        return ok("A new password has been sent to " + email);
    }

    static Map<String, Object> logout(Req q) throws Exception {
        // Only the token of this request is deleted, so tokens held by other devices stay valid,
        // while device_id is cleared for the whole user.
        exec("DELETE FROM tokens WHERE token=?", q.p("accesstoken"));
        exec("UPDATE users SET device_id='' WHERE userid=?", q.uid);
        return ok("You have been logged out");
    }

    static Map<String, Object> changepassword(Req q) throws Exception {
        Map<String, Object> u = user(q.uid);
        // The checks run in order: the account must have a password, the current one must match,
        // and the new one must not be empty.
        if (s(u, "password_hash").isEmpty()) throw fail("400", "This account signs in without a password");
        if (!passwordOk(u, q.raw("currentpassword"))) throw fail("400", "The current password is wrong");
        if (q.raw("newpassword").isEmpty()) throw fail("400", "Enter a new password");
        setPassword(q.uid, q.raw("newpassword"));
        return ok("Your password has been changed");
    }

    /**
     * The user's own row is excluded, so keeping one's own address passes.
     */
    static void checkEmailFree(String email, long uid) throws Exception {
        if (count("SELECT COUNT(*) FROM users WHERE LOWER(email)=LOWER(?) AND userid<>?", email, uid) > 0)
            throw fail("400", "This e-mail address is already registered");
    }

    /** Fills in a new account's names and e-mail; an empty username is made from the e-mail. */
    static Map<String, Object> updateuserinfo(Req q) throws Exception {
        String first = q.p("firstname"), last = q.p("lastname"), email = q.p("email");
        if (first.isEmpty() || email.isEmpty()) throw fail("400", "Enter your name and e-mail address");
        checkEmailFree(email, q.uid);
        String username = s(user(q.uid), "username"), wanted = q.p("username");
        // A different username, ignoring case, is taken only when no other account has it; the
        // same name in another case leaves the stored one as it is.
        if (!wanted.isEmpty() && !wanted.equalsIgnoreCase(username)) {
            if (count("SELECT COUNT(*) FROM users WHERE LOWER(username)=LOWER(?) AND userid<>?", wanted, q.uid) > 0)
                throw fail("400", "This username is taken");
            username = wanted;
        }
        // A username that is still empty, as phone login leaves it, is made from the e-mail's
        // local part.
        if (username.isEmpty()) username = uniqueUsername(email.replaceAll("@.*", ""));
        exec("UPDATE users SET username=?, firstname=?, lastname=?, displayname=?, email=? WHERE userid=?",
                username, first, last, (first + " " + last).trim(), email, q.uid);
        // The reply carries fresh login data with the token of this request and an empty password.
        return ok("Your details have been saved", "data", loginData(user(q.uid), q.p("accesstoken"), ""));
    }

    static Map<String, Object> updateprofile(Req q) throws Exception {
        String first = q.p("firstname"), last = q.p("lastname"), email = q.p("email");
        // An empty email is accepted and written as empty, which clears a stored address. A phone
        // part with no digits keeps the stored number.
        if (first.isEmpty()) throw fail("400", "Enter your first name");
        if (!email.isEmpty()) checkEmailFree(email, q.uid);
        String phone = s(user(q.uid), "phone");
        if (!digits(q.p("phone")).isEmpty()) {
            Map<String, Object> other = userByPhone(q.p("phone"));
            // A match on the user's own account is allowed, so sending one's own number in another
            // format passes.
            if (other != null && id(other, "userid") != q.uid) throw fail("400", "This phone number is already registered");
            phone = digits(q.p("phone"));
        }
        exec("UPDATE users SET firstname=?, lastname=?, displayname=?, email=?, phone=? WHERE userid=?",
                first, last, (first + " " + last).trim(), email, phone, q.uid);
        Map<String, Object> u = user(q.uid);
        return ok("Your profile has been updated", "data", obj("userid", s(u, "userid"), "username", s(u, "username"),
                "firstname", first, "lastname", last, "email", email, "phone", phone, "profile_image", s(u, "profile_image")));
    }

    static Map<String, Object> updateprofileimage(Req q) throws Exception {
        // Only the first uploaded file is used.
        if (q.files.isEmpty()) throw fail("400", "Choose a picture first");
        // saveImage gives a pair whose second element is the URL stored on the user; the old
        // picture is deleted only after the new one has been saved.
        String[] img = saveImage(q.files.get(0));
        deleteImage(s(user(q.uid), "profile_image"));
        exec("UPDATE users SET profile_image=? WHERE userid=?", img[1], q.uid);
        return ok("Your profile picture has been updated", "profile_image", img[1]);
    }

    static Map<String, Object> removeprofilepicture(Req q) throws Exception {
        deleteImage(s(user(q.uid), "profile_image"));
        exec("UPDATE users SET profile_image='' WHERE userid=?", q.uid);
        return ok("Your profile picture has been removed", "profile_image", "");
    }

    /**
     * The real server confirms a purchase with the store before it sets a subscription. Nothing here can confirm one,
     * so this replacement refuses every purchase and records nothing; only test code (TestServer.subscribe) grants a
     * subscription. It never answers 402.
     */
    static Map<String, Object> updatesubscriptionstatus(Req q) throws Exception {
        // As a NO402 endpoint it still needs a valid token, so a stale session gets 204 before it
        // reaches this refusal.
        throw fail("400", "The purchase could not be confirmed");
    }

    static Map<String, Object> feedback(Req q) throws Exception {
        // The text is the first non-empty one of the feedback, message and description parts.
        String msg = !q.p("feedback").isEmpty() ? q.p("feedback") : !q.p("message").isEmpty() ? q.p("message") : q.p("description");
        if (msg.isEmpty()) throw fail("400", "Write your feedback first");
        insert("INSERT INTO feedback(userid, subject, message, created_at) VALUES(?,?,?,?)", q.uid, q.p("subject"), msg, now());
        return ok("Thank you for your feedback");
    }

    // ================================================================ items

    static final String[] ITEM_KEYS = {"itemid", "userid", "name", "quantity", "brand", "description", "borrow", "buy", "rent", "sell", "lend",
        "rentout", "giveaway", "notavailable", "sale_price", "rental_price", "from_duration", "to_duration", "max_time", "image_url", "created_datetime"};

    static List<Object> feedArgs(long v) { return List.of(v, v, v, v); }

    static String order(String sortby) {
        // asc and desc sort by name without case, with ties newest first; any other value, or
        // none, lists newest first.
        return sortby.equals("asc") ? "LOWER(i.name) ASC, i.itemid DESC" : sortby.equals("desc") ? "LOWER(i.name) DESC, i.itemid DESC" : "i.itemid DESC";
    }

    /**
     * A missing, unreadable or negative start gives 0.
     */
    static int start(Req q) { return (int) Math.max(0, toLong(q.p("start"), 0)); }

    /**
     * The end part is used as the page size, not as an end index. A missing value gives 20, and
     * values are held within 0 to 100, so end=500 returns at most 100 rows.
     */
    static int size(Req q) { return (int) Math.min(100, Math.max(0, toLong(q.p("end"), 20))); }

    static String like(String s) {
        // Backslash is escaped first so the escapes added for % and _ aren't doubled. For example,
        // "50%_off" becomes "%50\%\_off%", meant to match that literal text anywhere in a
        // lowercased column.
        return "%" + s.toLowerCase(Locale.ROOT).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    /** The item objects that the app's item lists read, as viewer v sees them. */
    static List<Object> items(List<Map<String, Object>> rows, long v) throws Exception {
        // Owner rows are cached per call, so a page of one owner's items reads that user once;
        // loops, pending requests and images are still queried item by item.
        Map<Long, Map<String, Object>> owners = new HashMap<>();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            long itemid = id(r, "itemid"), ownerId = id(r, "userid");
            Map<String, Object> o = owners.get(ownerId);
            if (o == null) owners.put(ownerId, o = user(ownerId));
            Map<String, Object> m = obj();
            for (String k : ITEM_KEYS) m.put(k, s(r, k));
            m.put("friend_username", s(o, "username"));
            m.put("friend_displayname", nameFor(v, o));
            m.put("friend_profile_image", s(o, "profile_image"));
            m.put("friend_phone", s(o, "phone"));
            String share = s(r, "share_item_with");
            m.put("share_item_with", share);
            List<String> loopIds = new ArrayList<>(), names = new ArrayList<>();
            // The mine column counts the viewer's membership in each linked loop.
            for (Map<String, Object> l : rows("SELECT l.loopid, l.loopname, (SELECT COUNT(*) FROM loop_members lm WHERE lm.loopid=l.loopid"
                    + " AND lm.userid=?) AS mine FROM item_loops il JOIN loops l ON l.loopid=il.loopid WHERE il.itemid=? ORDER BY l.loopid", v, itemid)) {
                loopIds.add(s(l, "loopid"));
                // Loop names are listed only on other people's items and only for loops the viewer
                // is in. Loop ids go out only when the item is shared with loops.
                if (ownerId != v && id(l, "mine") > 0) names.add(s(l, "loopname"));
            }
            m.put("loops", share.equals("2") ? String.join(",", loopIds) : "");
            m.put("sold", s(r, "sold"));
            m.put("gave", s(r, "gave"));
            m.put("loopname", names);
            // "1" when the viewer has a pending (status 1) request on this item.
            m.put("pending_request", count("SELECT COUNT(*) FROM item_requests WHERE itemid=? AND senderid=? AND status=1", itemid, v) > 0 ? "1" : "0");
            List<Object> images = new ArrayList<>();
            // The item's main picture comes first and the rest follow in upload order.
            for (Map<String, Object> im : rows("SELECT id, userid, itemid, image_url FROM item_images WHERE itemid=?"
                    + " ORDER BY CASE WHEN image_url=? THEN 0 ELSE 1 END, id", itemid, s(r, "image_url")))
                images.add(obj("id", s(im, "id"), "userid", s(im, "userid"), "itemid", s(im, "itemid"), "image_url", s(im, "image_url")));
            m.put("images", images);
            out.add(m);
        }
        return out;
    }

    /** count (all matches) and data (one page; size -1 = all) of items matching where. */
    static Map<String, Object> page(long v, String where, List<Object> args, String order, int start, int size) throws Exception {
        // The count uses the same condition without paging, so count is the total of all matches
        // while data is one page.
        long n = count("SELECT COUNT(*) FROM items i WHERE " + where, args.toArray());
        List<Object> a = new ArrayList<>(args);
        String sql = "SELECT i.* FROM items i WHERE " + where + " ORDER BY " + order;
        // The LIMIT and OFFSET values are appended after the condition's own parameters, matching
        // their place at the end of the SQL. For example, start 40 and size 20 give matches 41 to
        // 60.
        if (size >= 0) {
            sql += " LIMIT ? OFFSET ?";
            a.add(size);
            a.add(start);
        }
        return ok("", "count", n, "data", items(rows(sql, a.toArray()), v));
    }

    static Map<String, Object> counts(long v) throws Exception {
        // item_unread_count adds unseen requests to the viewer and unseen answers to the viewer's
        // requests; getrequestitems clears both kinds of flag.
        return obj("item_unread_count", count("SELECT COUNT(*) FROM item_requests WHERE (receiverid=? AND receiver_unread)"
                + " OR (senderid=? AND sender_unread)", v, v),
                "friends_added_unread_count", count("SELECT COUNT(*) FROM friend_notifications WHERE receiverid=? AND NOT is_read", v));
    }

    static Map<String, Object> itemsAndUserItems(Req q, boolean withCounts) throws Exception {
        String order = order(q.p("sortby"));
        // The feed is paged by start and end, while the user's own list always comes whole.
        Map<String, Object> feed = page(q.uid, FEED, feedArgs(q.uid), order, start(q), size(q));
        Map<String, Object> own = page(q.uid, OWN, List.of(q.uid), order, 0, -1);
        Map<String, Object> r = ok("", "itemcount", feed.get("count"), "itemdata", feed.get("data"),
                "useritemcount", own.get("count"), "useritemdata", own.get("data"));
        if (withCounts) r.putAll(counts(q.uid));
        return r;
    }

    static Map<String, Object> searchquery(Req q) throws Exception {
        List<Object> data = new ArrayList<>();
        // Suggestions are up to 20 distinct names of visible items, the viewer's own included,
        // matched anywhere in the name. The three viewer parameters fill VISIBLE and the fourth is
        // the pattern.
        for (Map<String, Object> r : rows("SELECT DISTINCT i.name FROM items i WHERE i.deleted='0' AND " + VISIBLE
                + " AND LOWER(i.name) LIKE ? ORDER BY i.name LIMIT 20", q.uid, q.uid, q.uid, like(q.p("query"))))
            data.add(obj("name", s(r, "name")));
        return ok("", "count", data.size(), "data", data);
    }

    /** getitemswithquery (paged, own items too) and getitemswithqueryanduserid (one owner, no paging). */
    static Map<String, Object> search(Req q, boolean byOwner) throws Exception {
        String l = like(q.p("query"));
        // The parameter order follows the SQL: three for VISIBLE, then the pattern for name, brand
        // and description, then the owner when byOwner adds its condition.
        List<Object> args = new ArrayList<>(List.of(q.uid, q.uid, q.uid, l, l, l));
        String where = "i.deleted='0' AND " + VISIBLE + " AND (LOWER(i.name) LIKE ? OR LOWER(i.brand) LIKE ? OR LOWER(i.description) LIKE ?)";
        if (byOwner) {
            where += " AND i.userid=?";
            // An unreadable itemuserid gives -1.
            args.add(toLong(q.p("itemuserid"), -1));
        }
        // Unlike getitems, search includes the viewer's own items, since VISIBLE admits them and
        // no i.userid<>? condition is added.
        return page(q.uid, where, args, "i.itemid DESC", byOwner ? 0 : start(q), byOwner ? -1 : size(q));
    }

    static Map<String, Object> getitemsbyloops(Req q) throws Exception {
        long loopid = toLong(q.p("loopid"), -1);
        // Membership is checked first. The loop's items are then those shared with loops and
        // linked to this one, which a member may see through VISIBLE's loop branch.
        if (!member(loopid, q.uid)) throw fail("400", "You are not a member of this loop");
        return page(q.uid, "i.deleted='0' AND i.share_item_with='2' AND EXISTS(SELECT 1 FROM item_loops il WHERE il.itemid=i.itemid AND il.loopid=?)",
                List.of(loopid), "i.itemid DESC", start(q), size(q));
    }

    static String share(Req q) {
        // Only 2 (chosen loops) and 3 pass through; anything else, including nothing, means 1. By
        // VISIBLE, items with level 3 are seen only by their owner.
        String s = q.p("share_item_with");
        return s.equals("2") || s.equals("3") ? s : "1";
    }

    /** The loops of the loops part that the user belongs to; share 2 needs at least one. */
    static List<Long> shareLoops(Req q, String share) throws Exception {
        List<Long> out = new ArrayList<>();
        // Only loop sharing uses the list. For the other levels it is empty, which setLoops turns
        // into no links.
        if (!share.equals("2")) return out;
        // Ids of loops the user is not in, unreadable ids and repeats are dropped silently. For
        // example, "5,x,5,9" from a member of loop 5 alone gives [5].
        for (String s : q.p("loops").split(",")) {
            long id = toLong(s, -1);
            if (member(id, q.uid) && !out.contains(id)) out.add(id);
        }
        if (out.isEmpty()) throw fail("400", "Choose at least one of your loops to share the item with");
        return out;
    }

    static void setLoops(long itemid, List<Long> loops) throws Exception {
        // The whole link set is replaced, so changing the share level also drops old loop links.
        exec("DELETE FROM item_loops WHERE itemid=?", itemid);
        for (long l : loops) exec("INSERT INTO item_loops(itemid, loopid) VALUES(?,?)", itemid, l);
    }

    /**
     * Only the exact value "1" sets a flag; anything else stores "0".
     */
    static String flag(Req q, String k) { return q.p(k).equals("1") ? "1" : "0"; }

    static void checkImages(List<Upload> files, int have) {
        // The limit counts the pictures already on the item plus the new ones. Every file is
        // checked by its bytes before any is saved.
        if (have + files.size() > 5) throw fail("400", "An item can have at most 5 pictures");
        for (Upload f : files) if (imageType(f.data) == null) throw fail("400", "Only JPEG, PNG or GIF pictures can be uploaded");
    }

    static void addImages(long itemid, long uid, List<Upload> files) throws Exception {
        // Each file is saved and gets its own row, in the order of q.files.
        for (Upload f : files) {
            String[] img = saveImage(f);
            insert("INSERT INTO item_images(itemid, userid, file, image_url, created_at) VALUES(?,?,?,?,?)", itemid, uid, img[0], img[1], now());
        }
    }

    static void removeImages(long itemid, String where, Object arg) throws Exception {
        // where is a condition with one placeholder, filled by arg; both the stored file and the
        // row are removed.
        for (Map<String, Object> im : rows("SELECT * FROM item_images WHERE itemid=? AND " + where, itemid, arg)) {
            deleteImage(s(im, "image_url"));
            exec("DELETE FROM item_images WHERE id=?", im.get("id"));
        }
    }

    /** additemsmultipleimages (files uploaded_file[]) and additems (one file uploaded_file). */
    static Map<String, Object> additems(Req q) throws Exception {
        String name = q.p("name");
        // Every check runs before the insert, and a failure after the insert still rolls it back
        // through call().
        if (name.isEmpty()) throw fail("400", "Enter the item's name");
        long qty = toLong(q.p("quantity"), -1);
        if (qty < 1) throw fail("400", "Enter a quantity of at least 1");
        String share = share(q);
        List<Long> loops = shareLoops(q, share);
        checkImages(q.files, 0);
        long itemid = insert("INSERT INTO items(userid, name, quantity, brand, description, borrow, buy, rent, sell, lend, rentout, giveaway,"
                + " notavailable, sale_price, rental_price, from_duration, to_duration, max_time, created_datetime, share_item_with, created_at)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", q.uid, name, qty, q.p("brand"), q.p("description"),
                flag(q, "borrow"), flag(q, "buy"), flag(q, "rent"), flag(q, "sell"), flag(q, "lend"), flag(q, "rentout"), flag(q, "giveaway"),
                flag(q, "notavailable"), q.p("sale_price"), q.p("rental_price"), q.p("from_duration"), q.p("to_duration"), q.p("max_time"),
                clientTime(q, "created_datetime"), share, now());
        setLoops(itemid, loops);
        addImages(itemid, q.uid, q.files);
        // The main picture is the first one added (lowest image id), or empty when no file was
        // sent.
        exec("UPDATE items SET image_url=COALESCE((SELECT image_url FROM item_images WHERE itemid=? ORDER BY id LIMIT 1), '') WHERE itemid=?", itemid, itemid);
        return ok("Your item " + name + " has been added", "itemid", itemid);
    }

    static Map<String, Object> ownItem(Req q, String verb) throws Exception {
        // A deleted item counts as gone.
        Map<String, Object> it = row("SELECT * FROM items WHERE itemid=? AND deleted='0'", toLong(q.p("itemid"), -1));
        if (it == null) throw fail("400", "This item no longer exists");
        if (id(it, "userid") != q.uid) throw fail("400", "Only the item's owner can " + verb + " it");
        return it;
    }

    /**
     * updateitems: no quantity part (kept); one optional file uploaded_file replaces the main picture, image_url "" removes it.
     * updateitemsmultipleimages: an optional quantity, removed_imageids (CSV of image ids to drop), new files uploaded_file[].
     */
    static Map<String, Object> updateitems(Req q, boolean multi) throws Exception {
        // Ownership is checked first. Name and share level are required or defaulted as in
        // additems, and the quantity changes only through the multi-image form.
        Map<String, Object> it = ownItem(q, "change");
        long itemid = id(it, "itemid");
        String name = q.p("name");
        if (name.isEmpty()) throw fail("400", "Enter the item's name");
        String share = share(q);
        List<Long> loops = shareLoops(q, share);
        exec("UPDATE items SET name=?, brand=?, description=?, borrow=?, buy=?, rent=?, sell=?, lend=?, rentout=?, giveaway=?, notavailable=?,"
                + " sale_price=?, rental_price=?, from_duration=?, to_duration=?, max_time=?, share_item_with=? WHERE itemid=?",
                name, q.p("brand"), q.p("description"), flag(q, "borrow"), flag(q, "buy"), flag(q, "rent"), flag(q, "sell"), flag(q, "lend"),
                flag(q, "rentout"), flag(q, "giveaway"), flag(q, "notavailable"), q.p("sale_price"), q.p("rental_price"),
                q.p("from_duration"), q.p("to_duration"), q.p("max_time"), share, itemid);
        setLoops(itemid, loops);
        // The main picture before this change, kept to decide afterwards whether it still exists.
        String main = s(it, "image_url");
        if (multi) {
            if (!q.p("quantity").isEmpty()) {
                long qty = toLong(q.p("quantity"), -1);
                if (qty < 1) throw fail("400", "Enter a quantity of at least 1");
                exec("UPDATE items SET quantity=? WHERE itemid=?", qty, itemid);
            }
            // Removals run before the count so that freed slots can take new pictures; an empty
            // removed_imageids yields one lookup for -1.
            for (String s : q.p("removed_imageids").split(",")) removeImages(itemid, "id=?", toLong(s, -1));
            checkImages(q.files, (int) count("SELECT COUNT(*) FROM item_images WHERE itemid=?", itemid));
            addImages(itemid, q.uid, q.files);
        } else if (!q.files.isEmpty() || (q.p("image_url").isEmpty() && !main.isEmpty())) {
            removeImages(itemid, "image_url=?", main);
            List<Upload> one = q.files.isEmpty() ? List.of() : q.files.subList(0, 1);
            checkImages(one, (int) count("SELECT COUNT(*) FROM item_images WHERE itemid=?", itemid));
            addImages(itemid, q.uid, one);
            if (!one.isEmpty()) main = null; // the new picture becomes the main one
        }
        // keepMain holds when the old main picture still exists. Otherwise the newest remaining
        // picture becomes main, or empty when none remain, so a fresh upload takes over.
        boolean keepMain = main != null && !main.isEmpty() && count("SELECT COUNT(*) FROM item_images WHERE itemid=? AND image_url=?", itemid, main) > 0;
        if (!keepMain)
            exec("UPDATE items SET image_url=COALESCE((SELECT image_url FROM item_images WHERE itemid=? ORDER BY id DESC LIMIT 1), '') WHERE itemid=?",
                    itemid, itemid);
        // Only the exact string "true" cancels the item's pending requests.
        if (q.p("item_type_change").equals("true")) cancelPending(itemid);
        return ok("Your item " + name + " has been updated");
    }

    /** Pending requests on an item that can no longer be met become cancelled (status 3), unread for their senders. */
    static int cancelPending(long itemid) throws Exception {
        // Returns how many requests changed. response_datetime gets the formatted string the app
        // reads, and responded_at the timestamp that queries here sort by.
        return exec("UPDATE item_requests SET status=3, response_datetime=?, responded_at=?, sender_unread=TRUE, receiver_unread=FALSE"
                + " WHERE itemid=? AND status=1", now().format(DT), now(), itemid);
    }

    static Map<String, Object> deleteitems(Req q) throws Exception {
        Map<String, Object> it = ownItem(q, "delete");
        // The row stays, marked deleted '1', which FEED, OWN and ownItem filter out, and its
        // pending requests end as cancelled.
        exec("UPDATE items SET deleted='1' WHERE itemid=?", it.get("itemid"));
        cancelPending(id(it, "itemid"));
        return ok("Your item " + s(it, "name") + " has been deleted");
    }

    // ================================================================ item requests

    static final Map<String, String> VERB = Map.of("4", "buy", "5", "borrow", "6", "rent", "7", "have");

    static Map<String, Object> itemrequest(Req q) throws Exception {
        // The item must be live and visible to the requester by VISIBLE.
        long v = q.uid, itemid = toLong(q.p("itemid"), -1);
        Map<String, Object> it = row("SELECT i.* FROM items i WHERE i.itemid=? AND i.deleted='0' AND " + VISIBLE, itemid, v, v, v);
        if (it == null) throw fail("400", "This item is no longer shared with you");
        long owner = id(it, "userid"), have = id(it, "quantity");
        if (owner == v) throw fail("400", "This is your own item");
        // An optional receiverid must still be the item's owner.
        if (!q.p("receiverid").isEmpty() && toLong(q.p("receiverid"), -1) != owner) throw fail("400", "This item belongs to someone else now");
        // Sold or given items are refused first, then items marked not available or with no stock.
        if (s(it, "sold").equals("1") || s(it, "gave").equals("1")) throw fail("400", "This item has already gone to someone else");
        if (s(it, "notavailable").equals("1") || have < 1) throw fail("400", "This item is not available at the moment");
        String type = q.p("request_type");
        if (!VERB.containsKey(type)) throw fail("400", "Choose how you want to get the item");
        long qty = toLong(q.p("quantity"), -1);
        // For example, with 3 in stock a quantity of 0 or 4 fails. The stock itself is reduced
        // only when the owner accepts.
        if (qty < 1 || qty > have) throw fail("400", "Ask for between 1 and " + have);
        // A sender may have only one pending request per item.
        if (count("SELECT COUNT(*) FROM item_requests WHERE itemid=? AND senderid=? AND status=1", itemid, v) > 0)
            throw fail("400", "You have already asked for this item");
        // The request starts pending and unread for the owner; request_type is stored as a number.
        insert("INSERT INTO item_requests(itemid, itemname, senderid, receiverid, request_type, status, quantity, from_duration, to_duration,"
                + " request_datetime, requested_at, receiver_unread, sender_unread) VALUES(?,?,?,?,?,1,?,?,?,?,?,TRUE,FALSE)",
                itemid, s(it, "name"), v, owner, Integer.parseInt(type), qty, q.p("from_duration"), q.p("to_duration"),
                clientTime(q, "request_datetime"), now());
        return ok("Your request has been sent to " + ownLabel(user(owner)));
    }

    static String ownLabel(Map<String, Object> u) { String n = ownName(u); return n.equals("N/A") ? s(u, "username") : n; }

    /** Requests to me (notification_type 0 while pending, else 2) and the answers to mine (1), newest first; then marked read. */
    static Map<String, Object> getrequestitems(Req q) throws Exception {
        long v = q.uid;
        List<Object> data = new ArrayList<>();
        // Lists requests to the user in every state, and the user's own requests once answered, by
        // latest activity: the response time, or else the request time.
        for (Map<String, Object> r : rows("SELECT r.*, COALESCE(r.responded_at, r.requested_at) AS t FROM item_requests r"
                + " WHERE r.receiverid=? OR (r.senderid=? AND r.status<>1) ORDER BY t DESC, r.requestid DESC", v, v)) {
            boolean incoming = id(r, "receiverid") == v;
            String st = s(r, "status"), type = s(r, "request_type"), verb = VERB.getOrDefault(type, "get");
            // notification_type is 0 for a pending request to the user, 2 for one the user has
            // answered, and 1 for an answer to the user's own request.
            String nt = incoming ? (st.equals("1") ? "0" : "2") : "1";
            Map<String, Object> other = user(id(r, incoming ? "senderid" : "receiverid"));
            // The item is read without the deleted filter, so its current stock and picture show
            // even after deletion. A missing row gives "0" and "".
            Map<String, Object> item = row("SELECT quantity, image_url FROM items WHERE itemid=?", r.get("itemid"));
            // Any status other than 2 reads as declined, which includes cancellations (3).
            String what = " <b>" + html(s(r, "itemname")) + "</b>", answer = st.equals("2") ? "accepted" : "declined";
            String msg = nt.equals("0") ? "<b>" + label(other) + "</b> would like to " + verb + what + " (quantity " + s(r, "quantity") + ")"
                    : nt.equals("1") ? "<b>" + label(other) + "</b> " + answer + " your request to " + verb + what
                    : "You " + answer + " <b>" + label(other) + "</b>'s request to " + verb + what;
            data.add(obj("requestid", s(r, "requestid"), "itemid", s(r, "itemid"), "quantity", s(r, "quantity"), "senderid", s(r, "senderid"),
                    "receiverid", s(r, "receiverid"), "request_type", type, "status", st, "from_duration", s(r, "from_duration"),
                    "to_duration", s(r, "to_duration"), "request_datetime", s(r, "request_datetime"),
                    "formatted_request_datetime", inZone((LocalDateTime) r.get("requested_at"), q.p("time_zone")),
                    "response_datetime", s(r, "response_datetime"), "notification_type", nt, "friend_username", s(other, "username"),
                    "friend_displayname", nameFor(v, other), "itemname", s(r, "itemname"),
                    "available_itemquantity", item == null ? "0" : s(item, "quantity"), "image_url", item == null ? "" : s(item, "image_url"),
                    "message", msg));
        }
        // The flags are cleared after the list is built, so counts() for this user drops to zero
        // for these rows once the reply commits.
        exec("UPDATE item_requests SET receiver_unread=FALSE WHERE receiverid=?", v);
        exec("UPDATE item_requests SET sender_unread=FALSE WHERE senderid=? AND status<>1", v);
        return ok("", "count", data.size(), "data", data);
    }

    static Map<String, Object> itemresponse(Req q) throws Exception {
        long rid = toLong(q.p("requestid"), -1);
        Map<String, Object> r = row("SELECT * FROM item_requests WHERE requestid=?", rid);
        // Only the owner the request was sent to may answer, and only while it is pending.
        if (r == null || id(r, "receiverid") != q.uid) throw fail("400", "This request is not addressed to you");
        if (id(r, "status") != 1) throw fail("400", "This request has already been answered");
        String st = q.p("status");
        if (!st.equals("2") && !st.equals("3")) throw fail("400", "Accept or reject the request");
        long itemid = id(r, "itemid"), qty = id(r, "quantity");
        String msg = "The request has been declined";
        if (st.equals("2")) {
            Map<String, Object> it = row("SELECT * FROM items WHERE itemid=? AND deleted='0'", itemid);
            if (it == null) throw fail("400", "This item no longer exists");
            // An absent quantity accepts the full amount asked for. The accepted amount may be
            // smaller than asked, but not larger than asked or than the stock.
            long have = id(it, "quantity"), give = toLong(q.p("quantity"), qty);
            if (give < 1 || give > qty) throw fail("400", "Accept between 1 and " + qty);
            if (give > have) throw fail("400", "Only " + have + " left");
            qty = give;
            // For example, stock 3 and a request for 2 accepted in full leaves 1 and sets no flag,
            // while stock 2 with a buy request for 2 leaves 0 and marks the item sold.
            exec("UPDATE items SET quantity=? WHERE itemid=?", have - give, itemid);
            msg = "The request has been accepted";
            if (have == give) {
                String type = s(r, "request_type");
                // Types 4 (buy) and 7 (have) end the item as sold or given; the others, borrow and
                // rent, only mark it not available.
                String col = type.equals("4") ? "sold" : type.equals("7") ? "gave" : "notavailable";
                exec("UPDATE items SET " + col + "='1' WHERE itemid=?", itemid);
                msg += type.equals("4") ? "; the item is now sold" : type.equals("7") ? "; the item is now given away" : "; the item is now not available";
            }
        }
        // The stored quantity becomes the accepted amount.
        exec("UPDATE item_requests SET status=?, quantity=?, response_datetime=?, responded_at=?, sender_unread=TRUE, receiver_unread=FALSE"
                + " WHERE requestid=?", Integer.parseInt(st), qty, clientTime(q, "response_datetime"), now(), rid);
        List<String> pending = new ArrayList<>();
        // After an acceptance, the other pending requests on the item are listed but not
        // cancelled; the app may send them back to notifypendingrequest.
        if (st.equals("2"))
            for (Map<String, Object> p : rows("SELECT requestid FROM item_requests WHERE itemid=? AND status=1 ORDER BY requestid", itemid))
                pending.add(s(p, "requestid"));
        return ok(msg, "pending_request", pending.isEmpty() ? "false" : "true", "data", String.join(",", pending));
    }

    /** data = the CSV of request ids itemresponse gave back: those still pending to me are cancelled. */
    static Map<String, Object> notifypendingrequest(Req q) throws Exception {
        int n = 0;
        // Each id is cancelled only if it is still pending and addressed to this user; other ids
        // are ignored, and n counts only actual changes.
        for (String s : q.p("data").split(","))
            n += exec("UPDATE item_requests SET status=3, response_datetime=?, responded_at=?, sender_unread=TRUE, receiver_unread=FALSE"
                    + " WHERE requestid=? AND receiverid=? AND status=1", now().format(DT), now(), toLong(s, -1), q.uid);
        return ok(n == 0 ? "No other request was waiting" : n == 1 ? "The other request has been cancelled" : "The " + n + " other requests have been cancelled");
    }

    // ================================================================ friends

    static boolean friends(long a, long b) throws Exception {
        // Checks one direction only: the row from a to b with status 2.
        return count("SELECT COUNT(*) FROM friendships WHERE userid=? AND friend_id=? AND status=2", a, b) > 0;
    }

    /** An active friendship row a→b; displayname null keeps the stored name ("N/A" for a new row). */
    static void link(long a, long b, String displayname, String created) throws Exception {
        Map<String, Object> r = row("SELECT * FROM friendships WHERE userid=? AND friend_id=?", a, b);
        // An empty or null name keeps the stored one, or "N/A" for a new row.
        String dn = displayname == null || displayname.isEmpty() ? (r == null ? "N/A" : s(r, "friend_displayname")) : displayname;
        if (r == null) insert("INSERT INTO friendships(userid, friend_id, friend_displayname, status, created_datetime) VALUES(?,?,?,2,?)", a, b, dn, created);
        else exec("UPDATE friendships SET status=2, friend_displayname=? WHERE id=?", dn, r.get("id"));
    }

    static void befriend(long v, long f, String displayname, String created) throws Exception {
        // Both directions become active, but only the adder's row takes the given name. Pending
        // friend-request notifications between the two, in either direction, are marked accepted.
        link(v, f, displayname, created);
        link(f, v, null, created);
        exec("UPDATE friend_notifications SET status=2 WHERE type=1 AND status=1 AND ((senderid=? AND receiverid=?) OR (senderid=? AND receiverid=?))",
                v, f, f, v);
    }

    /**
     * Going by the callers, type 1 is a friend request, 2 an added friend, 4 an addition to a loop
     * and 5 an answer to a request; status 1 is pending, 2 accepted and 3 declined.
     */
    static void notify(long from, long to, int type, int status, Long loopid, String message, String created) throws Exception {
        insert("INSERT INTO friend_notifications(senderid, receiverid, type, status, loopid, message, created_datetime, created_at)"
                + " VALUES(?,?,?,?,?,?,?,?)", from, to, type, status, loopid, message, created, now());
    }

    /** The user with the phone part: 202 when nobody has it. */
    static Map<String, Object> byPhone(Req q) throws Exception {
        String phone = digits(q.p("phone"));
        if (phone.isEmpty()) throw fail("400", "Choose a contact with a phone number");
        Map<String, Object> f = userByPhone(phone);
        // 202 tells the app the number belongs to no user, so it can offer an SMS invitation; the
        // requester's own number is then refused.
        if (f == null) throw fail("202", "This number is not on Kettle.Lend yet. Invite them by SMS.");
        if (id(f, "userid") == q.uid) throw fail("400", "This is your own number");
        return f;
    }

    static long loopCount(long v, long f) throws Exception {
        // Counts only the loops the viewer owns that include the friend.
        return count("SELECT COUNT(*) FROM loops l JOIN loop_members m ON m.loopid=l.loopid WHERE l.owner_id=? AND m.userid=?", v, f);
    }

    /** Active friends of v (minus the members of loop notIn, when ≥ 0), sorted by name, in getfriendslist's shape. */
    static List<Object> friendsList(long v, long notIn) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        // Only active rows from the viewer's side count, and members of loop notIn are left out.
        for (Map<String, Object> f : rows("SELECT * FROM friendships f WHERE f.userid=? AND f.status=2"
                + " AND NOT EXISTS(SELECT 1 FROM loop_members m WHERE m.loopid=? AND m.userid=f.friend_id) ORDER BY f.id", v, notIn)) {
            Map<String, Object> u = user(id(f, "friend_id"));
            out.add(obj("id", s(f, "id"), "userid", s(f, "userid"), "friend_id", s(f, "friend_id"), "friend_username", s(u, "username"),
                    "friend_displayname", nameFor(v, u), "loop_count", String.valueOf(loopCount(v, id(f, "friend_id")))));
        }
        // Sorted by the shown name without case, using the username where the name is "N/A".
        // List.sort is stable, so equal names keep their friendship order.
        out.sort(Comparator.comparing(m -> (String.valueOf(m.get("friend_displayname")).equals("N/A") ? m.get("friend_username")
                : m.get("friend_displayname")).toString().toLowerCase(Locale.ROOT)));
        return new ArrayList<>(out);
    }

    static Map<String, Object> getfrienddetails(Req q) throws Exception {
        long fid = toLong(q.p("friend_id"), -1);
        if (!friends(q.uid, fid)) throw fail("400", "This person is not your friend");
        List<Object> data = new ArrayList<>();
        // Only loops the viewer owns are listed, the same set loopCount counts.
        for (Map<String, Object> l : rows("SELECT l.loopid, l.loopname FROM loops l JOIN loop_members m ON m.loopid=l.loopid"
                + " WHERE l.owner_id=? AND m.userid=? ORDER BY LOWER(l.loopname)", q.uid, fid))
            data.add(obj("loopid", s(l, "loopid"), "loopname", s(l, "loopname")));
        return ok("", "profile_image", s(user(fid), "profile_image"), "loop_count", data.size(), "count", data.size(), "data", data);
    }

    static Map<String, Object> unfriend(Req q) throws Exception {
        long v = q.uid, fid = toLong(q.p("friend_id"), -1);
        if (!friends(v, fid)) throw fail("400", "This person is not your friend");
        Map<String, Object> f = user(fid);
        String name = nameFor(v, f);
        // Both directions are deleted, whatever their status.
        exec("DELETE FROM friendships WHERE (userid=? AND friend_id=?) OR (userid=? AND friend_id=?)", v, fid, fid, v);
        // Then every loop that either side owns loses the other person as a member, which also
        // unlinks that person's items from it.
        for (Map<String, Object> l : rows("SELECT l.loopid, l.owner_id FROM loops l JOIN loop_members m ON m.loopid=l.loopid"
                + " WHERE (l.owner_id=? AND m.userid=?) OR (l.owner_id=? AND m.userid=?)", v, fid, fid, v))
            removeMember(id(l, "loopid"), id(l, "owner_id") == v ? fid : v);
        return ok((name.equals("N/A") ? s(f, "username") : name) + " has been removed from your friends");
    }

    static Map<String, Object> addfriends(Req q) throws Exception {
        Map<String, Object> f = byPhone(q);
        long fid = id(f, "userid");
        // Adding is direct, without a request. The given name is written even when the two are
        // already friends, but the notification goes out only for a new friendship.
        boolean already = friends(q.uid, fid);
        String created = clientTime(q, "created_datetime");
        befriend(q.uid, fid, q.p("friend_displayname"), created);
        if (!already) notify(q.uid, fid, 2, 2, null, "<b>" + label(user(q.uid)) + "</b> added you as a friend", created);
        String name = q.p("friend_displayname").isEmpty() ? ownLabel(f) : q.p("friend_displayname");
        return ok(name + (already ? " is already your friend" : " is now your friend"), "friend_id", fid, "friend_username", s(f, "username"));
    }

    static Map<String, Object> addfriendandaddtoloops(Req q) throws Exception {
        Map<String, Object> f = byPhone(q);
        long fid = id(f, "userid");
        // The loop and the right to add to it are checked before anyone becomes a friend, so a
        // refused add changes nothing.
        Map<String, Object> l = loopForAdding(q);
        String name = q.p("friend_displayname").isEmpty() ? ownLabel(f) : q.p("friend_displayname");
        if (member(id(l, "loopid"), fid)) throw fail("400", name + " is already in this loop");
        String created = clientTime(q, "created_datetime");
        if (!friends(q.uid, fid)) {
            befriend(q.uid, fid, q.p("friend_displayname"), created);
            notify(q.uid, fid, 2, 2, null, "<b>" + label(user(q.uid)) + "</b> added you as a friend", created);
        }
        addToLoop(l, fid, q.uid, created);
        return ok(name + " has been added to " + s(l, "loopname"));
    }

    static Map<String, Object> sendfriendrequest(Req q) throws Exception {
        Map<String, Object> f = byPhone(q);
        long v = q.uid, fid = id(f, "userid");
        String name = q.p("friend_displayname").isEmpty() ? ownLabel(f) : q.p("friend_displayname");
        String created = clientTime(q, "created_datetime");
        if (friends(v, fid)) throw fail("400", name + " is already your friend");
        // If the other person already sent this user a pending request, sending one back accepts
        // theirs at once.
        if (count("SELECT COUNT(*) FROM friendships WHERE userid=? AND friend_id=? AND status=1", fid, v) > 0) {
            // they asked first: this answers their request
            befriend(v, fid, q.p("friend_displayname"), created);
            notify(v, fid, 5, 2, null, "<b>" + label(user(v)) + "</b> accepted your friend request", created);
            return ok("You are now friends with " + name);
        }
        if (count("SELECT COUNT(*) FROM friendships WHERE userid=? AND friend_id=? AND status=1", v, fid) > 0)
            throw fail("400", "You have already sent a friend request to " + name);
        // A pending request is a friendship row with status 1 from the sender's side, plus a type
        // 1 notification that the receiver answers through friendresponse.
        insert("INSERT INTO friendships(userid, friend_id, friend_displayname, status, created_datetime) VALUES(?,?,?,1,?)",
                v, fid, q.p("friend_displayname").isEmpty() ? "N/A" : q.p("friend_displayname"), created);
        notify(v, fid, 1, 1, null, "<b>" + label(user(v)) + "</b> sent you a friend request", created);
        return ok("Your friend request has been sent to " + name);
    }

    static Map<String, Object> friendresponse(Req q) throws Exception {
        long v = q.uid;
        Map<String, Object> n = row("SELECT * FROM friend_notifications WHERE notificationid=?", toLong(q.p("notificationid"), -1));
        if (n == null || id(n, "receiverid") != v) throw fail("400", "This request is not addressed to you");
        // Only a pending friend request (type 1, status 1) addressed to this user can be answered.
        if (id(n, "type") != 1 || id(n, "status") != 1) throw fail("400", "This request has already been answered");
        String st = q.p("status"), when = clientTime(q, "response_datetime");
        if (!st.equals("2") && !st.equals("3")) throw fail("400", "Accept or reject the request");
        long sender = id(n, "senderid");
        exec("UPDATE friend_notifications SET status=?, response_datetime=?, is_read=TRUE WHERE notificationid=?", Integer.parseInt(st), when, n.get("notificationid"));
        String me = "<b>" + label(user(v)) + "</b>", them = ownLabel(user(sender));
        if (st.equals("2")) {
            // Accepting activates the sender's pending row, keeping the name they gave, and
            // creates or activates the reverse row, which gets "N/A" when new.
            link(sender, v, null, when);
            link(v, sender, null, when);
            notify(v, sender, 5, 2, null, me + " accepted your friend request", when);
            return ok("You are now friends with " + them);
        }
        // Declining removes the sender's pending row, so they may ask again.
        exec("DELETE FROM friendships WHERE userid=? AND friend_id=? AND status=1", sender, v);
        notify(v, sender, 5, 3, null, me + " declined your friend request", when);
        return ok("The friend request from " + them + " has been declined");
    }

    static Map<String, Object> getfriendsnotification(Req q) throws Exception {
        long v = q.uid;
        List<Object> data = new ArrayList<>();
        // Every notification to the user is listed, newest first, and all are marked read
        // afterwards, which clears friends_added_unread_count.
        for (Map<String, Object> n : rows("SELECT * FROM friend_notifications WHERE receiverid=? ORDER BY created_at DESC, notificationid DESC", v)) {
            Map<String, Object> from = user(id(n, "senderid"));
            data.add(obj("notificationid", s(n, "notificationid"), "senderid", s(n, "senderid"), "receiverid", s(n, "receiverid"),
                    "type", s(n, "type"), "status", s(n, "status"), "loopid", s(n, "loopid"), "notification_type", s(n, "type"),
                    "created_datetime", s(n, "created_datetime"),
                    "formatted_created_datetime", inZone((LocalDateTime) n.get("created_at"), q.p("time_zone")),
                    "friend_username", s(from, "username"), "friend_displayname", nameFor(v, from),
                    "profile_image", s(from, "profile_image"), "message", s(n, "message")));
        }
        exec("UPDATE friend_notifications SET is_read=TRUE WHERE receiverid=?", v);
        return ok("", "count", data.size(), "data", data);
    }

    /** phone (or phones): a CSV of numbers; tells which belong to users and which to friends. */
    static Map<String, Object> checkfriends(Req q) throws Exception {
        List<Object> data = new ArrayList<>();
        // phone wins over phones when both come, and entries with no digits are skipped. is_friend
        // is checked from the requester's side only.
        for (String p : (q.p("phone").isEmpty() ? q.p("phones") : q.p("phone")).split(",")) {
            if (digits(p).isEmpty()) continue;
            Map<String, Object> u = userByPhone(p);
            data.add(obj("phone", p.trim(), "is_user", u == null ? "0" : "1", "is_friend", u != null && friends(q.uid, id(u, "userid")) ? "1" : "0",
                    "friend_id", u == null ? "" : s(u, "userid"), "friend_username", u == null ? "" : s(u, "username")));
        }
        return ok("", "count", data.size(), "data", data);
    }

    // ================================================================ loops

    static boolean member(long loopid, long uid) throws Exception {
        return count("SELECT COUNT(*) FROM loop_members WHERE loopid=? AND userid=?", loopid, uid) > 0;
    }

    static Map<String, Object> loop(Req q) throws Exception {
        // The loop must exist and the requester must be a member; newLoop adds the owner as a
        // member, so owners pass.
        Map<String, Object> l = row("SELECT * FROM loops WHERE loopid=?", toLong(q.p("loopid"), -1));
        if (l == null) throw fail("400", "This loop no longer exists");
        if (!member(id(l, "loopid"), q.uid)) throw fail("400", "You are not a member of this loop");
        return l;
    }

    static boolean owns(Map<String, Object> l, long uid) { return id(l, "owner_id") == uid; }

    /** The loop of the loopid part, if the user may add members: its owner, or any member when the loop allows it. */
    static Map<String, Object> loopForAdding(Req q) throws Exception {
        Map<String, Object> l = loop(q);
        // any_member_can_add must equal Boolean.TRUE; any other value leaves adding to the owner.
        if (!owns(l, q.uid) && !Boolean.TRUE.equals(l.get("any_member_can_add"))) throw fail("400", "Only the loop's owner can add members to it");
        return l;
    }

    static void addToLoop(Map<String, Object> l, long uid, long by, String created) throws Exception {
        long loopid = id(l, "loopid");
        // Callers check member() beforehand, and this inserts without looking. Adding oneself, as
        // newLoop does for the creator, sends no notification.
        exec("INSERT INTO loop_members(loopid, userid, added_by, created_datetime, created_at) VALUES(?,?,?,?,?)", loopid, uid, by, created, now());
        if (uid != by)
            notify(by, uid, 4, 2, loopid, "<b>" + label(user(by)) + "</b> added you to the loop <b>" + html(s(l, "loopname")) + "</b>", created);
    }

    /** Takes uid out of the loop, and the loop out of uid's items (an item left with no loop is shared with nobody). */
    static void removeMember(long loopid, long uid) throws Exception {
        // Only the removed person's own items lose this loop; other members' items stay linked.
        exec("DELETE FROM loop_members WHERE loopid=? AND userid=?", loopid, uid);
        exec("DELETE FROM item_loops WHERE loopid=? AND itemid IN (SELECT itemid FROM items WHERE userid=?)", loopid, uid);
        unshareLoopless();
    }

    static void unshareLoopless() throws Exception {
        // Runs over all items, not just one user's: any loop-shared item left without a loop link
        // drops to share level 3, visible only to its owner.
        exec("UPDATE items SET share_item_with='3' WHERE share_item_with='2' AND NOT EXISTS(SELECT 1 FROM item_loops il WHERE il.itemid=items.itemid)");
    }

    static void deleteLoop(long loopid) throws Exception {
        // Links and members go before the loop row; then items left without a loop are unshared.
        exec("DELETE FROM item_loops WHERE loopid=?", loopid);
        exec("DELETE FROM loop_members WHERE loopid=?", loopid);
        exec("DELETE FROM loops WHERE loopid=?", loopid);
        unshareLoopless();
    }

    static Map<String, Object> newLoop(Req q) throws Exception {
        String name = q.p("loopname");
        if (name.isEmpty()) throw fail("400", "Enter the loop's name");
        // Names are unique per owner, ignoring case; other owners may reuse a name.
        if (count("SELECT COUNT(*) FROM loops WHERE owner_id=? AND LOWER(loopname)=LOWER(?)", q.uid, name) > 0)
            throw fail("400", "You already have a loop named " + name);
        // loop_admin "anymember" lets every member add people; any other value keeps adding to the
        // owner.
        long id = insert("INSERT INTO loops(loopname, owner_id, any_member_can_add, created_at) VALUES(?,?,?,?)",
                name, q.uid, q.p("loop_admin").equals("anymember"), now());
        Map<String, Object> l = row("SELECT * FROM loops WHERE loopid=?", id);
        // The creator becomes the first member without a notification, since addToLoop skips
        // self-additions.
        addToLoop(l, q.uid, q.uid, clientTime(q, "created_datetime"));
        return l;
    }

    /** createloops, and createloopsandaddfriends (friend_id: one id or a CSV of the user's friends). */
    static Map<String, Object> createloops(Req q, boolean withFriends) throws Exception {
        Map<String, Object> l = newLoop(q);
        int added = 0;
        if (withFriends) {
            // Each entry must be a friend or the whole call fails, and the new loop is rolled back
            // with it. Repeats are skipped by the member check, so "4,4" adds one member.
            for (String s : q.p("friend_id").split(",")) {
                long fid = toLong(s, -1);
                if (!friends(q.uid, fid)) throw fail("400", "You can only add your friends to a loop");
                if (!member(id(l, "loopid"), fid)) { addToLoop(l, fid, q.uid, clientTime(q, "created_datetime")); added++; }
            }
        }
        // For example, two friends added give "... has been created with 2 friends".
        return ok("The loop " + s(l, "loopname") + " has been created" + (added > 0 ? " with " + added + (added == 1 ? " friend" : " friends") : ""),
                "loopid", s(l, "loopid"));
    }

    /** A loop plus the contacts of the phone CSV: users become friends and members; the other numbers come back in not_registered. */
    static Map<String, Object> createloopsandaddnewfriends(Req q) throws Exception {
        Map<String, Object> l = newLoop(q);
        String created = clientTime(q, "created_datetime");
        List<Object> missing = new ArrayList<>();
        // Entries with no digits are skipped, and numbers of no user come back in not_registered
        // as trimmed text. The requester's own number and existing members are skipped too; other
        // users are made friends with no chosen name and then join.
        for (String p : q.p("phone").split(",")) {
            if (digits(p).isEmpty()) continue;
            Map<String, Object> f = userByPhone(p);
            if (f == null) { missing.add(p.trim()); continue; }
            long fid = id(f, "userid");
            if (fid == q.uid || member(id(l, "loopid"), fid)) continue;
            if (!friends(q.uid, fid)) {
                befriend(q.uid, fid, null, created);
                notify(q.uid, fid, 2, 2, null, "<b>" + label(user(q.uid)) + "</b> added you as a friend", created);
            }
            addToLoop(l, fid, q.uid, created);
        }
        return ok("The loop " + s(l, "loopname") + " has been created", "loopid", s(l, "loopid"), "not_registered", missing);
    }

    /** getloops2: the user's loops. getloops: the same, or with friend_id the loops the user can add that friend to. */
    static Map<String, Object> loops(Req q, boolean forFriend) throws Exception {
        // fid stays -1 for getloops2, and for getloops without a readable friend_id, which turns
        // the filter below off.
        long fid = forFriend ? toLong(q.p("friend_id"), -1) : -1;
        List<Object> data = new ArrayList<>();
        // The join on loop_members keeps only loops the user is in. owner is the owner's username
        // and members is the member count.
        for (Map<String, Object> l : rows("SELECT l.*, u.username AS owner, (SELECT COUNT(*) FROM loop_members c WHERE c.loopid=l.loopid) AS members"
                + " FROM loops l JOIN loop_members m ON m.loopid=l.loopid AND m.userid=? JOIN users u ON u.userid=l.owner_id"
                + " ORDER BY LOWER(l.loopname), l.loopid", q.uid)) {
            boolean admin = owns(l, q.uid), any = Boolean.TRUE.equals(l.get("any_member_can_add"));
            // When a friend is given, loops the user may not add to and loops the friend is
            // already in are left out.
            if (fid >= 0 && ((!admin && !any) || member(id(l, "loopid"), fid))) continue;
            data.add(obj("loopid", s(l, "loopid"), "loopname", s(l, "loopname"), "owner", s(l, "owner"), "owner_id", s(l, "owner_id"),
                    "loop_admin", admin ? "true" : "false", "admin_access", any ? "true" : "false", "member_count", s(l, "members")));
        }
        return ok("", "count", data.size(), "data", data);
    }

    /** getfriendslistfromloops2: every member, the requester first as "You". */
    static Map<String, Object> loopMembers(Req q) throws Exception {
        Map<String, Object> l = loop(q);
        List<Object> data = new ArrayList<>();
        Map<String, Object> me = user(q.uid);
        // The requester comes first, named "You"; the others follow in joining order.
        data.add(obj("friend_id", s(me, "userid"), "friend_username", "You", "friend_displayname", "You", "friend_phone", s(me, "phone")));
        for (Map<String, Object> m : rows("SELECT userid FROM loop_members WHERE loopid=? AND userid<>? ORDER BY created_at, userid", l.get("loopid"), q.uid)) {
            Map<String, Object> u = user(id(m, "userid"));
            data.add(obj("friend_id", s(u, "userid"), "friend_username", s(u, "username"), "friend_displayname", nameFor(q.uid, u),
                    "friend_phone", s(u, "phone")));
        }
        return ok("", "count", data.size(), "loop_admin", owns(l, q.uid) ? "true" : "false",
                "admin_access", Boolean.TRUE.equals(l.get("any_member_can_add")) ? "true" : "false", "data", data);
    }

    /** getfriendslistfromloops: the user's friends not yet in the loop, in getfriendslist's shape. */
    static Map<String, Object> getfriendslistfromloops(Req q) throws Exception {
        Map<String, Object> l = loop(q);
        // friendsList's notIn leaves out friends already in the loop.
        List<Object> data = friendsList(q.uid, id(l, "loopid"));
        return ok("", "count", data.size(), "loopid", s(l, "loopid"), "data", data);
    }

    static Map<String, Object> updateloopname(Req q) throws Exception {
        Map<String, Object> l = loop(q);
        String name = q.p("loopname");
        if (name.isEmpty()) throw fail("400", "Enter the loop's name");
        // Any member may rename the loop. Only an owner's call rewrites any_member_can_add, and
        // then a missing loop_admin switches it off.
        exec("UPDATE loops SET loopname=? WHERE loopid=?", name, l.get("loopid"));
        if (owns(l, q.uid)) exec("UPDATE loops SET any_member_can_add=? WHERE loopid=?", q.p("loop_admin").equals("anymember"), l.get("loopid"));
        return ok("The loop is now called " + name);
    }

    static Map<String, Object> deleteloops(Req q) throws Exception {
        Map<String, Object> l = loop(q);
        // deleteLoop also unshares items left without a loop.
        if (!owns(l, q.uid)) throw fail("400", "Only the loop's owner can delete it");
        deleteLoop(id(l, "loopid"));
        return ok("The loop " + s(l, "loopname") + " has been deleted");
    }

    /** Leaving takes the loop out of the leaver's items; an owner who leaves hands the loop to its oldest member, or it goes. */
    static Map<String, Object> leaveloop(Req q) throws Exception {
        Map<String, Object> l = loop(q);
        long loopid = id(l, "loopid");
        // The leaver is removed before a successor is chosen, so the oldest remaining member, by
        // join time and then id, takes over; with nobody left the loop is deleted. owns() reads
        // the loop row fetched before the removal.
        removeMember(loopid, q.uid);
        if (owns(l, q.uid)) {
            Map<String, Object> next = row("SELECT userid FROM loop_members WHERE loopid=? ORDER BY created_at, userid LIMIT 1", loopid);
            if (next == null) deleteLoop(loopid);
            else exec("UPDATE loops SET owner_id=? WHERE loopid=?", next.get("userid"), loopid);
        }
        return ok("You have left the loop " + s(l, "loopname"));
    }

    static Map<String, Object> addfriendstoloops(Req q) throws Exception {
        Map<String, Object> l = loopForAdding(q);
        long fid = toLong(q.p("friend_id"), -1);
        // Only friends can be added, and loopForAdding has already checked the requester's right
        // to add.
        if (!friends(q.uid, fid)) throw fail("400", "You can only add your friends to a loop");
        String name = ownLabel(user(fid));
        if (member(id(l, "loopid"), fid)) throw fail("400", name + " is already in this loop");
        addToLoop(l, fid, q.uid, clientTime(q, "created_datetime"));
        return ok(name + " has been added to " + s(l, "loopname"));
    }

    static Map<String, Object> removefriendsfromloops(Req q) throws Exception {
        Map<String, Object> l = loop(q);
        if (!owns(l, q.uid)) throw fail("400", "Only the loop's owner can remove members");
        long fid = toLong(q.p("friend_id"), -1);
        // The owner cannot remove themself here; leaving goes through leaveloop, which hands the
        // loop on.
        if (fid == q.uid) throw fail("400", "To go, leave the loop");
        if (!member(id(l, "loopid"), fid)) throw fail("400", "This person is not in the loop");
        removeMember(id(l, "loopid"), fid);
        return ok(ownLabel(user(fid)) + " has been removed from " + s(l, "loopname"));
    }

    // ================================================================ history (accepted requests)


    static Map<String, Object> history(Req q, String extra, Object... extraArgs) throws Exception {
        // The parameters follow the SQL: MINE's two, then the extra ones, then a page size fixed
        // at 20 and the offset from start; the end part is not read. count covers every match.
        long v = q.uid;
        List<Object> a = new ArrayList<>(List.of(v, v));
        a.addAll(Arrays.asList(extraArgs));
        long n = count("SELECT COUNT(*)" + MINE + extra, a.toArray());
        a.add(20);
        a.add(start(q));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> r : rows("SELECT r.*" + MINE + extra + " ORDER BY r.responded_at DESC, r.requestid DESC LIMIT ? OFFSET ?", a.toArray())) {
            // The counterpart is whichever side of the request is not the user.
            Map<String, Object> c = user(id(r, id(r, "senderid") == v ? "receiverid" : "senderid"));
            data.add(obj("requestid", s(r, "requestid"), "itemid", s(r, "itemid"), "senderid", s(r, "senderid"), "receiverid", s(r, "receiverid"),
                    "request_type", s(r, "request_type"), "status", s(r, "status"), "from_duration", s(r, "from_duration"),
                    "to_duration", s(r, "to_duration"), "request_datetime", s(r, "request_datetime"), "response_datetime", s(r, "response_datetime"),
                    "formatted_response_datetime", inZone((LocalDateTime) r.get("responded_at"), q.p("time_zone")),
                    "friend_username", s(c, "username"), "friend_displayname", nameFor(v, c), "itemname", s(r, "itemname"), "quantity", s(r, "quantity")));
        }
        return ok("", "count", n, "data", data);
    }

    static Map<String, Object> gethistorydropdownrecords(Req q) throws Exception {
        long v = q.uid;
        List<Object> people = new ArrayList<>(), months = new ArrayList<>(), loops = new ArrayList<>(), items = new ArrayList<>();
        // One entry per distinct counterpart; CP's parameter comes first in the SQL, then MINE's
        // two.
        for (Map<String, Object> r : rows("SELECT DISTINCT " + CP + " AS cid" + MINE, v, v, v)) {
            Map<String, Object> c = user(id(r, "cid"));
            people.add(obj("friend_username", s(c, "username"), "friend_displayname", nameFor(v, c), "friend_id", s(c, "userid")));
        }
        Set<String> seen = new LinkedHashSet<>();
        for (Map<String, Object> r : rows("SELECT DISTINCT r.response_datetime" + MINE + " ORDER BY r.response_datetime DESC", v, v)) {
            String d = s(r, "response_datetime");
            // Months are read from response_datetime strings that start with YYYY-MM-. The set
            // keeps the first, newest, occurrence of each month, and MONTH loses its leading zero,
            // so "-03-" gives "3", which gethistorybymonthandyear pads back.
            if (d.matches("\\d{4}-\\d{2}-.*") && seen.add(d.substring(0, 7)))
                months.add(obj("YEAR", d.substring(0, 4), "MONTH", String.valueOf(Integer.parseInt(d.substring(5, 7)))));
        }
        // Loops the user is in that contain the counterpart of at least one accepted request.
        for (Map<String, Object> l : rows("SELECT l.loopid, l.loopname FROM loops l WHERE EXISTS(SELECT 1 FROM loop_members me WHERE me.loopid=l.loopid"
                + " AND me.userid=?) AND EXISTS(SELECT 1 FROM item_requests r JOIN loop_members lm ON lm.loopid=l.loopid AND lm.userid=" + CP
                + " WHERE r.status=2 AND (r.senderid=? OR r.receiverid=?)) ORDER BY LOWER(l.loopname)", v, v, v, v))
            loops.add(obj("loopname", s(l, "loopname"), "loopid", s(l, "loopid")));
        // One entry per item, named by the greatest stored item name when the requests' copies of
        // the name differ.
        for (Map<String, Object> r : rows("SELECT r.itemid, MAX(r.itemname) AS itemname" + MINE + " GROUP BY r.itemid ORDER BY itemname", v, v))
            items.add(obj("itemname", s(r, "itemname"), "itemid", s(r, "itemid")));
        // count is the number of all the user's accepted requests, and the loop and item counts
        // are the sizes of the lists.
        return ok("", "count", count("SELECT COUNT(*)" + MINE, v, v), "loopcount", loops.size(), "itemcount", items.size(),
                "friendslist", people, "dateyear", months, "loops", loops, "items", items);
    }
}
