/*
 * Checks that the manifest routes Firebase messaging intents to MyFirebaseMessagingService, and
 * that the service, started once with a message and once with a new token, handles each intent and
 * stops itself.
 */
package ba.maktaba.piktus

import android.content.Intent
import ba.maktaba.piktus.SERVICES.FCM.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingTest {
    @Test
    fun theRegisteredServiceTakesAMessageAndANewToken() {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // single() fails unless exactly one service in this package answers the messaging action.
        assertEquals(MyFirebaseMessagingService::class.java.name,
            app.packageManager.queryIntentServices(event, 0).single().serviceInfo.name)
        for (intent in listOf(Intent(event).putExtra("body", "Kitabu kipya"),
                Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"))) {
            // startCommand runs onStartCommand with the intent, and isStoppedBySelf shows the
            // service called stopSelf after handling it.
            val service = Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1).get()
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }
}
