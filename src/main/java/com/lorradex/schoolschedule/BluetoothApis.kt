package com.lorradex.schoolschedule

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * Bluetooth for the page: adapter state and the request to enable it, the paired-device list,
 * classic serial (SPP) links, BLE scans and GATT connections.
 *
 * Every call with a callback hops to the UI thread, where the adapter, declaration, enabled and
 * permission checks run in that order and where scan and GATT state lives. SPP sockets are
 * guarded by [lock] and do their blocking work on [io]. A GATT link runs one operation at a
 * time: the platform drops a request issued while another is in flight.
 */
internal class BluetoothApis(
    private val activity: WebViewActivity,
    private val emit: (String, JSONObject) -> Unit,
    /** Not private: GattCallback and BeginScanCallback post through it. */
    internal val runOnUi: (() -> Unit) -> Unit
) {
    /** One BLE scan: its filters, the devices already reported and its timeout. UI thread. */
    class ScanRun(
        val callbackId: String,
        val filters: List<ScanFilter>,
        val settings: ScanSettings,
        val allowDuplicates: Boolean,
        val namePrefix: String,
        val timeoutMs: Long
    ) {
        var scanner: BluetoothLeScanner? = null
        var callback: BeginScanCallback? = null
        val seen = HashSet<String>()
        var timeout: Runnable? = null
    }

    /** One GATT connection and its operation queue. UI thread. */
    class GattLink(val address: String, val callbackId: String) {
        var gatt: BluetoothGatt? = null
        var connected = false
        val queue = ArrayDeque<GattOp>()
        /** The operation whose callback is awaited; the GATT callbacks complete it. */
        var current: GattOp? = null
        var timeout: Runnable? = null
    }

    class GattOp(
        val kind: String,
        val callbackId: String,
        val service: UUID? = null,
        val characteristic: UUID? = null,
        val value: ByteArray = ByteArray(0),
        val withResponse: Boolean = true,
        val enable: Boolean = false,
        val size: Int = 0
    ) {
        var timeout: Runnable? = null
    }

    class SppSocket(val id: String, val address: String, val callbackId: String) {
        @Volatile var socket: BluetoothSocket? = null
        /** Writes run on a pool; this keeps two of them from interleaving on the stream. */
        val writeLock = Any()
    }

    // Connects, reads and writes on SPP sockets block, so they run on daemon threads.
    private val io = Executors.newCachedThreadPool(::newIoThread)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** sppSockets, pendingSpp, nextSppId and closed are guarded by lock. */
    private val lock = Any()
    private val sppSockets = HashMap<String, SppSocket>()
    private var pendingSpp = 0
    private var nextSppId = 1
    private var closed = false

    private var scan: ScanRun? = null
    private val links = HashMap<String, GattLink>()
    /** callbackId of the request to enable that waits for the system prompt. */
    private var pendingEnable: String? = null

    /** Looked up on first use; null when the device has no Bluetooth. */
    private val adapter: BluetoothAdapter? by lazy {
        try {
            (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        } catch (_: Exception) {
            null
        }
    }

    private fun isEnabled(adapter: BluetoothAdapter): Boolean = try {
        adapter.isEnabled
    } catch (_: Exception) {
        false
    }

    private fun onUi(task: () -> Any?) = runOnUi { task() }

    // ------------------------------ access ----------------------------------

    private fun connectPermissions(): List<String> = listOf(Manifest.permission.BLUETOOTH_CONNECT)

    // Below Android 12 scanning needs location instead; BLUETOOTH_SCAN is implied there.
    private fun scanPermissions(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_SCAN)
        else listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun declared(permissions: List<String>): Boolean {
        // Below Android 12 the runtime Bluetooth permissions do not exist: the install-time pair
        // stands for them.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) permissions
        else permissions.filterNot { PermissionBroker.impliedByOlderAndroid(it) } +
            listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        return needed.all { activity.permissionBroker.isDeclared(it) }
    }

    /**
     * Asks for [permissions] through the broker. UI thread. [onGranted] runs when all are
     * granted, [onDenied] with the error otherwise; a caller that reserved something releases it
     * there.
     */
    private fun withAccess(permissions: List<String>, onDenied: (String) -> Any?, onGranted: () -> Any?) {
        val broker = activity.permissionBroker
        broker.ensure(permissions, null, PermissionResultHandler(permissions, onGranted, onDenied, broker, 0))
    }

    // ------------------------------ adapter ---------------------------------

    fun state(): String {
        val adapter = adapter ?: return "unsupported"
        return try {
            if (adapter.isEnabled) "on" else "off"
        } catch (_: Exception) {
            "unsupported"
        }
    }

    fun requestEnable(callbackId: String) {
        onUi(BluetoothTask(this, callbackId, 1))
    }

    private fun enableOnUi(callbackId: String) {
        val adapter = adapter ?: return emitEnable(callbackId, "unsupported")
        if (!declared(connectPermissions())) return emitEnable(callbackId, "not_declared")
        // Already on is not an error: the page gets what it asked for.
        if (isEnabled(adapter)) return emitEnable(callbackId, "")
        // The system prompt shows one request at a time.
        if (pendingEnable != null) return emitEnable(callbackId, "busy")
        pendingEnable = callbackId
        withAccess(connectPermissions(), BluetoothStringTask(this, callbackId, 2), BluetoothTask(this, callbackId, 3))
    }

    private fun launchEnable(callbackId: String) {
        if (pendingEnable != callbackId) return
        try {
            activity.launchBluetoothEnable(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } catch (e: Exception) {
            Log.w(TAG, "bluetooth enable prompt failed", e)
            pendingEnable = null
            emitEnable(callbackId, "unsupported")
        }
    }

    private fun enableRefused(callbackId: String, error: String) {
        if (pendingEnable != callbackId) return
        pendingEnable = null
        emitEnable(callbackId, error)
    }

    /** The system prompt's answer, from the activity's launcher. UI thread. */
    fun onEnableResult(enabled: Boolean) {
        val callbackId = pendingEnable ?: return
        pendingEnable = null
        emitEnable(callbackId, if (enabled) "" else "cancelled")
    }

    private fun emitEnable(callbackId: String, error: String) {
        emit("bluetoothEnableResult", JSONObject().put("callbackId", callbackId)
            .put("enabled", error.isEmpty()).put("success", error.isEmpty()).put("error", error))
    }

    // --------------------------- paired devices -----------------------------

    fun bondedDevices(callbackId: String) {
        onUi(BluetoothTask(this, callbackId, 4))
    }

    private fun bondedOnUi(callbackId: String) {
        val adapter = adapter ?: return emitBonded(callbackId, "unsupported", JSONArray())
        if (!declared(connectPermissions())) return emitBonded(callbackId, "not_declared", JSONArray())
        if (!isEnabled(adapter)) return emitBonded(callbackId, "disabled", JSONArray())
        withAccess(connectPermissions(), BluetoothStringTask(this, callbackId, 1), ApiInvokeThunk(this, adapter, callbackId, 6))
    }

    private fun emitBondedList(adapter: BluetoothAdapter, callbackId: String) {
        val devices = JSONArray()
        try {
            adapter.bondedDevices?.forEach { device ->
                devices.put(JSONObject().put("address", device.address).put("name", device.name.orEmpty())
                    .put("type", typeName(device.type)))
            }
        } catch (_: SecurityException) {
            return emitBonded(callbackId, "permission_denied", JSONArray())
        }
        emitBonded(callbackId, "", devices)
    }

    private fun emitBonded(callbackId: String, error: String, devices: JSONArray) {
        emit("btBondedDevicesResult", JSONObject().put("callbackId", callbackId).put("devices", devices)
            .put("success", error.isEmpty()).put("error", error))
    }

    private fun typeName(type: Int): String = when (type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
        BluetoothDevice.DEVICE_TYPE_LE -> "le"
        BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
        else -> "unknown"
    }

    // ----------------------------- classic SPP ------------------------------

    /** [mode] is the service UUID to reach; blank means the Serial Port Profile. */
    fun connectSpp(address: String?, mode: String?, callbackId: String) {
        onUi(BluetoothPairTask(this, address.orEmpty(), mode.orEmpty(), callbackId, 0))
    }

    private fun connectSppOnUi(rawAddress: String, mode: String, callbackId: String) {
        val address = rawAddress.trim().uppercase()
        val uuid = if (mode.isBlank()) SPP_UUID else uuidOrNull(mode)
        if (!BluetoothAdapter.checkBluetoothAddress(address) || uuid == null) {
            return sppFailed(callbackId, address, "invalid_argument")
        }
        val adapter = adapter ?: return sppFailed(callbackId, address, "unsupported")
        if (!declared(connectPermissions())) return sppFailed(callbackId, address, "not_declared")
        if (!isEnabled(adapter)) return sppFailed(callbackId, address, "disabled")
        // Open sockets and connects in flight share the cap, as LocalNetworkApis' sockets do.
        val reserved = synchronized(lock) {
            if (sppSockets.size + pendingSpp >= MAX_SPP_SOCKETS) false else { pendingSpp++; true }
        }
        if (!reserved) return sppFailed(callbackId, address, "busy")
        withAccess(connectPermissions(), { error: String -> releaseSpp(); sppFailed(callbackId, address, error) },
            ApiCallTask(this, adapter, address, uuid, callbackId, 3))
    }

    private fun connectSppOnIo(adapter: BluetoothAdapter, address: String, uuid: UUID, callbackId: String) {
        val spp = SppSocket(synchronized(lock) { (nextSppId++).toString() }, address, callbackId)
        val error = Ref.ObjectRef<String>().apply { element = "" }
        var socket: BluetoothSocket? = null
        try {
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(uuid)
            socket.connect()
        } catch (_: SecurityException) {
            error.element = "permission_denied"
        } catch (_: Exception) {
            error.element = "connection_failed"
        }
        onUi(ApiCallThunk(this, spp, socket, error, 0))
    }

    private fun finishSppConnect(spp: SppSocket, socket: BluetoothSocket?, error: String) {
        // The reserved slot becomes a registered socket under one lock. After onDestroy nothing is
        // registered and the socket is dropped without an event.
        val registered = synchronized(lock) {
            if (pendingSpp > 0) pendingSpp--
            if (closed || error.isNotEmpty() || socket == null) {
                false
            } else {
                spp.socket = socket
                sppSockets[spp.id] = spp
                true
            }
        }
        if (!registered) {
            closeQuietly(socket)
            if (error.isNotEmpty()) sppFailed(spp.callbackId, spp.address, error)
            return
        }
        // "connected" goes out before the reader starts, so no data precedes it.
        emitSpp(spp.callbackId, spp.id, spp.address, "connected", "")
        io.execute(ApiDispatchRunnable(socket, this, spp, 0))
    }

    private fun readSpp(socket: BluetoothSocket, spp: SppSocket) {
        val buffer = ByteArray(READ_CHUNK)
        val error = Ref.ObjectRef<String>().apply { element = "" }
        try {
            val stream = socket.inputStream
            while (true) {
                val read = stream.read(buffer)
                // End of stream: the peer closed, and the link ends without an error.
                if (read < 0) break
                if (read > 0) onUi(ApiInvokeThunk(this, spp, Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP), 0))
            }
        } catch (_: Exception) {
            error.element = "io_failed"
        }
        onUi(ApiInvokeThunk(this, spp, error, 1))
    }

    private fun deliverSppData(spp: SppSocket, value: String) {
        // Data read just before a close is dropped with the link.
        if (synchronized(lock) { sppSockets[spp.id] !== spp }) return
        emit("btData", JSONObject().put("connId", spp.id).put("value", value))
    }

    fun writeSpp(connId: String?, base64: String?, callbackId: String) {
        io.execute {
            val id = connId.orEmpty()
            val spp = synchronized(lock) { sppSockets[id] }
            val value = base64.orEmpty()
            val bytes = if (value.length > MAX_SPP_BASE64) null else decodeOrNull(value)
            val error = when {
                spp == null -> "not_found"
                value.length > MAX_SPP_BASE64 -> "file_too_large"
                bytes == null || bytes.isEmpty() -> "invalid_argument"
                else -> try {
                    synchronized(spp.writeLock) {
                        val stream = spp.socket!!.outputStream
                        stream.write(bytes)
                        stream.flush()
                    }
                    ""
                } catch (_: Exception) {
                    "io_failed"
                }
            }
            emit("btWriteResult", JSONObject().put("callbackId", callbackId).put("connId", id)
                .put("success", error.isEmpty()).put("error", error))
            if (error == "io_failed" && spp != null) closeSpp(spp, error)
        }
    }

    fun disconnectSpp(connId: String?) {
        val id = connId.orEmpty()
        // Closing the socket ends the reader, which then finds the entry gone and emits nothing.
        val spp = synchronized(lock) { sppSockets.remove(id) }
        if (spp == null) return emitSpp("", id, "", "closed", "not_found")
        closeQuietly(spp.socket)
        emitSpp("", id, spp.address, "closed", "")
    }

    private fun closeSpp(spp: SppSocket, error: String) {
        // Removal from the map is the ownership test: whoever removes the entry closes the socket
        // and sends the one "closed" event.
        val owned = synchronized(lock) {
            if (sppSockets[spp.id] !== spp) false else { sppSockets.remove(spp.id); true }
        }
        if (!owned) return
        closeQuietly(spp.socket)
        emitSpp("", spp.id, spp.address, "closed", error)
    }

    private fun releaseSpp() {
        synchronized(lock) { if (pendingSpp > 0) pendingSpp-- }
    }

    private fun sppFailed(callbackId: String, address: String, error: String) {
        emitSpp(callbackId, "", address, "failed", error)
    }

    private fun emitSpp(callbackId: String, connId: String, address: String, state: String, error: String) {
        emit("btConnection", JSONObject().put("callbackId", callbackId).put("connId", connId).put("address", address)
            .put("state", state).put("success", error.isEmpty()).put("error", error))
    }

    // ------------------------------- BLE scan -------------------------------

    /** Options: `{services: [uuid], namePrefix, allowDuplicates, timeoutMs}` (timeout ≤ 60 s). */
    fun startScan(optionsJson: String?, callbackId: String) {
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Exception) {
            null
        }
        val services = options?.optJSONArray("services")
        val filters = ArrayList<ScanFilter>()
        for (i in 0 until (services?.length() ?: 0)) {
            val uuid = uuidOrNull(services!!.optString(i)) ?: return emitScan(callbackId, "invalid_argument", "")
            filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid(uuid)).build())
        }
        val timeoutMs = options?.optLong("timeoutMs", DEFAULT_SCAN_MS) ?: 0L
        if (options == null || timeoutMs !in 1..MAX_SCAN_MS) return emitScan(callbackId, "invalid_argument", "")
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val run = ScanRun(callbackId, filters, settings, options.optBoolean("allowDuplicates", false),
            options.optString("namePrefix"), timeoutMs)
        mainHandler.post(ApiEventRunnable(this, run, 0))
    }

    private fun beginScan(run: ScanRun) {
        val callbackId = run.callbackId
        val adapter = adapter ?: return emitScan(callbackId, "unsupported", "")
        if (!declared(scanPermissions())) return emitScan(callbackId, "not_declared", "")
        if (!isEnabled(adapter)) return emitScan(callbackId, "disabled", "")
        // One scan at a time; it holds its place while the permission is asked.
        if (scan != null) return emitScan(callbackId, "busy", "")
        scan = run
        withAccess(scanPermissions(), BluetoothStringTask(this, callbackId, 0), BluetoothTask(this, callbackId, 0))
    }

    private fun startScanner(callbackId: String) {
        val run = scan?.takeIf { it.callbackId == callbackId && it.scanner == null } ?: return
        val scanner = adapter?.bluetoothLeScanner ?: return finishScan(run, "disabled", "")
        val callback = BeginScanCallback(this, run)
        run.scanner = scanner
        run.callback = callback
        try {
            // No filter is passed as null: an empty list matches nothing on some stacks.
            scanner.startScan(run.filters.ifEmpty { null }, run.settings, callback)
        } catch (_: SecurityException) {
            return finishScan(run, "permission_denied", "")
        } catch (e: Exception) {
            return finishScan(run, "scan_failed", e.message.orEmpty())
        }
        // A failure reported during startScan has already ended the run.
        if (scan !== run) return
        val timeout = Runnable { finishScan(run, "", "timeout") }
        run.timeout = timeout
        mainHandler.postDelayed(timeout, run.timeoutMs)
    }

    private fun scanRefused(callbackId: String, error: String) {
        scan?.takeIf { it.callbackId == callbackId }?.let { finishScan(it, error, "") }
    }

    fun stopScan() {
        onUi(ApiStateSupplier(0, this))
    }

    fun onScanFound(run: ScanRun, result: ScanResult) {
        // Results of a scan that has since ended are dropped.
        if (scan !== run) return
        val device = result.device
        val record = result.scanRecord
        val name = record?.deviceName ?: try {
            device.name
        } catch (_: SecurityException) {
            null
        } ?: ""
        if (!name.startsWith(run.namePrefix)) return
        if (!run.allowDuplicates && !run.seen.add(device.address)) return
        val uuids = JSONArray()
        record?.serviceUuids?.forEach { uuids.put(it.uuid.toString()) }
        val manufacturer = JSONObject()
        val data = record?.manufacturerSpecificData
        for (i in 0 until (data?.size() ?: 0)) {
            manufacturer.put(data!!.keyAt(i).toString(), Base64.encodeToString(data.valueAt(i), Base64.NO_WRAP))
        }
        emit("bleDevice", JSONObject().put("callbackId", run.callbackId).put("deviceId", device.address)
            .put("name", name).put("rssi", result.rssi).put("serviceUuids", uuids).put("manufacturerData", manufacturer))
    }

    /** Ends [run] once, with its result event; repeat calls for the same run do nothing. */
    fun finishScan(run: ScanRun, error: String, message: String) {
        if (scan !== run) return
        stopScanQuietly(run)
        emitScan(run.callbackId, error, message)
    }

    private fun stopScanQuietly(run: ScanRun) {
        // Cleared first so every late callback fails its identity check.
        scan = null
        run.timeout?.let(mainHandler::removeCallbacks)
        try {
            run.callback?.let { run.scanner?.stopScan(it) }
        } catch (_: Exception) {
            // Adapter already off, or the scan never started.
        }
    }

    private fun emitScan(callbackId: String, error: String, message: String) {
        emit("bleScanResult", JSONObject().put("callbackId", callbackId).put("success", error.isEmpty())
            .put("error", error).put("message", message))
    }

    // --------------------------------- GATT ---------------------------------

    fun connect(deviceId: String?, callbackId: String) {
        onUi(BluetoothPairCall(this, deviceId.orEmpty(), 2, callbackId))
    }

    private fun connectOnUi(deviceId: String, callbackId: String) {
        val address = deviceId.trim().uppercase()
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return emitConnection(callbackId, address, "failed", "invalid_argument")
        val adapter = adapter ?: return emitConnection(callbackId, address, "failed", "unsupported")
        if (!declared(connectPermissions())) return emitConnection(callbackId, address, "failed", "not_declared")
        if (!isEnabled(adapter)) return emitConnection(callbackId, address, "failed", "disabled")
        val existing = links[address]
        if (existing != null) {
            // Connecting twice to a connected device answers at once; a connect in progress is busy.
            return if (existing.connected) emitConnection(callbackId, address, "connected", "")
            else emitConnection(callbackId, address, "failed", "busy")
        }
        val link = GattLink(address, callbackId)
        links[address] = link
        withAccess(connectPermissions(), { error: String ->
            if (links[address] === link) links.remove(address)
            emitConnection(callbackId, address, "failed", error)
        }, BluetoothPairCall(this, address, 3, callbackId))
    }

    private fun openLink(address: String, callbackId: String) {
        val link = links[address]?.takeIf { it.callbackId == callbackId && it.gatt == null } ?: return
        mainHandler.post(ApiEventRunnable(this, link, 1))
    }

    private fun startConnect(link: GattLink) {
        if (links[link.address] !== link || link.gatt != null) return
        val error = try {
            link.gatt = adapter?.getRemoteDevice(link.address)
                ?.connectGatt(activity, false, GattCallback(this), BluetoothDevice.TRANSPORT_LE)
            if (link.gatt == null) "connection_failed" else ""
        } catch (_: SecurityException) {
            "permission_denied"
        } catch (_: Exception) {
            "connection_failed"
        }
        if (error.isNotEmpty()) return dropLink(link, "failed", error)
        val timeout = Runnable { if (!link.connected) dropLink(link, "failed", "timeout") }
        link.timeout = timeout
        mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS)
    }

    fun disconnect(deviceId: String?) {
        onUi(BluetoothPairCall(this, deviceId.orEmpty(), 0, ""))
    }

    private fun disconnectOnUi(deviceId: String) {
        val address = deviceId.trim().uppercase()
        val link = links[address] ?: return emitConnection("", address, "disconnected", "not_found")
        dropLink(link, "disconnected", "")
    }

    /**
     * Ends [link] once: closes its gatt, fails its operations and sends one bleConnection event.
     * Whoever removes it from [links] owns the teardown.
     */
    private fun dropLink(link: GattLink, state: String, error: String) {
        if (links[link.address] !== link) return
        links.remove(link.address)
        closeLink(link)
        val ops = listOfNotNull(link.current) + link.queue
        link.current = null
        link.queue.clear()
        ops.forEach { emitOp(it, link.address, "not_connected") }
        emitConnection(link.callbackId, link.address, state, error)
    }

    private fun closeLink(link: GattLink) {
        link.timeout?.let(mainHandler::removeCallbacks)
        link.current?.timeout?.let(mainHandler::removeCallbacks)
        try {
            link.gatt?.disconnect()
            link.gatt?.close()
        } catch (_: Exception) {
        }
    }

    fun discover(deviceId: String?, callbackId: String) {
        onUi(BluetoothPairCall(this, deviceId.orEmpty(), 1, callbackId))
    }

    fun read(deviceId: String?, serviceUuid: String?, charUuid: String?, callbackId: String) {
        onUi(BluetoothQuadCall(this, deviceId.orEmpty(), serviceUuid.orEmpty(), charUuid.orEmpty(), callbackId, 0))
    }

    fun write(deviceId: String?, serviceUuid: String?, charUuid: String?, base64: String?, withResponse: Boolean, callbackId: String) {
        onUi(ApiInvocation(this, deviceId.orEmpty(), serviceUuid.orEmpty(), charUuid.orEmpty(), callbackId, withResponse, base64.orEmpty()))
    }

    fun subscribe(deviceId: String?, serviceUuid: String?, charUuid: String?, callbackId: String) {
        onUi(BluetoothQuadCall(this, deviceId.orEmpty(), serviceUuid.orEmpty(), charUuid.orEmpty(), callbackId, 2))
    }

    fun unsubscribe(deviceId: String?, serviceUuid: String?, charUuid: String?, callbackId: String) {
        onUi(BluetoothQuadCall(this, deviceId.orEmpty(), serviceUuid.orEmpty(), charUuid.orEmpty(), callbackId, 1))
    }

    fun requestMtu(deviceId: String?, size: Int, callbackId: String) {
        onUi(ApiLookupTask(this, deviceId.orEmpty(), size, callbackId, 0))
    }

    /** A read, write or (un)subscribe on one characteristic. UI thread. */
    private fun characteristicOp(kind: String, deviceId: String, service: String, characteristic: String,
                                 callbackId: String, base64: String? = null, withResponse: Boolean = true, enable: Boolean = false) {
        // Checked before decoding: 512 bytes take at most 684 base64 characters.
        val value = if (base64 == null || base64.length > 684) null else decodeOrNull(base64)
        val op = GattOp(kind, callbackId, uuidOrNull(service), uuidOrNull(characteristic), value ?: ByteArray(0), withResponse, enable)
        val valid = op.service != null && op.characteristic != null &&
            (kind != WRITE || (value != null && value.size <= MAX_GATT_VALUE))
        if (!valid) return emitOp(op, deviceId.trim().uppercase(), "invalid_argument")
        queueOp(deviceId, op)
    }

    private fun queueOp(deviceId: String, op: GattOp) {
        val address = deviceId.trim().uppercase()
        val link = links[address]
        if (link == null || !link.connected) return emitOp(op, address, "not_connected")
        link.queue.add(op)
        pump(link)
    }

    /** Starts the head of the queue when no operation is in flight. */
    private fun pump(link: GattLink) {
        if (link.current != null) return
        val op = link.queue.removeFirstOrNull() ?: return
        link.current = op
        // Posted, so a callback the stack delivers while the request is issued finds the op set.
        mainHandler.post(ApiDispatchRunnable(this, link, op))
    }

    @Suppress("DEPRECATION")
    private fun runOp(link: GattLink, op: GattOp) {
        if (link.current !== op || links[link.address] !== link) return
        val gatt = link.gatt ?: return completeOp(link, op, "not_connected")
        // Armed first: the callback may complete the op before the request returns.
        val timeout = Runnable { completeOp(link, op, "timeout") }
        op.timeout = timeout
        mainHandler.postDelayed(timeout, OP_TIMEOUT_MS)
        val error = try {
            val started = when (op.kind) {
                DISCOVER -> gatt.discoverServices()
                MTU -> gatt.requestMtu(op.size)
                else -> {
                    val characteristic = gatt.getService(op.service)?.getCharacteristic(op.characteristic)
                        ?: return completeOp(link, op, "not_found")
                    when (op.kind) {
                        READ -> gatt.readCharacteristic(characteristic)
                        WRITE -> writeCharacteristic(gatt, characteristic, op)
                        else -> setNotify(gatt, characteristic, op.enable) ?: return completeOp(link, op, "not_found")
                    }
                }
            }
            if (started) "" else "gatt_failed"
        } catch (_: SecurityException) {
            "permission_denied"
        } catch (_: Exception) {
            "gatt_failed"
        }
        if (error.isNotEmpty()) completeOp(link, op, error)
    }

    @Suppress("DEPRECATION")
    private fun writeCharacteristic(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, op: GattOp): Boolean {
        val type = if (op.withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeCharacteristic(characteristic, op.value, type) == BluetoothStatusCodes.SUCCESS
        }
        characteristic.writeType = type
        characteristic.value = op.value
        return gatt.writeCharacteristic(characteristic)
    }

    /** Local notification switch plus the peer's CCCD; null when the characteristic has no CCCD. */
    @Suppress("DEPRECATION")
    private fun setNotify(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean? {
        val descriptor = characteristic.getDescriptor(CCCD) ?: return null
        if (!gatt.setCharacteristicNotification(characteristic, enable)) return false
        val value = when {
            !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
        }
        descriptor.value = value
        return gatt.writeDescriptor(descriptor)
    }

    /** Completes [op] if it is still the one in flight, then starts the next. */
    private fun completeOp(link: GattLink, op: GattOp, error: String, fill: (JSONObject) -> Unit = {}) {
        if (link.current !== op) return
        link.current = null
        op.timeout?.let(mainHandler::removeCallbacks)
        emitOp(op, link.address, error, fill)
        pump(link)
    }

    private fun emitOp(op: GattOp, deviceId: String, error: String, fill: (JSONObject) -> Unit = {}) {
        val name = when (op.kind) {
            DISCOVER -> "bleServicesResult"
            READ -> "bleReadResult"
            WRITE -> "bleWriteResult"
            NOTIFY -> "bleSubscribeResult"
            else -> "bleMtuResult"
        }
        val data = JSONObject().put("callbackId", op.callbackId).put("deviceId", deviceId)
        op.service?.let { data.put("serviceUuid", it.toString()) }
        op.characteristic?.let { data.put("charUuid", it.toString()) }
        if (op.kind == NOTIFY) data.put("subscribed", op.enable && error.isEmpty())
        data.put("success", error.isEmpty()).put("error", error)
        fill(data)
        emit(name, data)
    }

    private fun emitConnection(callbackId: String, deviceId: String, state: String, error: String) {
        emit("bleConnection", JSONObject().put("callbackId", callbackId).put("deviceId", deviceId)
            .put("state", state).put("success", error.isEmpty()).put("error", error))
    }

    /** The link and its in-flight op of [kind] that a callback from [gatt] completes, or null. */
    private fun awaiting(address: String, gatt: BluetoothGatt, kind: String): Pair<GattLink, GattOp>? {
        val link = links[address]?.takeIf { it.gatt === gatt } ?: return null
        val op = link.current?.takeIf { it.kind == kind } ?: return null
        return link to op
    }

    // GattCallback targets, on the UI thread. Callbacks from a gatt that is no longer current are
    // dropped, like results of an ended scan.

    fun onConnectionState(address: String, gatt: BluetoothGatt, status: Int, newState: Int) {
        val link = links[address]?.takeIf { it.gatt === gatt } ?: return
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (link.connected) return
            link.connected = true
            link.timeout?.let(mainHandler::removeCallbacks)
            emitConnection(link.callbackId, address, "connected", "")
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            val error = if (status == BluetoothGatt.GATT_SUCCESS) "" else "connection_failed"
            dropLink(link, if (link.connected) "disconnected" else "failed", error)
        }
    }

    fun onMtu(address: String, gatt: BluetoothGatt, mtu: Int, status: Int) {
        val (link, op) = awaiting(address, gatt, MTU) ?: return
        completeOp(link, op, statusError(status)) { it.put("mtu", mtu) }
    }

    fun onServices(address: String, gatt: BluetoothGatt, status: Int) {
        val (link, op) = awaiting(address, gatt, DISCOVER) ?: return
        completeOp(link, op, statusError(status)) { it.put("services", servicesJson(gatt)) }
    }

    fun onRead(address: String, gatt: BluetoothGatt, status: Int, value: ByteArray) {
        val (link, op) = awaiting(address, gatt, READ) ?: return
        completeOp(link, op, statusError(status)) { it.put("value", Base64.encodeToString(value, Base64.NO_WRAP)) }
    }

    fun onWrite(address: String, gatt: BluetoothGatt, status: Int) {
        val (link, op) = awaiting(address, gatt, WRITE) ?: return
        completeOp(link, op, statusError(status))
    }

    fun onNotify(address: String, gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (links[address]?.gatt !== gatt) return
        emit("bleNotification", JSONObject().put("deviceId", address)
            .put("serviceUuid", characteristic.service?.uuid?.toString().orEmpty())
            .put("charUuid", characteristic.uuid.toString()).put("value", Base64.encodeToString(value, Base64.NO_WRAP)))
    }

    fun onDescriptor(address: String, gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        if (descriptor.uuid != CCCD) return
        val (link, op) = awaiting(address, gatt, NOTIFY) ?: return
        completeOp(link, op, statusError(status))
    }

    private fun statusError(status: Int): String = if (status == BluetoothGatt.GATT_SUCCESS) "" else "gatt_failed"

    private fun servicesJson(gatt: BluetoothGatt): JSONArray {
        val services = JSONArray()
        gatt.services.forEach { service ->
            val characteristics = JSONArray()
            service.characteristics.forEach {
                characteristics.put(JSONObject().put("uuid", it.uuid.toString()).put("properties", it.properties))
            }
            services.put(JSONObject().put("uuid", service.uuid.toString()).put("characteristics", characteristics))
        }
        return services
    }

    // ------------------------------- shared ---------------------------------

    private fun uuidOrNull(raw: String): UUID? = try {
        UUID.fromString(raw.trim())
    } catch (_: IllegalArgumentException) {
        null
    }

    private fun decodeOrNull(base64: String): ByteArray? = try {
        Base64.decode(base64, Base64.DEFAULT)
    } catch (_: IllegalArgumentException) {
        null
    }

    private fun closeQuietly(socket: BluetoothSocket?) {
        try {
            socket?.close()
        } catch (_: Exception) {
        }
    }

    /** Called when the activity goes away: stops the scan and closes every link, quietly. */
    fun onDestroy() {
        scan?.let(::stopScanQuietly)
        pendingEnable = null
        val gattLinks = links.values.toList()
        // Cleared first so the disconnect callbacks find no link.
        links.clear()
        gattLinks.forEach(::closeLink)
        val sockets = synchronized(lock) {
            // Set under the same lock as the map, so a connect in flight sees it before registering.
            closed = true
            pendingSpp = 0
            sppSockets.values.toList().also { sppSockets.clear() }
        }
        // Closing breaks the blocking reads on the io threads.
        sockets.forEach { closeQuietly(it.socket) }
        io.shutdownNow()
    }

    companion object {
        private const val TAG = "AndroidAPI"

        private fun newIoThread(runnable: Runnable): Thread =
            Thread(runnable, "lorradex-bt").apply { isDaemon = true }

        /** The Serial Port Profile's service UUID. */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        /** Client Characteristic Configuration: turns notifications on at the peer. */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private const val DISCOVER = "discover"
        private const val READ = "read"
        private const val WRITE = "write"
        private const val NOTIFY = "notify"
        private const val MTU = "mtu"

        private const val MAX_SPP_SOCKETS = 4
        private const val READ_CHUNK = 4 * 1024
        // The same cap as LocalNetworkApis' tcpSend: about 16 MiB decoded.
        private const val MAX_SPP_BASE64 = 22_369_624
        private const val MAX_GATT_VALUE = 512
        private const val DEFAULT_SCAN_MS = 15_000L
        private const val MAX_SCAN_MS = 60_000L
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val OP_TIMEOUT_MS = 10_000L

        // Targets of the compiled-lambda dispatchers. Each names the dispatcher and kind it serves.
        // Those a Java arm returns give back Unit as Any.

        /** ApiDispatchRunnable kind 0, on [io]: the SPP reader loop. */
        @JvmStatic
        fun readSppStream(socket: BluetoothSocket, apis: BluetoothApis, spp: SppSocket) = apis.readSpp(socket, spp)

        /** ApiDispatchRunnable kind 1: issues [op] if it is still the link's operation in flight. */
        @JvmStatic
        fun bridgePump(apis: BluetoothApis, link: GattLink, op: GattOp) = apis.runOp(link, op)

        /** ApiEventRunnable kind 0: startScan's UI body. */
        @JvmStatic
        fun bridgeBeginScan(apis: BluetoothApis, run: ScanRun) = apis.beginScan(run)

        /** ApiEventRunnable kind 1: opens the granted GATT link. */
        @JvmStatic
        fun bridgeStartConnect(apis: BluetoothApis, link: GattLink) = apis.startConnect(link)

        /** ApiCallTask kind 3: connectSpp once granted; the blocking connect runs on [io]. */
        @JvmStatic
        fun bridgeDoConnectSpp(apis: BluetoothApis, adapter: BluetoothAdapter, address: String, uuid: UUID, callbackId: String): Any =
            apis.io.execute { apis.connectSppOnIo(adapter, address, uuid, callbackId) }

        /** ApiCallThunk kind 0: registers the connected socket, or reports why it failed. */
        @JvmStatic
        fun finishSppConnect(apis: BluetoothApis, spp: SppSocket, socket: BluetoothSocket?, error: Ref.ObjectRef<String>) =
            apis.finishSppConnect(spp, socket, error.element)

        /** ApiInvokeThunk kind 0: one chunk the reader got. */
        @JvmStatic
        fun bridgeReaderData(apis: BluetoothApis, spp: SppSocket, value: String) = apis.deliverSppData(spp, value)

        /** ApiInvokeThunk kind 1: the reader ended; the link closes with its error. */
        @JvmStatic
        fun bridgeReaderLost(apis: BluetoothApis, spp: SppSocket, error: Ref.ObjectRef<String>) = apis.closeSpp(spp, error.element)

        /** ApiInvokeThunk kind 6: bondedDevices once granted. */
        @JvmStatic
        fun bridgeEmitBondedList(apis: BluetoothApis, adapter: BluetoothAdapter, callbackId: String) =
            apis.emitBondedList(adapter, callbackId)

        /** ApiInvocation kind 1: write's UI body (deviceId, service, characteristic, callbackId). */
        @JvmStatic
        fun bridgeWrite(apis: BluetoothApis, deviceId: String, service: String, characteristic: String,
                        callbackId: String, withResponse: Boolean, base64: String): Any =
            apis.characteristicOp(WRITE, deviceId, service, characteristic, callbackId, base64, withResponse)

        /** ApiLookupTask kind 0: requestMtu's UI body. */
        @JvmStatic
        fun bridgeRequestMtu(apis: BluetoothApis, deviceId: String, size: Int, callbackId: String): Any {
            val op = GattOp(MTU, callbackId, size = size)
            if (size !in 23..517) return apis.emitOp(op, deviceId.trim().uppercase(), "invalid_argument")
            return apis.queueOp(deviceId, op)
        }

        /** ApiStateSupplier kind 0: stopScan's UI body; a stopped scan ends as a success. */
        @JvmStatic
        fun bridgeStopScan(apis: BluetoothApis): Any = apis.scan?.let { apis.finishScan(it, "", "stopped") } ?: Unit

        /** PermissionResultHandler kind 0: the broker's verdict on [permissions]. */
        @JvmStatic
        fun bridgeAccess(permissions: List<String>, onGranted: () -> Any?, onDenied: (String) -> Any?,
                         broker: PermissionBroker, result: Map<String, String>) {
            // A missing entry is read again from the broker.
            val statuses = permissions.map { result[it] ?: broker.status(it) }
            when {
                statuses.all { it == PermissionBroker.STATUS_GRANTED } -> onGranted()
                PermissionBroker.STATUS_CANCELLED in statuses -> onDenied("cancelled")
                PermissionBroker.STATUS_NOT_DECLARED in statuses -> onDenied("not_declared")
                PermissionBroker.STATUS_PERMANENTLY_DENIED in statuses -> onDenied("permission_permanently_denied")
                else -> onDenied("permission_denied")
            }
        }

        /** BluetoothPairCall kind 0: disconnect's UI body. */
        @JvmStatic
        fun bridgeDisconnect(apis: BluetoothApis, deviceId: String, callbackId: String): Any = apis.disconnectOnUi(deviceId)

        /** BluetoothPairCall kind 1: discover's UI body. */
        @JvmStatic
        fun bridgeDiscoverServices(apis: BluetoothApis, deviceId: String, callbackId: String): Any =
            apis.queueOp(deviceId, GattOp(DISCOVER, callbackId))

        /** BluetoothPairCall kind 2: connect's UI body. */
        @JvmStatic
        fun bridgeConnect(apis: BluetoothApis, deviceId: String, callbackId: String): Any = apis.connectOnUi(deviceId, callbackId)

        /** BluetoothPairCall kind 3: connect once granted. */
        @JvmStatic
        fun bridgeOpenLink(apis: BluetoothApis, deviceId: String, callbackId: String): Any = apis.openLink(deviceId, callbackId)

        /** BluetoothPairTask kind 0: connectSpp's UI body (address, mode, callbackId). */
        @JvmStatic
        fun bridgeConnectSpp(apis: BluetoothApis, address: String, mode: String, callbackId: String): Any = apis.connectSppOnUi(address, mode, callbackId)

        /** BluetoothPairTask kind 1: no call builds it; it is writeSpp (connId, base64, callbackId). */
        @JvmStatic
        fun bridgeWriteSpp(apis: BluetoothApis, connId: String, base64: String, callbackId: String): Any = apis.writeSpp(connId, base64, callbackId)

        /** BluetoothPairTask kind 2: no call builds it; it is disconnectSpp (connId). */
        @JvmStatic
        fun bridgeDisconnectSpp(apis: BluetoothApis, connId: String, second: String, third: String): Any = apis.disconnectSpp(connId)

        /** BluetoothQuadCall kind 0: read's UI body. */
        @JvmStatic
        fun bridgeRead(apis: BluetoothApis, first: String, second: String, third: String, fourth: String): Any =
            apis.characteristicOp(READ, first, second, third, fourth)

        /** BluetoothQuadCall kind 1: unsubscribe's UI body. */
        @JvmStatic
        fun bridgeUnsubscribe(apis: BluetoothApis, first: String, second: String, third: String, fourth: String): Any =
            apis.characteristicOp(NOTIFY, first, second, third, fourth, enable = false)

        /** BluetoothQuadCall kind 2: subscribe's UI body. */
        @JvmStatic
        fun bridgeSubscribe(apis: BluetoothApis, first: String, second: String, third: String, fourth: String): Any =
            apis.characteristicOp(NOTIFY, first, second, third, fourth, enable = true)

        /** BluetoothStringTask kind 0: startScan refused. */
        @JvmStatic
        fun bridgeScanRefused(apis: BluetoothApis, callbackId: String, error: String): Any = apis.scanRefused(callbackId, error)

        /** BluetoothStringTask kind 1: bondedDevices refused. */
        @JvmStatic
        fun bridgeBondedRefused(apis: BluetoothApis, callbackId: String, error: String): Any =
            apis.emitBonded(callbackId, error, JSONArray())

        /** BluetoothStringTask kind 2: requestEnable refused. */
        @JvmStatic
        fun bridgeEnableRefused(apis: BluetoothApis, callbackId: String, error: String): Any = apis.enableRefused(callbackId, error)

        /** BluetoothTask kind 0: startScan once granted starts the scanner. */
        @JvmStatic
        fun bridgeStartScanner(apis: BluetoothApis, callbackId: String): Any = apis.startScanner(callbackId)

        /** BluetoothTask kind 1: requestEnable's UI body. */
        @JvmStatic
        fun bridgeRequestEnable(apis: BluetoothApis, callbackId: String): Any = apis.enableOnUi(callbackId)

        /** BluetoothTask kind 3: requestEnable once granted shows the system prompt. */
        @JvmStatic
        fun bridgeLaunchEnable(apis: BluetoothApis, callbackId: String): Any = apis.launchEnable(callbackId)

        /** BluetoothTask kind 4 (and kind 2, which no call builds): bondedDevices' UI body. */
        @JvmStatic
        fun bridgeBondedDevices(apis: BluetoothApis, callbackId: String): Any = apis.bondedOnUi(callbackId)
    }
}
