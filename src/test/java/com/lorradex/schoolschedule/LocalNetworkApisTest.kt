/*
 * Runs the local network bridge calls against real loopback sockets and Robolectric's NsdManager
 * shadow. Each test makes calls through the harness and then polls with await. await settles the
 * main looper until an event of the given name passes a filter, since socket work finishes on io
 * threads. The TCP and UDP tests check data in both directions and how closing is reported. The
 * policy test checks which addresses count as private, which inputs are refused, and the cap of
 * four sockets. The NSD test drives the discovery and service-info callbacks by hand to check that
 * each endpoint is reported once.
 */
package com.lorradex.schoolschedule

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Base64
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** TCP, UDP (on loopback only) and NSD discovery through the registered bridge. */
@RunWith(RobolectricTestRunner::class)
class LocalNetworkApisTest {
    private lateinit var h: AppHarness
    private val loopback = InetAddress.getByName("127.0.0.1")

    @Before
    fun start() {
        h = AppHarness().loadPage()
    }

    /**
     * Payloads cross the bridge as base64 without line breaks, in both directions.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    private fun text(event: JSONObject) = String(Base64.decode(event.getString("value"), Base64.NO_WRAP))

    /** Runs the main looper until [name] has an event that [match] accepts; io threads post late. */
    private fun await(name: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        repeat(1000) {
            h.events(name).lastOrNull(match)?.let { return it }
            h.settle(1)
        }
        error("no matching $name event in ${h.scripts}")
    }

    @Test
    fun tcpCarriesDataBothWays() {
        // Port 0 lets the system choose a free port, and the backlog is 1.
        ServerSocket(0, 1, loopback).use { server ->
            h.call { tcpConnect("127.0.0.1", server.localPort, "t1") }
            server.accept().use { peer ->
                val id = await("tcpConnection") { it.getString("state") == "connected" }.getInt("id")
                peer.getOutputStream().write("hello".toByteArray())
                assertEquals("hello", text(await("tcpData") { it.getInt("id") == id }))

                h.call { tcpSend(id, b64("ping"), "s1") }
                assertTrue(await("tcpSendResult") { it.getString("callbackId") == "s1" }.getBoolean("success"))
                val got = ByteArray(4)
                peer.getInputStream().read(got)
                assertEquals("ping", String(got))

                // Closing reports a closed state with an empty error, and the peer then reads end
                // of stream (-1).
                h.call { tcpClose(id) }
                assertEquals("", await("tcpConnection") { it.getString("state") == "closed" }.getString("error"))
                assertEquals(-1, peer.getInputStream().read())
                // The connection reported closed once; a second close finds nothing.
                h.call { tcpClose(id) }
                assertEquals("not_found", h.lastEvent("tcpConnection").getString("error"))
            }
        }
    }

    @Test
    fun udpListensAndSends() {
        // Finds a free port by binding a socket and closing it, then listens on that port.
        val port = DatagramSocket(0, loopback).use { it.localPort }
        h.call { udpListen(port, "u1") }
        assertTrue(await("udpListenResult").getBoolean("success"))
        DatagramSocket(0, loopback).use { sender ->
            sender.send(DatagramPacket("beep".toByteArray(), 4, InetSocketAddress(loopback, port)))
            val data = await("udpData")
            assertEquals("beep", text(data))
            // Each datagram event carries the sender's address and port.
            assertEquals("127.0.0.1", data.getString("from"))
            assertEquals(sender.localPort, data.getInt("fromPort"))
        }
        h.call { udpClose(port) }
        // udpClose answers with a udpClosed event whose error is empty on success.
        assertEquals("", await("udpClosed").getString("error"))

        DatagramSocket(0, loopback).use { receiver ->
            receiver.soTimeout = 5_000
            h.call { udpSend("127.0.0.1", receiver.localPort, b64("hi"), "u2") }
            assertTrue(await("udpSendResult").getBoolean("success"))
            val packet = DatagramPacket(ByteArray(16), 16)
            receiver.receive(packet)
            assertEquals("hi", String(packet.data, 0, packet.length))
        }
    }

