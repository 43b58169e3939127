package com.google.firebase.auth;

import e.h.a.c.o.i_2;
import e.h.b.p.e_2;

/**
 * Stand-in for the phone sign-in service (Firebase Auth, not available here). It answers "not
 * signed in": every sign-in task fails, unless a test's own call to setSignedIn(true) sets the
 * outcome.
 */
public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static boolean signedIn;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Signs in with a phone number and the code sent to it; the task tells the outcome. */
    public i_2<e_2> signInWithPhoneNumber(String phoneNumber, String code) {
        return new i_2<>(signedIn);
    }

    /** For tests: sets whether sign-in succeeds from now on. */
    public static void setSignedIn(boolean outcome) {
        signedIn = outcome;
    }
}
