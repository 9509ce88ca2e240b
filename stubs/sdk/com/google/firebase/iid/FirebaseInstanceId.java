// Stand-in for Firebase Instance ID (com.google.firebase.iid). SplashScreen and Login read the
// push token, which Login sends to the server as device_id. There is no push service here, so the
// token is a random id in the token's usual shape, made once and kept while the app runs.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token;

    private FirebaseInstanceId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 11; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        sb.append(":APA91b");
        for (int i = 0; i < 134; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        token = sb.toString();
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
