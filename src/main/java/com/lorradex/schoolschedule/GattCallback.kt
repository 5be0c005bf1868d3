/*
 * Forwards connection, MTU, service-discovery, read, write, notify and descriptor-write events to
 * BluetoothApis, moving each onto the UI thread through runOnUi. Every event passes along the
 * device address, read on the callback thread, and the gatt. Reads and notifications each arrive
 * through two overloads: the value-carrying ones on API 33+, and the deprecated ones on older
 * releases, which take the value from the characteristic. Status codes are forwarded unchecked, so
 * handling failures is left to BluetoothApis.
 */
package com.lorradex.schoolschedule

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build

internal class GattCallback(
    private val apis: BluetoothApis
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val address = gatt.device.address
        apis.runOnUi { apis.onConnectionState(address, gatt, status, newState) }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        val address = gatt.device.address
        apis.runOnUi { apis.onMtu(address, gatt, mtu, status) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val address = gatt.device.address
        apis.runOnUi { apis.onServices(address, gatt, status) }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        val address = gatt.device.address
        apis.runOnUi { apis.onRead(address, gatt, status, value) }
    }

    // Legacy callback; on API 33+ the overload carrying the value is used instead.
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // Returning on API 33+ keeps a read from reaching onRead twice if the platform also
        // invokes this overload there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
        val address = gatt.device.address
        // The deprecated field can be null; an empty array is sent instead, so onRead always
        // receives bytes.
        val value = characteristic.value ?: ByteArray(0)
        apis.runOnUi { apis.onRead(address, gatt, status, value) }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        val address = gatt.device.address
        // Write results carry no value, so only the status reaches onWrite.
        apis.runOnUi { apis.onWrite(address, gatt, status) }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        val address = gatt.device.address
        // Unlike reads, the characteristic object itself goes to onNotify along with the value.
        apis.runOnUi { apis.onNotify(address, gatt, characteristic, value) }
    }

    // Legacy callback; on API 33+ the overload carrying the value is used instead.
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // Same API 33+ guard as the legacy read, applied here to notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
        val address = gatt.device.address
        val value = characteristic.value ?: ByteArray(0)
        apis.runOnUi { apis.onNotify(address, gatt, characteristic, value) }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        val address = gatt.device.address
        // The descriptor object is handed over with the status, not any descriptor value.
        apis.runOnUi { apis.onDescriptor(address, gatt, descriptor, status) }
    }
}
