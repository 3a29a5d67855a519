/*
 * Stand-in for Firebase's FirebaseInstanceId (a push service: the token comes from Google's
 * servers through the Play Services app, neither of which can be had). The token is made at random
 * once and then kept.
 */
package com.google.firebase.iid;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null; the real getToken returns null until the token has been fetched.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = new BigInteger(160, new SecureRandom()).toString(32);
        }
        return token;
    }
}
