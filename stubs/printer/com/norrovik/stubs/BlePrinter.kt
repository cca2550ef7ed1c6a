// Stand-in for a BLE network printer (a device), played through Robolectric's Bluetooth shadows:
// it advertises to the running scans, accepts GATT connections on service ffe5 / characteristic ffe6,
// decodes each frame the app writes (0x11 0x10 len type ... 0x10 0x12) and notifies its answer once the
// app has enabled notifications through the characteristic's 2902 descriptor.
package com.norrovik.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class BlePrinter(val data: PrinterData, private val wifi: List<WifiData>) {
    /** False for a device that offers another service (180a) instead of ffe5. */
    var printerService = true
    /** Network state as the printer reports it: "lost", "ap" or "sta:<ssid>". */
    var network = "lost"
    /** Frames received, oldest first. */
    val frames = mutableListOf<ByteArray>()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(data.bleAddress)

    init {
        shadowOf(device).setName(data.bleName)
        shadowOf(device).setGattConnectionInterceptor { gatt -> Handler(Looper.getMainLooper()).post { accept(gatt) } }
    }

    /** Sends one advertisement to every running BLE scan. */
    fun advertise() {
        val result = ScanResult(device, null, -50, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val characteristic = BluetoothGattCharacteristic(
            UUID.fromString("0000ffe6-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val service = BluetoothGattService(UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notifications = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
        characteristic.addDescriptor(notifications)
        var notifying = false
        service.addCharacteristic(characteristic)
        shadow.addDiscoverableService(if (printerService) service else BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        shadow.setGattCallback(object : BluetoothGattCallback() {
            // A real stack reports state changes later, and never after close()
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                Handler(Looper.getMainLooper()).post { if (!shadow.isClosed) app.onConnectionStateChange(gatt, status, newState) }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                if (descriptor.uuid == notifications.uuid) notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, c, status)
                val frame = shadow.latestWrittenBytes
                frames += frame
                val reply = answer(frame) ?: return
                if (!notifying) return
                Handler(Looper.getMainLooper()).post {
                    characteristic.value = reply.toByteArray()
                    app.onCharacteristicChanged(gatt, characteristic)
                }
            }
        })
        shadow.notifyConnection(data.bleAddress)
    }

    /** The printer's answer to one frame, or null for a frame it does not take. */
    fun answer(frame: ByteArray): String? {
        val n = frame.size
        if (n < 6 || frame[0] != 0x11.toByte() || frame[1] != 0x10.toByte() || (frame[2].toInt() and 0xff) != n ||
            frame[n - 2] != 0x10.toByte() || frame[n - 1] != 0x12.toByte()) return null
        val body = frame.copyOfRange(4, n - 2)
        return when (frame[3].toInt() and 0xff) {
            0x01 -> {
                val ssidLength = body[0].toInt() and 0xff
                val ssid = String(body, 1, ssidLength)
                val password = String(body, ssidLength + 2, body[ssidLength + 1].toInt() and 0xff)
                val known = wifi.firstOrNull { it.ssid == ssid }
                when {
                    password.length !in 8..63 -> "INVALID_PWD_LEN"
                    known == null -> "NO_AP_FOUND"
                    known.password != password -> "WRONG_KEY"
                    else -> { network = "sta:$ssid"; "NETWORK_CONFIG_OK" }
                }
            }
            0x02 -> { network = "ap"; "ap_ok" }
            0x03 -> network
            0x06 -> if (data.cable) "eth_ok" else "eth_timeout"
            0x07 -> {
                var at = 4
                val fields = (0 until 4).map { i -> String(body, at, body[i].toInt() and 0xff).also { at += body[i].toInt() and 0xff } }
                val ipv4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")
                val valid = fields.take(3).all { f -> ipv4.matches(f) && f.split(".").all { it.toInt() <= 255 } }
                if (data.cable && valid) "eth_ok" else "eth_timeout"
            }
            0xB1 -> "b1:${data.printerVersion}"
            0xB2 -> "b2:${data.ip}"
            0xB3 -> "b3:${data.ud}"
            0xB4 -> "b4:${data.sn}"
            else -> null
        }
    }
}
