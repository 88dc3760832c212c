// Stand-in for Google Sign-In (see README): the account picker is the host's part. The sign-in
// intent is answered with the chosen account's "email" and "name" extras; the account's ID token
// names it for the Firebase Authentication stand-in. GoogleSignInOptions, GoogleSignInAccount and
// ApiException are the real play-services-base classes.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("client_id", options.serverClientId)

    fun signOut(): Task<Void> = Tasks.forResult(null)
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email")
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED, "Sign in cancelled")))
        val name = data.getStringExtra("name")
        val idToken = JSONObject().put("email", email).put("name", name ?: JSONObject.NULL).toString()
        // the library's own factory: id, idToken, email, displayName, givenName, familyName,
        // photoUrl, expirationTimeSecs (an hour, as an ID token lasts), obfuscatedIdentifier, grantedScopes
        return Tasks.forResult(GoogleSignInAccount.zaa(
            null, idToken, email, name, null, null, null, System.currentTimeMillis() / 1000 + 3600, email, emptySet()))
    }
}
