// Stand-in for Firebase Authentication (see README): signs in the Google account that the ID token
// from the Google sign-in stand-in names. The same account always gets the same uid, and the
// session is kept on the device until signOut, as Firebase keeps it.
package com.google.firebase.auth

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID
import org.json.JSONObject

class FirebaseUser internal constructor(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?,
)

class AuthResult internal constructor(val user: FirebaseUser)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class FirebaseAuth internal constructor(context: Context) {
    private val session = context.getSharedPreferences("firebase_auth_session", Context.MODE_PRIVATE)

    var currentUser: FirebaseUser? = session.getString("email", null)?.let { user(it, session.getString("name", null)) }
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = try {
            JSONObject(credential.idToken ?: "")
        } catch (e: Exception) {
            return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed"))
        }
        val email = claims.optString("email")
        if (email.isEmpty()) return Tasks.forException(IllegalArgumentException("The ID token names no account"))
        val name = if (claims.isNull("name")) null else claims.getString("name")
        session.edit().putString("email", email).putString("name", name).apply()
        currentUser = user(email, name)
        return Tasks.forResult(AuthResult(currentUser!!))
    }

    fun signOut() {
        session.edit().clear().apply()
        currentUser = null
    }

    private fun user(email: String, name: String?) = FirebaseUser(
        UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString().replace("-", ""), name, email, null)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseAuth = FirebaseApp.getInstance().auth
    }
}
