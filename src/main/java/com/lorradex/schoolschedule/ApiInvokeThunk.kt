/*
 * Defers one of thirteen calls until invoked, casting the three stored arguments to the types of
 * the call that kind selects. The secondary constructor stores its text argument in third and its
 * comparable value in second. This is why kinds 5, 7 and 11 and the fallback read third as a
 * String and pass it before or after second as each call needs. Any value outside 0 to 11 runs the
 * telephony call-permission request.
 */
package com.lorradex.schoolschedule

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.net.Uri
import org.json.JSONObject

// Runs the API call selected by kind with the captured arguments.
class ApiInvokeThunk(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
  ) : () -> Any? {
    // The text argument is stored last, after the comparable one.
    constructor(first: Any?, text: String, value: Comparable<*>, kind: Int) : this(first, value, text, kind)

    override operator fun invoke(): Any? = when (kind) {
      0 -> BluetoothApis.bridgeReaderData(first as BluetoothApis, second as BluetoothApis.SppSocket, third as String)
      1 -> BluetoothApis.bridgeReaderLost(first as BluetoothApis, second as BluetoothApis.SppSocket, third as kotlin.jvm.internal.Ref.ObjectRef<String>)
      2 -> (first as BluetoothApis).onScanFound(second as BluetoothApis.ScanRun, third as ScanResult)
      // Kind 3 calls a member on the second argument, and the first may be null when no write
      // session exists.
      3 -> (second as NfcApis).cancelWriteOnUi(first as NfcApis.WriteSession?, third as String)
      4 -> AndroidAPI.requestPermissionList(first as AndroidAPI, second as ArrayList<String>, third as String)
      // The String comes from third and the Uri from second, matching the secondary constructor's
      // stored order.
      5 -> AndroidAPI.launchShareUri(first as AndroidAPI, third as String, second as Uri)
      6 -> BluetoothApis.bridgeEmitBondedList(first as BluetoothApis, second as BluetoothAdapter, third as String)
      7 -> IntentApis.runOpenAppStorePage(first as IntentApis, third as String, second as String)
      8 -> (first as LocalNetworkApis).ensureLocalNetworkPermission(second as () -> Any?, third as (String) -> Any?)
      9 -> (first as NfcApis).emitTagIfReading(second as JSONObject, third as String)
      10 -> PdfActivity.openDocumentStream(first as PdfActivity, second as Uri, third as String?)
      // Kind 11 passes third, the text stored by the secondary constructor, as the first argument,
      // with second after it.
      11 -> (first as SystemApis).emitIr(third as String, second as String)
      else -> TelephonyApis.requestCallPermission(first as TelephonyApis, third as String, second as String)
    }
  }
