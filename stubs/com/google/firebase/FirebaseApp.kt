// Stand-in for Firebase (see README): the app's one FirebaseApp. It holds this process's Auth,
// Firestore and Storage stand-ins; a new application (a new process) gets a new one. It starts with
// the process's application, as Firebase's own start-up provider would start it.
package com.google.firebase

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

class FirebaseApp private constructor(val applicationContext: Context) {
    internal val auth by lazy { FirebaseAuth(applicationContext) }
    internal val firestore by lazy { FirebaseFirestore() }
    internal val storage by lazy { FirebaseStorage(applicationContext) }

    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp {
            val applicationContext = context.applicationContext
            if (app?.applicationContext !== applicationContext) app = FirebaseApp(applicationContext)
            return app!!
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = initializeApp(
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context)
    }
}
