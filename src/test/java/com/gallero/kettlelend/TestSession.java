package com.gallero.kettlelend;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Users and calls for the tests: a user made on the server replacement (subscribed only through
 * test code), the session the app keeps after login, and plain calls as a second user.
 */
final class TestSession {
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Signs a new user up and logs in over HTTP; returns login's data (userid, username, password, accesstoken, phone, ...). */
    static JSONObject newUser(String name, boolean subscribed) throws Exception {
        TestServer.start();
        String unique = name + System.nanoTime() % 1000000 + SEQ.incrementAndGet();
        String phone = String.valueOf(2000000000L + (System.nanoTime() % 1000000) * 1000 + SEQ.incrementAndGet() % 1000);
        JSONObject signup = call("signup", "username", unique, "password", "secret1", "firstname", name,
                "lastname", "Tester", "email", unique + "@mail.example", "phone", phone, "device_id", "test",
                "device_type", "android", "login_type", "custom", "versioncode", "13", "osname", "android");
        if (!signup.getString("status").equals("true")) {
            throw new IllegalStateException(signup.toString());
        }
        if (subscribed) {
            TestServer.subscribe(signup.getJSONObject("data").getString("userid"));
        }
        JSONObject login = call("login", "username", unique, "password", "secret1", "device_id", "test",
                "device_type", "android", "login_type", "custom", "versioncode", "13", "osname", "android");
        return login.getJSONObject("data");
    }

    /** Writes the session the app keeps after a login, as Login.LoginServer does. */
    static void storeSession(Context c, JSONObject data) throws Exception {
        Shared_Preference p = new Shared_Preference(c);
        p.setuserid(data.getString("userid"));
        p.setusername(data.getString("username"));
        p.setpassword(data.getString("password"));
        p.setfirstname(data.getString("firstname"));
        p.setlastname(data.getString("lastname"));
        p.setphone(data.getString("phone"));
        p.setemail(data.getString("email"));
        p.setaccesstoken(data.getString("accesstoken"));
        p.setprofileimage(data.getString("profile_image"));
        p.setlogintype("custom");
        p.setSubscriptionStatus(data.getString("subscription_status"));
        p.setSubscriptionMessage(data.getString("subscription_message"));
        p.setSubscriptionExpiryDate(data.getString("expiry_datetime"));
    }

    /** A call as the given user (its accesstoken, userid and the app's version parts are added). */
    static JSONObject call(JSONObject user, String endpoint, String... parts) throws Exception {
        String[] all = new String[parts.length + 8];
        System.arraycopy(parts, 0, all, 0, parts.length);
        String[] session = {"accesstoken", user.getString("accesstoken"), "userid", user.getString("userid"),
                "versioncode", "13", "osname", "android"};
        System.arraycopy(session, 0, all, parts.length, 8);
        return call(endpoint, all);
    }

    /** A multipart POST to https://service-host.example/Kettle/<endpoint>.php, as the app sends it. */
    static JSONObject call(String endpoint, String... parts) throws Exception {
        String boundary = "----test" + System.nanoTime();
        HttpURLConnection con = (HttpURLConnection) new URL("https://" + AppConfig.AppURL + "/Kettle/" + endpoint + ".php").openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < parts.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(parts[i])
                    .append("\"\r\n\r\n").append(parts[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            in.transferTo(buf);
        }
        return new JSONObject(buf.toString("UTF-8"));
    }
}
