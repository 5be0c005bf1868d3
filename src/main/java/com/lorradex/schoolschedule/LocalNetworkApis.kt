package com.lorradex.schoolschedule

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors

/**
 * On-device network features: TCP and UDP sockets, mDNS/Bonjour service
 * discovery, and Wi-Fi connection info.
 *
 * Sockets only reach addresses that [LocalAddressPolicy] accepts as private,
 * and only datagrams from such addresses are delivered. A shared counter caps
 * open connections, listening sockets and in-flight connects, so a runaway
 * page cannot exhaust the app's file-descriptor table.
 */
class LocalNetworkApis(
    private val activity: WebViewActivity,
    /** Delivers a named event with its payload to the page. */
    private val emit: (String, JSONObject) -> Unit,
    /** Runs a block on the UI thread. */
    private val runOnUi: (() -> Unit) -> Unit,
) {
    class Connection(val id: Int, val socket: Socket)

    /**
     * One running NSD scan: its resolve queue, the API 34+ callbacks still registered, and the
     * endpoints already reported.
     */
    class Discovery(val callbackId: String, val type: String, val multicast: WifiManager.MulticastLock?) {
        lateinit var nsd: NsdManager
        lateinit var listener: NsdManager.DiscoveryListener
        /**
         * Keys of name, host and port already delivered.
         */
        val seen = HashSet<String>()
        val queue = ArrayList<NsdServiceInfo>()
        /**
         * True while a pre-API 34 resolve is running.
         */
        var resolving = false
        var timeout: Runnable? = null
        val callbacks = ArrayList<NsdManager.ServiceInfoCallback>()
    }

    // Connects, reads and sends block on the network, so they run on a cached
    // pool of daemon threads.
    private val io = Executors.newCachedThreadPool(LocalNetworkThreadFactory())

    /**
     * Posts the scan timeout on the UI thread, where all other discovery state changes.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ------------------------------- state ----------------------------------

    private val lock = Any()
    /**
     * Ids start at 1 because failure events carry id 0.
     */
    private var nextId = 1
    private var pendingConnects = 0
    /**
     * connections, udpListeners, pendingConnects, nextId and closed are guarded by lock.
     */
    private val connections = HashMap<Int, Connection>()
    private val udpListeners = HashMap<Int, DatagramSocket>()
    private var discovery: Discovery? = null
    // So a connect that lands after destroy cannot leak its socket.
    private var closed = false

    // ------------------------------ access ----------------------------------

    private fun declared(permission: String): Boolean = activity.permissionBroker.isDeclared(permission)

    /**
     * From API [LOCAL_NETWORK_SDK], when ACCESS_LOCAL_NETWORK is declared, asks
     * for it on the UI thread first; otherwise [allowed] runs at once.
     *
     * [allowed] runs when the access may proceed; [failed] runs with the error
     * instead when the permission is refused. A caller that already holds a
     * slot must release it on the failure path.
     */
    private fun withLocalNetwork(failed: (error: String) -> Any?, allowed: () -> Any?) {
        // Below the SDK level, or without the declaration, no runtime prompt exists and access
        // proceeds at once.
        if (Build.VERSION.SDK_INT < LOCAL_NETWORK_SDK || !declared(ACCESS_LOCAL_NETWORK)) {
            allowed()
            return
        }
        runOnUi(ApiInvokeThunk(this, allowed, failed, 8) as () -> Unit)
    }

    fun ensureLocalNetworkPermission(allowed: () -> Any?, failed: (error: String) -> Any?) {
        // A result other than the three named ones, including a missing entry, counts as
        // denied.
        activity.permissionBroker.ensure(listOf(ACCESS_LOCAL_NETWORK)) { results ->
            when (results[ACCESS_LOCAL_NETWORK]) {
                "granted" -> allowed()
                "cancelled" -> failed("cancelled")
                "permanently_denied" -> failed("permission_permanently_denied")
                else -> failed("permission_denied")
            }
        }
    }

    // ---------------------------------------------------------------------
    // TCP
    // ---------------------------------------------------------------------

    fun tcpConnect(rawHost: String?, port: Int, callbackId: String) {
        if (!declared(INTERNET)) {
            tcpFailed(callbackId, "not_declared")
            return
        }
        val host = rawHost?.trim().orEmpty()
        if (host.isEmpty() || host.length > MAX_HOST_LENGTH || port !in 1..65535) {
            tcpFailed(callbackId, "invalid_argument")
            return
        }
        if (!reserveSlot()) {
            tcpFailed(callbackId, "busy")
            return
        }
        // udpSend reserves no slot, but this path holds one, so a refused permission must release
        // it.
        withLocalNetwork(LocalNetworkTask(this, 2, callbackId) as (String) -> Any?, ApiLookupTask(this, host, port, callbackId, 1))
    }

    fun scheduleTcpConnect(host: String, port: Int, callbackId: String) {
        io.execute(LocalNetworkRunnable(this, host, port, callbackId, 1))
    }

    // Frees the reserved slot and reports the failed connect.
    private fun connectFailed(callbackId: String, error: String) {
        releaseSlot()
        emit("tcpConnection", JSONObject()
            .put("callbackId", callbackId).put("id", 0).put("state", "failed").put("error", error))
    }

    fun connectOnIo(host: String, port: Int, callbackId: String) {
        // Resolve, then insist the result is a private address: this is the
        // boundary that keeps the bridge off networks it was not meant for.
        val addresses = resolveOnIo(host)
        if (addresses.isEmpty()) {
            connectFailed(callbackId, "connection_failed")
            return
        }
        // Every resolved address must be private. A name with one private and one public address
        // is refused outright, so the loop below can never fall through to a public address.
        if (addresses.any { !LocalAddressPolicy.isPrivate(it) }) {
            connectFailed(callbackId, "not_private_address")
            return
        }

        var socket: Socket? = null
        var error = "connection_failed"
        // Each address is tried in turn with its own timeout. The error stays "timeout" once any
        // attempt timed out, even if a later one fails another way.
        for (address in addresses) {
            val attempt = Socket()
            try {
                attempt.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS)
                socket = attempt
                break
            } catch (timeout: SocketTimeoutException) {
                error = "timeout"
                closeQuietly(attempt)
            } catch (ignored: Exception) {
                closeQuietly(attempt)
            }
        }
        val connected = socket
        if (connected == null) {
            connectFailed(callbackId, error)
            return
        }

        // The reserved slot becomes a counted connection under one lock. After onDestroy has set
        // pendingConnects to 0 and closed, nothing is decremented and the socket is dropped.
        val connection = synchronized(lock) {
            if (closed) return@synchronized null
            pendingConnects--
            Connection(nextId++, connected).also { connections[it.id] = it }
        }
        // Destroy has already run: the socket is closed without an event, since the page is gone.
        if (connection == null) {
            closeQuietly(connected)
            return
        }
        // "connected" is emitted before the reader starts, so the page never sees data for an id
        // it has not been told about.
        emit("tcpConnection",
            JSONObject().put("callbackId", callbackId).put("id", connection.id).put("state", "connected").put("error", ""))
        startReader(connection)
    }

    private fun startReader(connection: Connection) {
        io.execute(ApiEventRunnable(connection, this, 2))
    }

    fun readLoop(connection: Connection) {
        // One buffer serves the whole loop; each chunk is base64-encoded before the next read
        // overwrites it.
        val buffer = ByteArray(READ_CHUNK)
        var error = ""
        try {
            val stream = connection.socket.getInputStream()
            while (true) {
                val read = stream.read(buffer)
                // A negative count is end of stream: the peer closed, and the connection ends
                // with an empty error.
                if (read < 0) break
                if (read > 0) {
                    emit("tcpData", JSONObject()
                        .put("id", connection.id)
                        .put("value", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)))
                }
            }
        } catch (failed: Exception) {
            error = "io_failed"
        }
        // When tcpClose or a failed send already removed the connection, this finds nothing to
        // own and emits nothing, so each connection reports "closed" once.
        closeConnection(connection, error)
    }

    fun tcpSend(id: Int, base64: String?, callbackId: String) {
        io.execute(LocalNetworkRunnable(this, base64, id, callbackId, 0))
    }

    fun tcpSendOnIo(id: Int, base64: String?, callbackId: String) {
        // The connection may close between this lookup and the write; the write then throws
        // and is reported as "io_failed".
        val connection = synchronized(lock) { connections[id] }
        if (connection == null) {
            tcpSendResult(callbackId, id, "not_found")
            return
        }
        val value = base64.orEmpty()
        // Checked before decoding so an oversized string is never decoded into memory. Every 4
        // base64 characters give at most 3 bytes, so the cap bounds a payload at 22,369,624 /
        // 4 × 3 = 16,777,218 bytes.
        if (value.length > maxBase64Chars()) {
            tcpSendResult(callbackId, id, "file_too_large")
            return
        }
        val bytes = decodeOrNull(value)
        if (bytes == null || bytes.isEmpty()) {
            tcpSendResult(callbackId, id, "invalid_argument")
            return
        }
        try {
            // Sends run on a pool, so two sends on one connection can overlap; locking the
            // connection keeps their bytes from interleaving on the stream.
            synchronized(connection) {
                val stream = connection.socket.getOutputStream()
                stream.write(bytes)
                stream.flush()
            }
            emit("tcpSendResult",
                JSONObject().put("callbackId", callbackId).put("id", id).put("success", true).put("error", ""))
        } catch (failed: Exception) {
            tcpSendResult(callbackId, id, "io_failed")
            closeConnection(connection, "io_failed")
        }
    }

    private fun tcpSendResult(callbackId: String, id: Int, error: String) {
        emit("tcpSendResult", JSONObject().put("callbackId", callbackId).put("id", id).put("success", false).put("error", error))
    }

    fun tcpClose(id: Int) {
        // Closing the socket ends the reader, which then finds the entry gone and emits nothing.
        val connection = synchronized(lock) { connections.remove(id) }
        if (connection == null) {
            emit("tcpConnection", JSONObject().put("callbackId", "").put("id", id).put("state", "closed").put("error", "not_found"))
            return
        }
        closeQuietly(connection.socket)
        emit("tcpConnection", JSONObject().put("callbackId", "").put("id", id).put("state", "closed").put("error", ""))
    }

    private fun closeConnection(connection: Connection, error: String) {
        // Removal from the map is the ownership test: whichever caller removes the entry closes
        // the socket and sends the event.
        val owned = synchronized(lock) { connections.remove(connection.id) != null }
        if (!owned) return
        closeQuietly(connection.socket)
        emit("tcpConnection",
            JSONObject().put("callbackId", "").put("id", connection.id).put("state", "closed").put("error", error))
    }

    // ---------------------------------------------------------------------
    // UDP
    // ---------------------------------------------------------------------

    fun udpSend(rawHost: String?, port: Int, base64: String?, callbackId: String) {
        if (!declared(INTERNET)) {
            udpSendResult(callbackId, "not_declared")
            return
        }
        val host = rawHost?.trim().orEmpty()
        if (host.isEmpty() || host.length > MAX_HOST_LENGTH || port !in 1..65535) {
            udpSendResult(callbackId, "invalid_argument")
            return
        }
        withLocalNetwork(failed = LocalNetworkTask(this, 1, callbackId) as (String) -> Any?) {
            io.execute(ApisRunnable(this, host, port, callbackId, base64.orEmpty(), 0))
        }
    }

    fun udpSendResult(callbackId: String, error: String) {
        emit("udpSendResult", JSONObject().put("callbackId", callbackId).put("success", error.isEmpty()).put("error", error))
    }

    fun sendUdpOnIo(host: String, port: Int, base64: String, callbackId: String) {
        if (base64.length > maxBase64Chars()) {
            udpSendResult(callbackId, "file_too_large")
            return
        }
        val payload = decodeOrNull(base64)
        if (payload == null || payload.isEmpty()) {
            udpSendResult(callbackId, "invalid_argument")
            return
        }
        // A datagram larger than 65,507 bytes cannot be sent over IPv4, so it is refused before
        // any lookup.
        if (payload.size > MAX_UDP_PAYLOAD) {
            udpSendResult(callbackId, "file_too_large")
            return
        }
        val addresses = resolveOnIo(host)
        if (addresses.isEmpty()) {
            udpSendResult(callbackId, "connection_failed")
            return
        }
        if (addresses.any { !LocalAddressPolicy.isPrivate(it) }) {
            udpSendResult(callbackId, "not_private_address")
            return
        }
        try {
            DatagramSocket().use { socket ->
                // Allows sending to a broadcast address.
                socket.broadcast = true
                // Only the first resolved address receives the datagram.
                socket.send(DatagramPacket(payload, payload.size, InetSocketAddress(addresses[0], port)))
            }
            emit("udpSendResult", JSONObject().put("callbackId", callbackId).put("success", true).put("error", ""))
        } catch (failed: Exception) {
            udpSendResult(callbackId, "io_failed")
        }
    }

    fun udpListen(port: Int, callbackId: String) {
        if (!declared(INTERNET)) {
            udpListenFailed(callbackId, port, "not_declared")
            return
        }
        if (port !in 1..65535) {
            udpListenFailed(callbackId, port, "invalid_argument")
            return
        }
        if (!reserveSlot(forListener = port)) {
            udpListenFailed(callbackId, port, "busy")
            return
        }
        withLocalNetwork(failed = ConsentCallback(this, port, callbackId) as (String) -> Any?) {
            io.execute { listenOnIo(port, callbackId) }
        }
    }

    fun udpListenFailed(callbackId: String, port: Int, error: String) {
        emit("udpListenResult", JSONObject().put("callbackId", callbackId).put("port", port).put("success", false).put("error", error))
    }

    private fun listenOnIo(port: Int, callbackId: String) {
        val socket = try {
            // An unbound socket, then bound to the wildcard address, so datagrams to this port on
            // any interface arrive.
            DatagramSocket(null).apply { bind(InetSocketAddress(port)) }
        } catch (failed: Exception) {
            // The bind failed, so the slot reserved in udpListen is given back.
            releaseSlot()
            udpListenFailed(callbackId, port, "start_failed")
            return
        }
        val registered = synchronized(lock) {
            if (closed) return@synchronized false
            // The reserved slot now counts as a registered listener.
            pendingConnects--
            udpListeners[port] = socket
            true
        }
        if (!registered) {
            closeQuietly(socket)
            return
        }
        // Success is reported before the first receive, so "udpData" never precedes it.
        emit("udpListenResult", JSONObject().put("callbackId", callbackId).put("port", port).put("success", true).put("error", ""))

        val buffer = ByteArray(MAX_UDP_PAYLOAD)
        var error = ""
        try {
            while (!socket.isClosed) {
                // A fresh packet each pass matters: receive shrinks a packet's length to the
                // datagram it got, so a reused packet would truncate every later, larger datagram.
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                val from = packet.address ?: continue
                // Only deliver datagrams from the private network; anything
                // else is dropped before it reaches the page.
                if (!LocalAddressPolicy.isPrivate(from)) continue
                emit("udpData", JSONObject()
                    .put("port", port)
                    .put("from", from.hostAddress?.substringBefore('%').orEmpty())
                    .put("fromPort", packet.port)
                    .put("value", Base64.encodeToString(buffer, 0, packet.length, Base64.NO_WRAP)))
            }
        } catch (failed: Exception) {
            // A closed socket means udpClose or onDestroy ended the loop, which is not an error.
            if (!socket.isClosed) error = "io_failed"
        }
        closeUdp(port, socket, error)
    }

    fun udpClose(port: Int) {
        // The socket stays in the map here; closeUdp removes it, and the receive loop that then
        // fails finds it gone and sends no second "udpClosed".
        val socket = synchronized(lock) { udpListeners[port] }
        if (socket == null) {
            emit("udpClosed", JSONObject().put("port", port).put("error", "not_found"))
            return
        }
        closeUdp(port, socket, "")
    }

    private fun closeUdp(port: Int, socket: DatagramSocket, error: String) {
        val owned = synchronized(lock) {
            // Identity, not just the port, decides ownership, so a stale close from an old receive
            // loop cannot remove a newer listener bound to the same port.
            if (udpListeners[port] !== socket) return@synchronized false
            udpListeners.remove(port)
            true
        }
        closeQuietly(socket)
        if (owned) emit("udpClosed", JSONObject().put("port", port).put("error", error))
    }

    // ---------------------------------------------------------------------
    // mDNS / DNS-SD
    // ---------------------------------------------------------------------

    fun nsdDiscover(serviceType: String?, callbackId: String) {
        if (!declared(CHANGE_WIFI_MULTICAST_STATE)) {
            nsdResult(callbackId, false, "not_declared")
            return
        }
        // A trailing dot is dropped, e.g. "_http._tcp." becomes "_http._tcp".
        val type = serviceType?.trim()?.trimEnd('.').orEmpty()
        // The service name after the underscore must be 1 to 15 letters, digits or hyphens.
        if (!SERVICE_TYPE.matches(type)) {
            nsdResult(callbackId, false, "invalid_argument")
            return
        }
        // Browsing the local network can require the Local Network permission.
        withLocalNetwork(LocalNetworkTask(this, 0, callbackId) as (String) -> Any?, LocalNetworkStringTask(this, type, 0, callbackId))
    }

    fun startDiscoveryOnUi(type: String, callbackId: String) {
        runOnUi(LocalNetworkStringTask(this, type, 1, callbackId) as () -> Unit)
    }

    fun nsdResult(callbackId: String, success: Boolean, error: String) {
        emit("nsdResult", JSONObject().put("callbackId", callbackId).put("success", success).put("error", error))
    }

    fun startDiscovery(type: String, callbackId: String) {
        // One scan at a time; a second request is refused while one runs.
        if (discovery != null) {
            nsdResult(callbackId, false, "busy")
            return
        }
        val nsd = activity.getSystemService(Context.NSD_SERVICE) as? NsdManager
        if (nsd == null) {
            nsdResult(callbackId, false, "unsupported")
            return
        }

        // Multicast DNS is dropped on some devices while Wi-Fi is in power
        // save mode, so hold a multicast lock for the life of the scan.
        val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Not reference-counted, so one release frees the lock however many times it was acquired.
        val multicast = wifi?.createMulticastLock("lorradex_nsd")?.apply { setReferenceCounted(false) }
        try {
            multicast?.acquire()
        } catch (denied: SecurityException) {
            Log.w(TAG, "multicast lock refused", denied)
            // A refused multicast lock is reported as "not_declared", the same as a missing
            // declaration.
            nsdResult(callbackId, false, "not_declared")
            return
        }

        val active = Discovery(callbackId, type, multicast)
        active.nsd = nsd
        active.listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onServiceFound(info: NsdServiceInfo) {
                // Results from a scan that has since stopped or been replaced are dropped.
                runOnUi(NsdDiscoveryTask(this@LocalNetworkApis, active, info) as () -> Unit)
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                // Lost services are not reported.
            }

            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                runOnUi(NetworkDiscoveryTask(this@LocalNetworkApis, active) as () -> Unit)
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "NSD stop failed: $errorCode")
            }
        }
        // Set before the scan starts so callbacks posted to the UI thread pass the identity check.
        discovery = active

        try {
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, active.listener)
        } catch (failed: Exception) {
            Log.w(TAG, "NSD discovery failed to start", failed)
            // The scan never started, so the slot and the multicast lock are given back.
            discovery = null
            releaseMulticast(multicast)
            nsdResult(callbackId, false, "start_failed")
            return
        }

        // A scan that runs its full window ends as a success, not an error.
        val timeout = ApiEventRunnable(this, active, 3)
        active.timeout = timeout
        mainHandler.postDelayed(timeout, NSD_WINDOW_MS)
    }

    fun handleServiceFound(active: Discovery, info: NsdServiceInfo) {
        if (discovery === active) resolve(active, info)
    }

    /** Resolves one found service. UI thread. */
    @Suppress("DEPRECATION")
    private fun resolve(active: Discovery, info: NsdServiceInfo) {
        // From API 34 each service gets its own info callback, with no queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            resolveWithCallback(active, info)
            return
        }
        // Platform NSD resolves one service at a time: queue the rest.
        active.queue.add(info)
        resolveNext(active)
    }

    @Suppress("DEPRECATION")
    fun resolveNext(active: Discovery) {
        // Only one resolve runs at a time; a finished or failed resolve starts the next.
        if (active.resolving || active.queue.isEmpty()) return
        val info = active.queue.removeAt(0)
        active.resolving = true
        try {
            active.nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) {
                    // After the scan stops the queue is empty, so this ends the chain.
                    runOnUi(NetworkDiscoveryTask(active, this@LocalNetworkApis) as () -> Unit)
                }

                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    runOnUi(NsdDiscoveryTask(active, this@LocalNetworkApis, resolved) as () -> Unit)
                }
            })
        } catch (failed: Exception) {
            // A resolve that throws must not wedge the queue behind it.
            Log.w(TAG, "NSD resolve failed", failed)
            active.resolving = false
            resolveNext(active)
        }
    }

    fun handleServiceResolved(active: Discovery, resolved: NsdServiceInfo) {
        active.resolving = false
        // The resolve finished after its scan ended, so the result is dropped but
        // the queue still advances.
        if (discovery === active) deliver(active, resolved)
        resolveNext(active)
    }

    /**
     * Android 14+ resolve: registers a service info callback that delivers the
     * first update and then unregisters itself. UI thread.
     */
    @SuppressLint("NewApi")
    private fun resolveWithCallback(active: Discovery, info: NsdServiceInfo) {
        val callback = object : NsdManager.ServiceInfoCallback {
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                Log.w(TAG, "NSD service info callback failed: $errorCode")
            }

            override fun onServiceUpdated(updated: NsdServiceInfo) {
                runOnUi(ApiCallThunk(active, this, this@LocalNetworkApis, updated, 2) as () -> Unit)
            }

            override fun onServiceLost() {}

            override fun onServiceInfoCallbackUnregistered() {}
        }
        active.callbacks.add(callback)
        try {
            active.nsd.registerServiceInfoCallback(info, ContextCompat.getMainExecutor(activity), callback)
        } catch (failed: Exception) {
            Log.w(TAG, "NSD service info callback refused", failed)
            // Removed again so stopping the scan does not unregister a callback that was never
            // registered.
            active.callbacks.remove(callback)
        }
    }

    @SuppressLint("NewApi")
    fun deliverResolved(active: Discovery, callback: NsdManager.ServiceInfoCallback, updated: NsdServiceInfo) {
        // Stop now even if the scan already ended: this callback
        // must not outlive the discovery it was registered from.
        if (active.callbacks.remove(callback)) {
            try {
                active.nsd.unregisterServiceInfoCallback(callback)
            } catch (ignored: Exception) {
            }
        }
        if (discovery === active) deliver(active, updated)
    }

    private fun deliver(active: Discovery, info: NsdServiceInfo) {
        val host = hostOf(info)
        // A service can resolve more than once; report each endpoint once.
        if (!active.seen.add("${info.serviceName.orEmpty()}|$host|${info.port}")) return
        val txt = JSONObject()
        // A key without a value is reported as "", and values are decoded as UTF-8.
        info.attributes?.forEach { (key, value) ->
            txt.put(key, if (value == null) "" else String(value, Charsets.UTF_8))
        }
        emit("nsdService", JSONObject()
            .put("callbackId", active.callbackId)
            .put("name", info.serviceName.orEmpty())
            .put("type", info.serviceType?.trim('.') ?: active.type)
            .put("host", host)
            .put("port", info.port)
            .put("txt", txt))
    }

    /** An IPv4 host when the service advertises one, otherwise the first. */
    @SuppressLint("NewApi")
    private fun hostOf(info: NsdServiceInfo): String {
        // From API 34 a service can report several addresses.
        val addresses: List<InetAddress> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            info.hostAddresses
        } else {
            @Suppress("DEPRECATION")
            listOfNotNull(info.host)
        }
        // Prefers IPv4; "" when the service reports no address at all.
        val address = addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull() ?: return ""
        return address.hostAddress?.substringBefore('%').orEmpty()
    }

    fun nsdStop(callbackId: String) {
        runOnUi {
            val active = discovery
            // Only the callbackId that started the scan can stop it.
            if (active == null || active.callbackId != callbackId) {
                nsdResult(callbackId, false, "not_found")
                return@runOnUi
            }
            finishDiscovery(active, true, "")
        }
    }

    fun finishDiscovery(active: Discovery, success: Boolean, error: String) {
        // Repeat calls for the same scan do nothing, so the page gets one "nsdResult" per scan.
        if (discovery !== active) return
        stopDiscoveryQuietly(active)
        nsdResult(active.callbackId, success, error)
    }

    // Callers verified `discovery` is this scan before calling.
    private fun stopDiscoveryQuietly(active: Discovery) {
        // Cleared first so every late callback fails its identity check.
        discovery = null
        // The timeout would otherwise fire after the scan ended, even though its identity check
        // would ignore it.
        active.timeout?.let { mainHandler.removeCallbacks(it) }
        try {
            active.nsd.stopServiceDiscovery(active.listener)
        } catch (ignored: Exception) {
            // Already stopped (or stopping) is fine.
        }
        // Outstanding API 34+ callbacks would otherwise keep reporting after the scan ended.
        for (callback in active.callbacks) {
            try {
                active.nsd.unregisterServiceInfoCallback(callback)
            } catch (ignored: Exception) {
            }
        }
        active.callbacks.clear()
        active.queue.clear()
        releaseMulticast(active.multicast)
    }

    // ---------------------------------------------------------------------
    // Wi-Fi info
    // ---------------------------------------------------------------------

    /**
     * The Wi-Fi connection details as a JSON string, or `{"error":"not_declared"}`
     * when the permissions to read them were not declared.
     *
     * Only the SSID needs location; while it is not granted the SSID is
     * reported as absent (`ssid: ""`, `ssidRequiresLocation: true`).
     */
    fun wifiInfoJson(): String {
        // Both permissions are needed; without either no field is read.
        if (!declared(ACCESS_NETWORK_STATE) || !declared(ACCESS_WIFI_STATE)) {
            return JSONObject().put("error", "not_declared").toString()
        }
        val info = JSONObject()
            .put("connected", false)
            .put("ip", "")
            .put("gateway", "")
            .put("prefixLength", 0)
            .put("ssid", "")
            .put("ssidRequiresLocation", false)
            .put("linkSpeedMbps", 0)
            .put("frequencyMhz", 0)

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return info.toString()
        // No Wi-Fi network: the defaults are returned with connected false.
        val network = wifiNetwork(connectivity) ?: return info.toString()
        val (handle, capabilities) = network
        info.put("connected", true)

        val properties = connectivity.getLinkProperties(handle)
        if (properties != null) {
            // An IPv4 address when there is one, otherwise the first.
            val address = properties.linkAddresses.firstOrNull { it.address is Inet4Address }
                ?: properties.linkAddresses.firstOrNull()
            if (address != null) {
                info.put("ip", address.address.hostAddress?.substringBefore('%').orEmpty())
                info.put("prefixLength", address.prefixLength)
            }

            val defaultRoutes = properties.routes.filter { it.isDefaultRoute && it.gateway != null }
            val gateway = defaultRoutes.firstOrNull { it.gateway is Inet4Address } ?: defaultRoutes.firstOrNull()
            // The gateway is taken from a default route, IPv4 preferred.
            gateway?.gateway?.let { info.put("gateway", it.hostAddress?.substringBefore('%').orEmpty()) }
        }

        val wifi = wifiTransportInfo(capabilities)
        wifi?.let {
            // Values of 0 or below are left at the default 0.
            if (it.linkSpeed > 0) info.put("linkSpeedMbps", it.linkSpeed)
            if (it.frequency > 0) info.put("frequencyMhz", it.frequency)
        }

        // Reading the SSID needs location on modern Android; without it the
        // platform reports "<unknown ssid>". Both the declaration and the live
        // grant are checked, because either alone is not enough.
        if (declared(FINE_LOCATION) && activity.permissionBroker.isGranted(FINE_LOCATION)) {
            // From Android 12 the capabilities' Wi-Fi info has the SSID redacted; the Wi-Fi
            // manager's connection info still carries it for a holder of the location grant.
            // The platform wraps the SSID in quotes, e.g. "\"home\"" becomes home.
            val ssid = connectionInfo()?.ssid?.trim('"').orEmpty()
            info.put("ssid", if (ssid == UNKNOWN_SSID) "" else ssid)
        } else {
            info.put("ssidRequiresLocation", true)
        }
        return info.toString()
    }

    /**
     * The active Wi-Fi network, or null. Prefers the default network when it
     * is Wi-Fi (and not a nested VPN riding on it), otherwise any VPN-free
     * Wi-Fi network — a phone on cellular with Wi-Fi off returns null rather
     * than mislabelling the cellular link.
     */
    private fun wifiNetwork(connectivity: ConnectivityManager): Pair<Network, NetworkCapabilities>? {
        val active = connectivity.activeNetwork
        val activeCaps = active?.let { connectivity.getNetworkCapabilities(it) }
        if (active != null && activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        ) {
            return active to activeCaps
        }
        // The first VPN-free Wi-Fi network found wins.
        for (candidate in connectivity.allNetworks) {
            val caps = connectivity.getNetworkCapabilities(candidate) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                return candidate to caps
            }
        }
        return null
    }

    @Suppress("DEPRECATION")
    private fun wifiTransportInfo(caps: NetworkCapabilities): WifiInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            caps.transportInfo as? WifiInfo
        } else {
            // WifiInfo is a transport info only from API 31; before that the connection info
            // comes from WifiManager.
            connectionInfo()
        }

    @Suppress("DEPRECATION")
    private fun connectionInfo(): WifiInfo? {
        val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        return wifi?.connectionInfo
    }

    // ---------------------------------------------------------------------
    // shared
    // ---------------------------------------------------------------------

    fun tcpFailed(callbackId: String, error: String) {
        emit("tcpConnection",
            JSONObject().put("callbackId", callbackId).put("id", 0).put("state", "failed").put("error", error))
    }

    fun releaseSlot() {
        // Never goes below zero, so a release after onDestroy reset the count is harmless.
        synchronized(lock) { if (pendingConnects > 0) pendingConnects-- }
    }

    /**
     * Claims a slot for a connect or a listener, or refuses when MAX_OPEN_SOCKETS
     * are already held. A listener on the same port is also refused because
     * the second bind could only fail.
     */
    private fun reserveSlot(forListener: Int? = null): Boolean = synchronized(lock) {
        if (forListener != null && udpListeners.containsKey(forListener)) return false
        // Open connections, listeners and pending connects share the cap of 4: with 2 connections,
        // 1 listener and 1 pending connect, the next request is refused.
        if (connections.size + udpListeners.size + pendingConnects >= MAX_OPEN_SOCKETS) return false
        pendingConnects++
        true
    }

    // Blocking lookup, run on [io]. A name that does not resolve yields an
    // empty list, not an exception.
    private fun resolveOnIo(host: String): List<java.net.InetAddress> = try {
        InetAddress.getAllByName(host).toList()
    } catch (ignored: Exception) {
        emptyList()
    }

    private fun decodeOrNull(base64: String): ByteArray? = try {
        Base64.decode(base64, Base64.DEFAULT)
    } catch (ignored: IllegalArgumentException) {
        null
    }

    // The longest base64 string accepted for a payload.
    private fun maxBase64Chars(): Int = 22_369_624

    private fun closeQuietly(socket: Socket) {
        try {
            socket.close()
        } catch (ignored: Exception) {
        }
    }

    private fun closeQuietly(socket: DatagramSocket) {
        try {
            socket.close()
        } catch (ignored: Exception) {
        }
    }

    private fun releaseMulticast(lock: WifiManager.MulticastLock?) {
        try {
            if (lock != null && lock.isHeld) lock.release()
        } catch (ignored: Exception) {
        }
    }

    /** Called when the WebView goes away: tear down every open socket. */
    fun onDestroy() {
        // The scan is stopped before the sockets so its multicast lock is released.
        discovery?.let(::stopDiscoveryQuietly)
        val tcp = ArrayList<Socket>()
        val udp = ArrayList<DatagramSocket>()
        synchronized(lock) {
            // Set under the same lock as the maps so an in-flight connect or bind sees it before
            // registering.
            closed = true
            tcp.addAll(connections.values.map { it.socket })
            udp.addAll(udpListeners.values)
            connections.clear()
            udpListeners.clear()
            // In-flight connects and binds find `closed` set and skip the decrement, so the count
            // is reset here.
            pendingConnects = 0
        }
        // Closing breaks the blocking reads and receives on the io threads.
        tcp.forEach(::closeQuietly)
        udp.forEach(::closeQuietly)
        // After this, the pool takes no new tasks.
        io.shutdownNow()
    }

    /**
     * Called when the host activity stops: a running scan ends as cancelled.
     * Open sockets stay open.
     */
    fun onStop() {
        // Posted to the UI thread, where discovery state is changed.
        runOnUi(ApiStateSupplier(1, this) as () -> Unit)
    }

    fun cancelDiscovery() {
        discovery?.let { finishDiscovery(it, false, "cancelled") }
    }

    companion object {
        private const val TAG = "AndroidAPI"

        // Les threads internes sont des démons : un process Java ne quitte pas
        // tant qu'un thread non démon tourne, donc une tâche bloquée sur le
        // réseau maintiendrait l'application ouverte.
        @JvmStatic
        fun newIoThread(runnable: Runnable): Thread =
            Thread(runnable, "lorradex-net").apply { isDaemon = true }

        // Open connections, listening sockets and in-flight connects, summed.
        private const val MAX_OPEN_SOCKETS = 4
        /**
         * Applies per address: a name resolving to 3 addresses can take up to 30 s before failing.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000
        /**
         * Each "tcpData" event carries at most 8,192 bytes, which is 10,924 base64 characters.
         */
        private const val READ_CHUNK = 8 * 1024

        // The largest UDP payload over IPv4.
        private const val MAX_UDP_PAYLOAD = 65_507

        // How long an NSD scan runs before it ends on its own.
        private const val NSD_WINDOW_MS = 30_000L

        // The longest valid DNS name.
        private const val MAX_HOST_LENGTH = 253

        // Standard permissions.
        const val INTERNET = "android.permission.INTERNET"
        const val ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE"
        const val ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE"
        const val CHANGE_WIFI_MULTICAST_STATE = "android.permission.CHANGE_WIFI_MULTICAST_STATE"
        const val FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"

        // ACCESS_LOCAL_NETWORK is requested at runtime from this SDK level.
        private const val LOCAL_NETWORK_SDK = 37
        const val ACCESS_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"

        // What the platform reports in place of a real SSID while location is
        // off or the build redacts it.
        private const val UNKNOWN_SSID = "<unknown ssid>"

        // An NSD service type: `_name._tcp` / `_name._udp`.
        private val SERVICE_TYPE = Regex("_[A-Za-z0-9-]{1,15}\\._(tcp|udp)")
    }
}
