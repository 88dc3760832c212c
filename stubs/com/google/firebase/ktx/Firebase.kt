// Stand-in for Firebase (see README): the receiver of the Kotlin extensions (Firebase.firestore, ...).
package com.google.firebase.ktx

object Firebase
