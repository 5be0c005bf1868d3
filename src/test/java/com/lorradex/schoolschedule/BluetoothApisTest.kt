/*
 * Tests the Bluetooth bridge methods on Robolectric's adapter, device, RFCOMM socket, LE scanner
 * and GATT shadows. setUp grants the connect and scan permissions, switches the adapter on, and
 * names one remote device before the harness loads the page. Each test makes a bridge call and
 * then plays the stack's part by feeding shadow callbacks: connection state, characteristic
 * changes, scan failures and activity results. It then reads the named result events. Serial-link
 * answers can arrive from other threads, so await polls for them. advance moves the shadow clock
 * so that delayed timeouts fire.
 */
package com.lorradex.schoolschedule

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.UUID

/** The Bluetooth jobs, called through the registered bridge on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BluetoothApisTest {
    private lateinit var h: AppHarness
    private lateinit var adapter: BluetoothAdapter
    private lateinit var device: BluetoothDevice

    @Before
    fun setUp() {
        // Granted before AppHarness is built, so every call sees the permissions from the start;
        // refusedPermissionsAnswerEachCall withdraws them again.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(ADDRESS)
        // "Sensor" is the name the bonded-device and scan events are expected to report.
        shadowOf(device).setName("Sensor")
        h = AppHarness().loadPage()
    }

    /**
     * NO_WRAP keeps the Base64 on one line, so it compares equal to the value fields in the
     * events.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /** Runs the main looper until [name] has an event that [match] accepts; io threads post late. */
    private fun await(name: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        // Each settle(1) round sleeps at least 5 ms, so 500 rounds wait at least 2.5 s before
        // giving up.
        repeat(500) {
            // lastOrNull(match) returns the newest matching event, so earlier events under the
            // same name do not satisfy the wait.
            h.events(name).lastOrNull(match)?.let { return it }
            h.settle(1)
        }
        // The failure message lists every script the page received, to show what arrived instead.
        error("no matching $name event in ${h.scripts}")
    }

    private fun advance(millis: Long) {
        // Moving the shadow clock makes delayed main-looper tasks due, and settle then runs them.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
        h.settle()
    }

    @Test
    fun stateAndRequestToEnable() {
        assertEquals("on", h.call { bluetoothState() })
        h.call { requestEnableBluetooth("e0") }
        // With the adapter on, the enable request is answered at once with enabled true.
        assertTrue(h.lastEvent("bluetoothEnableResult").getBoolean("enabled"))

        shadowOf(adapter).setEnabled(false)
        assertEquals("off", h.call { bluetoothState() })
        h.call { requestEnableBluetooth("e1") }
        h.call { requestEnableBluetooth("e2") }
        // e1 holds the pending system request, so e2 is refused with busy.
        assertEquals("busy", await("bluetoothEnableResult") { it.getString("callbackId") == "e2" }.getString("error"))
        // Takes the enable intent that e1 started, which the test then answers as the user would.
        val prompt = shadowOf(h.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.action)
        // RESULT_OK delivered to the activity turns into a success answer for e1, the callback
        // that started the request.
        shadowOf(h.activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        h.settle()
        val result = h.lastEvent("bluetoothEnableResult")
        assertEquals("e1", result.getString("callbackId"))
        assertTrue(result.getBoolean("success"))
    }

    @Test
    fun pairedDevicesAreListed() {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(device))
        h.call { btBondedDevices("b1") }
        val only = h.lastEvent("btBondedDevicesResult").getJSONArray("devices").getJSONObject(0)
        assertEquals(ADDRESS, only.getString("address"))
        assertEquals("Sensor", only.getString("name"))
        assertEquals("classic", only.getString("type"))
    }

    @Test
    fun serialLinkConnectsWritesReceivesAndCloses() {
        // The address is given in lowercase; the connected event still arrives and carries the
        // connId that later calls use.
        h.call { btConnect(ADDRESS.lowercase(), null, "s1") }
        val connId = await("btConnection") { it.getString("state") == "connected" }.getString("connId")
        // The test relies on this returning the same shadow socket the app opened, so it can reach
        // that socket's streams.
        val socket = device.createRfcommSocketToServiceRecord(SPP)

        h.call { btWrite(connId, b64("hi"), "w1") }
        assertTrue(await("btWriteResult").getBoolean("success"))
        val sent = ByteArray(2)
        // outputStreamSink holds the bytes btWrite sent; the 2 bytes read back spell "hi".
        shadowOf(socket).outputStreamSink.read(sent)
        assertEquals("hi", String(sent))

        // Bytes pushed into inputStreamFeeder reach the app's reader, which reports them as a
        // Base64 btData event.
        shadowOf(socket).inputStreamFeeder.apply { write("yo".toByteArray()); flush() }
        assertEquals(b64("yo"), await("btData").getString("value"))

        h.call { btDisconnect(connId) }
        val closed = h.lastEvent("btConnection")
        assertEquals("closed", closed.getString("state"))
        // A requested close reports the closed state with an empty error.
        assertEquals("", closed.getString("error"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun scanReportsEachDeviceOnceAndStops() {
        val scanner = adapter.bluetoothLeScanner
        // Two results for the same device, at -40 and -60 dBm, check that the app filters
        // duplicates by device.
        shadowOf(scanner).addScanResult(ScanResult(device, null, -40, 1))
        shadowOf(scanner).addScanResult(ScanResult(device, null, -60, 2))
        h.call { bleStartScan("{\"namePrefix\":\"Sen\"}", "scan") }
        val found = h.events("bleDevice")
        // "Sen" matches "Sensor", and the second result for the same address is dropped, leaving
        // one event.
        assertEquals(1, found.size)
        assertEquals(ADDRESS, found[0].getString("deviceId"))
        assertEquals("Sensor", found[0].getString("name"))

        h.call { bleStartScan(null, "second") }
        assertEquals("busy", h.lastEvent("bleScanResult").getString("error"))
        h.call { bleStopScan() }
        val stopped = h.lastEvent("bleScanResult")
        // Stopping answers the scan's own callbackId, "scan", not the refused "second" request.
        assertEquals("scan", stopped.getString("callbackId"))
        assertEquals("stopped", stopped.getString("message"))
        // An empty callback list shows the app unregistered its scan from the scanner.
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())

        h.call { bleStartScan("{\"allowDuplicates\":true}", "all") }
        // The 3 events are the 1 from the first scan plus both shadow results, since
        // allowDuplicates keeps the repeat.
        assertEquals(3, h.events("bleDevice").size)
    }

    @Test
    fun scanEndsOnTimeoutAndOnFailure() {
        h.call { bleStartScan("{\"timeoutMs\":1000}", "t") }
        // Advancing by exactly the 1,000 ms timeout is enough to end the scan.
        advance(1_000)
        assertEquals("timeout", h.lastEvent("bleScanResult").getString("message"))

        h.call { bleStartScan(null, "f") }
        // single() also checks that exactly one scan callback is registered. Failure code 2 is
        // then reported to it as scan_failed.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(2)
        h.settle()
        val failed = h.lastEvent("bleScanResult")
        assertEquals("f", failed.getString("callbackId"))
        assertEquals("scan_failed", failed.getString("error"))

        // A timeout of 60,001 ms is refused before any scan starts.
        h.call { bleStartScan("{\"timeoutMs\":60001}", "bad") }
        assertEquals("invalid_argument", h.lastEvent("bleScanResult").getString("error"))
    }

    /** Connects and discovers a service with one characteristic carrying a CCCD. */
    private fun connected(): Pair<BluetoothGatt, BluetoothGattCharacteristic> {
        h.call { bleConnect(ADDRESS, "c") }
        // bleConnect must have opened exactly one GATT client on the device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(CHAR, BluetoothGattCharacteristic.PROPERTY_READ or
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The CCCD descriptor is what bleSubscribe writes, as the ENABLE_NOTIFICATION_VALUE check
        // in the subscribe test shows.
        characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        // The connected state reaches the app only through this shadow callback, then through
        // settle.
        shadowOf(gatt).notifyConnection(ADDRESS)
        h.settle()
        assertEquals("connected", h.lastEvent("bleConnection").getString("state"))
        // Discovery answers on bleServicesResult, which gattDiscoversReadsWritesAndDisconnects
        // reads right after this helper.
        h.call { bleDiscover(ADDRESS, "d") }
        return gatt to characteristic
    }

    @Test
    fun gattDiscoversReadsWritesAndDisconnects() {
        val (gatt, characteristic) = connected()
        val services = h.lastEvent("bleServicesResult").getJSONArray("services")
        assertEquals(CHAR.toString(), services.getJSONObject(0).getJSONArray("characteristics").getJSONObject(0).getString("uuid"))

        @Suppress("DEPRECATION")
        characteristic.value = "abc".toByteArray()
        h.call { bleRead(ADDRESS, SERVICE.toString(), CHAR.toString(), "r") }
        assertEquals(b64("abc"), h.lastEvent("bleReadResult").getString("value"))

        h.call { bleWrite(ADDRESS, SERVICE.toString(), CHAR.toString(), b64("on"), true, "w") }
        assertTrue(h.lastEvent("bleWriteResult").getBoolean("success"))
        // The two writes differ only in the boolean argument. Both are answered on bleWriteResult,
        // and latestWrittenBytes holds the bytes of the second.
        h.call { bleWrite(ADDRESS, SERVICE.toString(), CHAR.toString(), b64("off"), false, "w2") }
        assertEquals("w2", h.lastEvent("bleWriteResult").getString("callbackId"))
        assertEquals("off", String(shadowOf(gatt).latestWrittenBytes))

        h.call { bleDisconnect(ADDRESS) }
        assertEquals("disconnected", h.lastEvent("bleConnection").getString("state"))
        // Disconnecting also closes the GATT client, not just the link.
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun gattSubscribesNotifiesUnsubscribesAndSetsMtu() {
        val (gatt, characteristic) = connected()
        // Lets the shadow accept the notification request, after which the app writes the CCCD.
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        h.call { bleSubscribe(ADDRESS, SERVICE.toString(), CHAR.toString(), "sub") }
        assertTrue(h.lastEvent("bleSubscribeResult").getBoolean("subscribed"))
        assertTrue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(shadowOf(gatt).latestWrittenBytes))

        // Calling the registered callback directly stands in for a notification arriving; settle
        // then delivers it as bleNotification.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, "42".toByteArray())
        h.settle()
        assertEquals(b64("42"), h.lastEvent("bleNotification").getString("value"))

        h.call { bleUnsubscribe(ADDRESS, SERVICE.toString(), CHAR.toString(), "unsub") }
        val off = h.lastEvent("bleSubscribeResult")
        assertTrue(off.getBoolean("success"))
        assertFalse(off.getBoolean("subscribed"))

        h.call { bleRequestMtu(ADDRESS, 185, "mtu") }
        assertEquals(185, h.lastEvent("bleMtuResult").getInt("mtu"))
        // An MTU of 600 is refused, while 185 is accepted and echoed back.
        h.call { bleRequestMtu(ADDRESS, 600, "big") }
        assertEquals("invalid_argument", h.lastEvent("bleMtuResult").getString("error"))
    }

    @Test
    fun gattRunsOneOperationAtATime() {
        connected()
        // No value: the stack takes the read but never answers, so the write waits behind it.
        h.call { bleRead(ADDRESS, SERVICE.toString(), CHAR.toString(), "slow") }
        h.call { bleWrite(ADDRESS, SERVICE.toString(), CHAR.toString(), b64("x"), true, "queued") }
        assertTrue(h.events("bleWriteResult").isEmpty())
        // The 10 s advance lets the stalled read time out, and the queued write then runs and
        // succeeds within the same settle.
        advance(10_000)
        assertEquals("timeout", h.lastEvent("bleReadResult").getString("error"))
        assertTrue(h.lastEvent("bleWriteResult").getBoolean("success"))
    }

    @Test
    fun unknownDevicesAndLinksAreRefused() {
        // A malformed address is refused before any connection attempt.
        h.call { bleConnect("not-a-mac", "c") }
        assertEquals("invalid_argument", h.lastEvent("bleConnection").getString("error"))
        h.call { bleRead(ADDRESS, SERVICE.toString(), CHAR.toString(), "r") }
        // Reading before any connection is answered not_connected, not not_found.
        assertEquals("not_connected", h.lastEvent("bleReadResult").getString("error"))
        h.call { btWrite("9", b64("x"), "w") }
        // "9" names no open serial link. await is used because serial answers may come from
        // another thread.
        assertEquals("not_found", await("btWriteResult").getString("error"))
        h.call { btDisconnect("9") }
        assertEquals("not_found", h.lastEvent("btConnection").getString("error"))

        connected()
        // A characteristic UUID absent from the discovered service gives not_found.
        h.call { bleRead(ADDRESS, SERVICE.toString(), UUID.randomUUID().toString(), "r2") }
        assertEquals("not_found", h.lastEvent("bleReadResult").getString("error"))
    }

    @Test
    fun refusedPermissionsAnswerEachCall() {
        shadowOf(RuntimeEnvironment.getApplication())
            .denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Asked before and no rationale due: the broker reports a permanent refusal without asking.
        h.activity.getSharedPreferences("lorradex_permission_asked", Context.MODE_PRIVATE).edit()
            .putBoolean(Manifest.permission.BLUETOOTH_CONNECT, true)
            .putBoolean(Manifest.permission.BLUETOOTH_SCAN, true).commit()
        // Each of the four calls answers its own event with the refusal, and no GATT client is
        // opened, as checked below.
        h.call { btBondedDevices("b") }
        h.call { bleConnect(ADDRESS, "c") }
        h.call { bleStartScan(null, "s") }
        h.call { btConnect(ADDRESS, null, "spp") }
        for (name in listOf("btBondedDevicesResult", "bleConnection", "bleScanResult", "btConnection")) {
            assertEquals(name, "permission_permanently_denied", h.lastEvent(name).getString("error"))
        }
        assertTrue(shadowOf(device).bluetoothGatts.isEmpty())
    }

    @Test
    fun destroyStopsTheScanAndClosesLinks() {
        val (gatt, _) = connected()
        h.call { bleStartScan(null, "s") }
        // Destroying the activity must close the GATT client and unregister the running scan.
        h.controller.pause().stop().destroy()
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    /**
     * SERVICE, CHAR and CCCD build the shadow service in connected(); SPP is the service record
     * used for the serial socket lookup.
     */
    private companion object {
        const val ADDRESS = "00:11:22:33:AA:BB"
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val CHAR: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
