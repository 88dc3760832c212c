// Stand-in for Firebase Analytics (see README): records nothing.
package com.google.firebase.analytics

class FirebaseAnalytics internal constructor()
