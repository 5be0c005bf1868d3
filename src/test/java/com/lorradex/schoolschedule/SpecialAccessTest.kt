/*
 * Checks special access end to end: the page asks the bridge whether a kind is granted, opens that
 * kind's settings screen, and hears back one specialAccessResult event with its callback id after
 * the activity resumes. The second test covers three cases: a kind that is already granted answers
 * at once, an unknown kind is refused, and SpecialAccess builds a settings intent for every entry
 * of KINDS.
 */
package com.lorradex.schoolschedule

import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

/** Special access granted from a settings screen, asked for and checked through the bridge. */
@RunWith(RobolectricTestRunner::class)
class SpecialAccessTest {
    @Test
    fun settingsScreenRoundTripReportsTheGrant() {
        val h = AppHarness().loadPage()
        assertFalse(h.call { canUseSpecialAccess("overlay") })
        h.call { openSpecialAccessSettings("overlay", "s1") }
        val opened = shadowOf(h.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertEquals(Uri.parse("package:com.lorradex.schoolschedule"), opened.data)
        assertTrue(h.events("specialAccessResult").isEmpty())

        // The user allows it in settings and comes back: the page hears the new state once.
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and then resuming the activity is how the user returns from settings. The grant
        // set just above must be reported only after that resume.
        h.controller.pause().resume()
        h.settle()
        val result = h.lastEvent("specialAccessResult")
        assertEquals("s1", result.getString("callbackId"))
        assertTrue(result.getBoolean("granted"))
        // A second return from settings must not answer s1 again, so the count of events stays at
        // one.
        h.controller.pause().resume()
        h.settle()
        assertEquals(1, h.events("specialAccessResult").size)
        assertTrue(h.call { canUseSpecialAccess("overlay") })
    }

    @Test
    fun grantedKindsAnswerAtOnceAndUnknownOnesAreRefused() {
        // This is set before the page loads, so the exact-alarm kind already reads as granted the
        // first time the bridge asks.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val h = AppHarness().loadPage()
        assertTrue(h.call { canUseSpecialAccess(SpecialAccess.EXACT_ALARM) })
        h.call { openSpecialAccessSettings(SpecialAccess.EXACT_ALARM, "s1") }
        assertTrue(h.lastEvent("specialAccessResult").getBoolean("granted"))
        // No settings screen is started for a kind that is already granted.
        assertNull(shadowOf(h.activity).nextStartedActivity)

        assertFalse(h.call { canUseSpecialAccess("camera") })
        assertNull(SpecialAccess.settingsIntent(h.activity, "camera"))
        assertFalse(SpecialAccess.isGranted(h.activity, "camera"))
        // Pages for all apps (usage access, battery, notification policy) carry no package.
        assertNull(SpecialAccess.settingsIntent(h.activity, SpecialAccess.USAGE_ACCESS)!!.data)
        assertEquals("package", SpecialAccess.settingsIntent(h.activity, SpecialAccess.WRITE_SETTINGS)!!.data!!.scheme)
        // Each kind must map to both a permission and a settings intent, and the kind's name is
        // the failure message. A kind added to KINDS without either one fails here.
        for (kind in SpecialAccess.KINDS) assertTrue(kind, SpecialAccess.permissionFor(kind) != null && SpecialAccess.settingsIntent(h.activity, kind) != null)
    }
}
