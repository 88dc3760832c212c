/*
 * Launches the app the way a launcher would: it resolves the MAIN/LAUNCHER activity from the
 * manifest instead of naming it, grants that activity's permission request, prints the visible
 * view tree, and checks that the sign-in button is shown.
 */
package ba.maktaba.piktus

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.common.SignInButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the host does: the launcher activity resolved from the manifest, the
 * permissions it asks for granted as a user would; then prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails unless exactly one activity in this package answers the launcher intent.
        val launcher = context.packageManager.queryIntentActivities(launch, PackageManager.MATCH_ALL).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.name) as Class<android.app.Activity>
        // The resolved class is set on the intent, so the activity receives the intent a launcher
        // would send.
        val activity = Robolectric.buildActivity(activityClass, launch.setClassName(context, launcher.name)).setup().get()
        grantRequestedPermissions(activity)

        println("Screen of ${launcher.name}:")
        printVisible(activity.window.decorView, "  ")
        val signIn = activity.findViewById<SignInButton>(R.id.signInButton)
        assertEquals(View.VISIBLE, signIn.visibility)
    }

    private fun printVisible(view: View, indent: String) {
        // A view that is not shown, including one under a hidden parent, is skipped together with
        // its children.
        if (!view.isShown) return
        // Only positive ids can name a resource; runCatching turns a failed name lookup into null.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // A view is printed only if it has a resource name or text, but its children are visited
        // either way, indented two more spaces.
        if (id != null || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printVisible(view.getChildAt(i), "$indent  ")
    }
}
