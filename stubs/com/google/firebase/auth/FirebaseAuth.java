package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the phone sign-in service (Firebase Auth, not available here). It answers "not
 * signed in": every sign-in task fails, unless a test's own call to setSignedIn(true) sets the
 * outcome. The task is Play services' own.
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
    public Task<AuthResult> signInWithPhoneNumber(String phoneNumber, String code) {
        return signedIn ? Tasks.forResult(null) : Tasks.forException(new Exception("Not signed in"));
    }

    /** For tests: sets whether sign-in succeeds from now on. */
    public static void setSignedIn(boolean outcome) {
        signedIn = outcome;
    }
}
