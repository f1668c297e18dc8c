/*
 * Replaces FirebaseAnalytics' logging and user calls so that each one is appended to shared lists
 * instead of reaching Firebase. AppTest clears both lists before each test.
 */
package testsupport

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test-only: keeps what the app hands to Firebase Analytics. Use with
 * @Config(shadows = [ShadowAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"]).
 */
@Implements(FirebaseAnalytics::class)
class ShadowAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += name to (params ?: Bundle())
    }

    @Implementation
    fun setUserId(id: String?) {
        calls += "id=$id"
    }

    @Implementation
    fun setUserProperty(name: String, value: String?) {
        // Each property is kept as name=value text, so a null value reads, for example,
        // "plan=null".
        calls += "$name=$value"
    }

    companion object {
        val events = mutableListOf<Pair<String, Bundle>>()
        val calls = mutableListOf<String>()
    }
}
