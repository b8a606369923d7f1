/*
 * Tests AppWhitelistManager against Robolectric's real shared preferences. Toggling adds a package
 * that is absent and removes one that is present, and clearing leaves an empty list. A value that
 * is not a Boolean anywhere in the manager's preferences file makes getWhitelistedApps return an
 * empty list, even when other entries are valid.
 */
package com.fentanex.earhealth

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppWhitelistManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val whitelist = AppWhitelistManager(app)

    @Test
    fun toggleFlipsAndClearEmpties() {
        whitelist.toggleWhitelist("com.example.a")
        whitelist.toggleWhitelist("com.example.b")
        assertTrue(whitelist.isAppWhitelisted("com.example.a"))
        assertEquals(setOf("com.example.a", "com.example.b"), whitelist.getWhitelistedApps().toSet())
        // A second toggle of the same package removes it, leaving only com.example.b.
        whitelist.toggleWhitelist("com.example.a")
        assertFalse(whitelist.isAppWhitelisted("com.example.a"))
        assertEquals(listOf("com.example.b"), whitelist.getWhitelistedApps())
        whitelist.clearWhitelist()
        assertEquals(emptyList<String>(), whitelist.getWhitelistedApps())
    }

    @Test
    fun nonBooleanValueGivesEmptyList() {
        whitelist.addToWhitelist("com.example.a")
        // This writes to the manager's own file directly, bypassing the manager, so a String sits
        // beside the valid Boolean entry.
        app.getSharedPreferences(AppWhitelistManager.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("com.example.b", "yes").commit()
        assertEquals(emptyList<String>(), whitelist.getWhitelistedApps())
    }
}
