/*
 * Holds one process-wide BLE link to a printer: connectBLE opens a GATT connection, and the
 * callback discovers services, finds the printer characteristic, enables notifications on it and
 * reports connect, disconnect and incoming text through OnBleListener. sendMessage writes bytes to
 * that characteristic, and closeConnect tears the link down. bluetoothGatt, character and
 * isConnect are shared between the public calls and the callback. So connectBLE must run before
 * sendMessage or bleName, and writes reach the printer only after discovery has set the
 * characteristic.
 */
package com.mivilor.module_printer.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID

class BLESingleton private constructor() {

    /**
     * Creates the instance lazily on the first get(), and later calls return that same object, so
     * every caller shares one connection and one listener.
     */
    companion object {
        private var instance: BLESingleton? = null

        private fun setInstance(singleton: BLESingleton) {
            instance = singleton
        }

        private fun getInstance(): BLESingleton {
            if (instance == null) {
                instance = BLESingleton()
            }
            return instance!!
        }

        fun get(): BLESingleton {
            return getInstance()
        }
    }


    private var bluetoothGatt: BluetoothGatt? = null

    private var service: BluetoothGattService? = null

    /**
     * Stays null until discovery finds the matching characteristic, and while it is null
     * sendMessage writes nothing.
     */
    private var character: BluetoothGattCharacteristic? = null

    private lateinit var bluetoothDevice: BluetoothDevice
    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var bluetoothManager: BluetoothManager

    /**
     * Renames the property getter on the JVM so it does not clash with the isConnect() function,
     * which has the same JVM signature. The flag turns true only after service discovery succeeds,
     * not when the link first connects.
     */
    @get:JvmName("isConnected")
    var isConnect = false

    /**
     * A single listener slot: setting a new one replaces the old one, and null silences all
     * callbacks.
     */
    private var onBleListener: OnBleListener? = null

    fun isConnect() = isConnect

    fun setOnBleListener(listener: OnBleListener?) {
        onBleListener = listener
    }


    private val bluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A connected link is not usable yet; discovery runs first, and onServicesDiscovered
            // finishes the setup.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Releases the stored connection and clears the flag before telling the listener,
                // so the listener already sees isConnect as false.
                bluetoothGatt?.disconnect()
                bluetoothGatt?.close()
                isConnect = false
                if (onBleListener != null) {
                    onBleListener!!.connectDisconnect()
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            if (onBleListener != null) {
                // Each notification payload is decoded as a string from offset 0 and handed to the
                // listener unchanged.
                onBleListener!!.returnData(characteristic.getStringValue(0))
            }
        }


        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Success is reported before the characteristic search, so connectSuccess fires
                // even when the printer service or characteristic is not found.
                isConnect = true
                if (onBleListener != null) {
                    onBleListener!!.connectSuccess()
                }
                // Find the printer service and its writable characteristic, then enable notifications
                val services = bluetoothGatt?.services
                if (services != null) {
                    for (item in services) {
                        if (item.uuid.toString() == "0000ffe5-0000-1000-8000-00805f9b34fb") {
                            service = item
                            for (characteristic in service!!.characteristics) {
                                if (characteristic.uuid.toString() == "0000ffe6-0000-1000-8000-00805f9b34fb") {
                                    character = characteristic
                                    bluetoothGatt?.setCharacteristicNotification(character, true)
                                    // 写入描述符，打印机才会发送通知
                                    character!!.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))?.let {
                                        it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                        bluetoothGatt?.writeDescriptor(it)
                                    }
                                    return
                                }
                            }
                        }
                    }
                }
                // Also returns when nothing matched, so a successful discovery never reaches the
                // failure teardown below.
                return
            }

            // Any discovery status other than GATT_SUCCESS is treated as a failed connection.
            isConnect = false
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
            if (onBleListener != null) {
                onBleListener!!.connectDisconnect()
            }
        }

    }


    fun connectBLE(context: Context, address: String) {
        // Drops any earlier connection first, so only one GATT client stays open; autoConnect
        // false asks for a direct connection attempt.
        isConnect = false
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothManager =
            context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        // getRemoteDevice throws IllegalArgumentException when address is not a valid Bluetooth
        // address string.
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(address)
        bluetoothGatt = bluetoothDevice.connectGatt(
            context.applicationContext,
            false,
            bluetoothGattCallback
        )
    }

    interface OnBleListener {
        fun connectSuccess()

        fun connectDisconnect()

        fun returnData(content: String)

    }

    /**
     * Blocks the calling thread for 500 ms before every write. Nothing is written when the
     * printer characteristic was not found.
     */
    fun sendMessage(bytes: ByteArray) {
        character?.value = bytes
        Thread.sleep(500)
        character?.let { bluetoothGatt?.writeCharacteristic(it) }
    }

    fun closeConnect() {
        isConnect = false
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
    }

    /**
     * Reads the name of the device from the last connectBLE call; it throws
     * UninitializedPropertyAccessException if connectBLE has never run.
     */
    val bleName: String
        get() = bluetoothDevice.name

}