    @Test
    fun onlyPrivateAddressesAndFourSocketsAreAllowed() {
        // These count as private: 10/8, both ends of 172.16/12, 192.168/16, link-local 169.254/16,
        // loopback, IPv6 loopback, fe80:: link-local, the fd unique-local prefix, and IPv4-mapped
        // private addresses.
        for (address in listOf("10.1.2.3", "172.16.0.1", "172.31.255.255", "192.168.1.20", "169.254.0.9", "127.0.0.1",
            "::1", "fe80::1", "fd12::1", "::ffff:192.168.0.1")) {
            assertTrue(address, LocalAddressPolicy.isPrivate(InetAddress.getByName(address)))
        }
        // Addresses just outside the ranges are public, such as 172.32 and 192.169. So are shared
        // 100.64 space, the IPv6 documentation prefix, the deprecated fec0:: site-local prefix,
        // and an IPv4-mapped public address.
        for (address in listOf("8.8.8.8", "172.32.0.1", "192.169.0.1", "100.64.0.1", "2001:db8::1", "fec0::1", "::ffff:1.1.1.1")) {
            assertFalse(address, LocalAddressPolicy.isPrivate(InetAddress.getByName(address)))
        }

        // Public addresses are refused before any packet leaves.
        h.call { tcpConnect("8.8.8.8", 53, "t1") }
        assertEquals("not_private_address", await("tcpConnection") { it.getString("callbackId") == "t1" }.getString("error"))
        h.call { udpSend("1.1.1.1", 53, b64("x"), "u1") }
        assertEquals("not_private_address", await("udpSendResult") { it.getString("callbackId") == "u1" }.getString("error"))
        // An empty host and port 0 fail validation at once, so lastEvent can read them without
        // waiting.
        h.call { tcpConnect("", 80, "t2") }
        assertEquals("invalid_argument", h.lastEvent("tcpConnection").getString("error"))
        h.call { udpSend("127.0.0.1", 0, b64("x"), "u2") }
        assertEquals("invalid_argument", h.lastEvent("udpSendResult").getString("error"))
        // A connection id that was never opened answers not_found.
        h.call { tcpSend(99, b64("x"), "s1") }
        assertEquals("not_found", await("tcpSendResult").getString("error"))

        // Connections, listeners and connects in flight share a cap of four.
        val ports = (1..4).map { DatagramSocket(0, loopback).use { it.localPort } }
        ports.forEachIndexed { i, port -> h.call { udpListen(port, "l$i") } }
        repeat(4) { i -> assertTrue(await("udpListenResult") { it.getString("callbackId") == "l$i" }.getBoolean("success")) }
        // With four listeners held, both another listen and a TCP connect answer busy.
        h.call { udpListen(ports[0], "again") }
        assertEquals("busy", h.lastEvent("udpListenResult").getString("error"))
        h.call { tcpConnect("127.0.0.1", 9, "t3") }
        assertEquals("busy", h.lastEvent("tcpConnection").getString("error"))
        ports.forEach { port -> h.call { udpClose(port) } }
    }

    @Test
    fun nsdDiscoveryReportsEachResolvedServiceOnce() {
        // The trailing dot in the type is accepted, and the listener is registered under the type
        // without it.
        h.call { nsdDiscover("_ipp._tcp.", "n1") }
        val nsd = shadowOf(h.activity.getSystemService(NsdManager::class.java))
        val listener = nsd.getDiscoveryListeners("_ipp._tcp")!!.single()
        val found = NsdServiceInfo().apply { serviceName = "Printer"; serviceType = "_ipp._tcp" }
        listener.onServiceFound(found)
        h.settle()
        val resolved = NsdServiceInfo().apply {
            serviceName = "Printer"
            serviceType = "_ipp._tcp."
            port = 631
            // The IPv4 address is reported as the host even though the link-local IPv6 address is
            // listed first.
            hostAddresses = listOf(InetAddress.getByName("fe80::2"), InetAddress.getByName("192.168.1.20"))
            setAttribute("rp", "ipp/print")
            // A TXT key with no value is reported as an empty string.
            setAttribute("color", null as String?)
        }
        val info = nsd.getServiceInfoCallbacks(found)!!.single()
        info.onServiceUpdated(resolved)
        h.settle()
        // Once the service is resolved, its service-info callback is unregistered.
        assertTrue(nsd.getServiceInfoCallbacks(found).isNullOrEmpty())
        val service = h.lastEvent("nsdService")
        assertEquals("n1", service.getString("callbackId"))
        // The type is reported without the trailing dot that the resolved info carried.
        assertEquals("_ipp._tcp", service.getString("type"))
        assertEquals("192.168.1.20", service.getString("host"))
        assertEquals(631, service.getInt("port"))
        assertEquals("ipp/print", service.getJSONObject("txt").getString("rp"))
        assertEquals("", service.getJSONObject("txt").getString("color"))
        // The same endpoint found again is not reported twice.
        listener.onServiceFound(found)
        h.settle()
        nsd.getServiceInfoCallbacks(found)!!.single().onServiceUpdated(resolved)
        h.settle()
        assertEquals(1, h.events("nsdService").size)

        // Only one discovery runs at a time, so a second answers busy. Stopping a callback id that
        // never started answers not_found.
        h.call { nsdDiscover("_http._tcp", "n2") }
        assertEquals("busy", h.lastEvent("nsdResult").getString("error"))
        h.call { nsdStop("n2") }
        assertEquals("not_found", h.lastEvent("nsdResult").getString("error"))
        h.call { nsdStop("n1") }
        assertTrue(h.lastEvent("nsdResult").getBoolean("success"))
        assertTrue(nsd.getDiscoveryListeners("_ipp._tcp").isNullOrEmpty())
        // A type with neither an underscore prefix nor a protocol part, such as ipp, is refused.
        h.call { nsdDiscover("ipp", "n3") }
        assertEquals("invalid_argument", h.lastEvent("nsdResult").getString("error"))
    }
}
