/*
 * Drives the system bridge methods from a loaded page and checks their JSON answers and events. It
 * covers infrared status and sending on the host's emitter shadow, and screen-capture events that
 * depend on watching and on the activity being started. It also covers device, battery, network,
 * Wi-Fi and do-not-disturb info read from Robolectric shadows. Answers that arrive later are
 * polled with await.
 */
package com.lorradex.schoolschedule

import android.Manifest
import android.app.Activity
import android.app.IScreenCaptureObserver
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.ConsumerIrManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import host.ShadowConsumerIrManager
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/** Infrared, screen-capture watching and the device, network and do-not-disturb info, through the bridge. */
@RunWith(RobolectricTestRunner::class)
class SystemApisTest {
    /**
     * Makes up to 500 checks, calling settle(1) between them, and returns the latest event of that
     * name as soon as one exists. If none arrives it fails, and the harness's scripts appear in
     * the message.
     */
    private fun await(h: AppHarness, name: String): JSONObject {
        repeat(500) {
            h.events(name).lastOrNull()?.let { return it }
            h.settle(1)
        }
        error("no $name event in ${h.scripts}")
    }

    @Test
    fun infraredTransmitsValidPatternsOnTheEmittersCarriers() {
        val h = AppHarness().loadPage()
        // The consumer IR feature must be on for irStatus to report support. The next test leaves
        // it off and expects unsupported.
        shadowOf(h.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CONSUMER_IR, true)
        val emitter = Shadow.extract<ShadowConsumerIrManager>(h.activity.getSystemService(ConsumerIrManager::class.java))
        val status = JSONObject(h.call { irStatus() })
        assertTrue(status.getBoolean("supported"))
        // The emitter's first carrier range tops out at 60000 Hz, which is why a 70000 Hz carrier
        // is refused below.
        assertEquals(60_000, status.getJSONArray("frequencies").getJSONObject(0).getInt("max"))

        // The pattern arrives as JSON text. 560.0 is a whole number, so it is accepted and sent as
        // 560. The recorded transmission starts with the carrier, followed by the pattern.
        h.call { irTransmit(38_000, "[9000, 4500, 560.0]", "i1") }
        assertTrue(await(h, "irResult").getBoolean("success"))
        assertEquals(listOf(38_000, 9000, 4500, 560), emitter.transmissions.single().toList())

        // Whole positive microseconds, at most 2 s in all, on a carrier the emitter has.
        for ((carrier, pattern) in listOf(38_000 to "[1.5]", 38_000 to "[0]", 38_000 to "[]", 38_000 to "[1500000, 600000]",
            38_000 to "{\"on\":1}", 70_000 to "[100]")) {
            h.call { irTransmit(carrier, pattern, "bad") }
            assertEquals(pattern, "invalid_argument", h.lastEvent("irResult").getString("error"))
        }
        // Only the first, valid pattern reached the emitter.
        assertEquals(1, emitter.transmissions.size)
    }

    @Test
    fun withoutAnEmitterInfraredIsUnsupported() {
        val h = AppHarness().loadPage()
        assertEquals("unsupported", JSONObject(h.call { irStatus() }).getString("error"))
        h.call { irTransmit(38_000, "[100]", "i1") }
        assertEquals("unsupported", h.lastEvent("irResult").getString("error"))
    }

    @Test
    fun screenCapturesReachThePageWhileWatchedAndStarted() {
        val h = AppHarness().loadPage()
        assertTrue(h.call { watchScreenCapture(true) })
        capture(h)
        assertTrue(h.lastEvent("screenCaptured").getLong("time") > 0)

        // Stopped, the app is not watching; started again, it is.
        h.controller.pause().stop()
        capture(h)
        assertEquals(1, h.events("screenCaptured").size)
        h.controller.start().resume()
        capture(h)
        assertEquals(2, h.events("screenCaptured").size)

        // Turning watching off stops delivery even while the activity is started.
        assertTrue(h.call { watchScreenCapture(false) })
        capture(h)
        assertEquals(2, h.events("screenCaptured").size)
    }

    /** The system's part: it tells the activity's capture observer that the screen was captured. */
    private fun capture(h: AppHarness) {
        // Only the system calls the capture observer, so it is reached by reflection through the
        // Activity's private handler. If these field names are absent on the running framework,
        // this throws.
        val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler").apply { isAccessible = true }.get(h.activity)
        val observer = handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)
        (observer as IScreenCaptureObserver).onScreenCaptured()
        // Settles so the event, if delivered, reaches the page before the caller counts events.
        h.settle()
    }

    @Test
    fun deviceBatteryNetworkWifiAndDoNotDisturbInfo() {
        val h = AppHarness().loadPage()
        val app = h.activity.application
        // The reported sdk must match the API level the test runs at, 35 here.
        assertEquals(35, JSONObject(h.call { getDeviceInfo() }).getInt("sdk"))
        val info = JSONObject(h.call { getAppInfo() })
        assertEquals("com.lorradex.schoolschedule", info.getString("packageName"))
        assertFalse(info.getBoolean("isPro"))
        // A sticky battery broadcast with level 40 on a scale of 50 must read as 40 / 50 = 80
        // percent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50))
        assertEquals(80, h.call { getBatteryLevel() })

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // The capabilities' Wi-Fi info has the name redacted, as from Android 12; the Wi-Fi manager has it.
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"School\"") })
        val wifi = ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("<unknown ssid>")
            shadowOf(it).setLinkSpeed(72)
            shadowOf(it).setFrequency(5180)
        }
        // The link speed (72) and frequency (5180) are set only on this Wi-Fi info. The
        // capabilities carry it together with Wi-Fi transport and internet.
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).setTransportInfo(wifi)
        }
        shadowOf(connectivity).setNetworkCapabilities(network, caps)
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
            addLinkAddress(LinkAddress("192.168.1.20/24"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1")))
        })
        assertTrue(h.call { isOnline() })
        assertEquals("wifi", h.call { getNetworkType() })
        val before = JSONObject(h.call { getWifiInfo() })
        assertTrue(before.getBoolean("connected"))
        assertEquals("192.168.1.20", before.getString("ip"))
        assertEquals(24, before.getInt("prefixLength"))
        assertEquals("192.168.1.1", before.getString("gateway"))
        assertEquals(72, before.getInt("linkSpeedMbps"))
        assertEquals(5180, before.getInt("frequencyMhz"))
        // The network's name needs the location permission.
        assertEquals("", before.getString("ssid"))
        // This flag lets the page tell a hidden name from an empty one.
        assertTrue(before.getBoolean("ssidRequiresLocation"))
        // With fine location granted, the name comes from the Wi-Fi manager with its surrounding
        // quotes removed: "\"School\"" becomes School.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("School", JSONObject(h.call { getWifiInfo() }).getString("ssid"))

        val notifications = app.getSystemService(NotificationManager::class.java)
        // Before any policy change, the interruption filter reads as all.
        assertEquals("all", JSONObject(h.call { getDndStatus() }).getString("filter"))
        // The platform requires notification policy access before an app may change the filter, so
        // access is granted first. The answer then reports both the alarms filter and the grant.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        val dnd = JSONObject(h.call { getDndStatus() })
        assertEquals("alarms", dnd.getString("filter"))
        assertTrue(dnd.getBoolean("accessGranted"))
    }
}
