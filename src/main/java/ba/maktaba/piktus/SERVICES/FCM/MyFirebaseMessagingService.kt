/*
 * Receives Firebase Cloud Messaging callbacks for incoming messages and new registration tokens;
 * both overrides have empty bodies, so neither one is acted on.
 */
package ba.maktaba.piktus.SERVICES.FCM

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

    override fun onNewToken(token: String) {
    }
}
