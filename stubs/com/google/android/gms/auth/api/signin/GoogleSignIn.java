/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): the host hands the signed-in
 * account back in the result Intent under EXTRA_ACCOUNT; without one, sign-in fails with
 * ApiException.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignIn {
    /** The extra of a sign-in result that carries the GoogleSignInAccount. */
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final Map<String, GoogleSignInAccount> signedIn = new HashMap<>();

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        signedIn.put(account.getIdToken(), account);
        return Tasks.forResult(account);
    }

    /** The account that signed in with this id token, or null. */
    public static GoogleSignInAccount accountForIdToken(String idToken) {
        return signedIn.get(idToken);
    }
}
