/*
 * Defers one of nine calls until invoked: the four stored arguments are cast to the parameter
 * types of the call that kind selects, and that call's return value becomes the result. Kinds 0 to
 * 7 pick a call, and every other value falls through to the SMS send-permission check. The stored
 * argument order does not always match the call's parameter order, so a value in the wrong slot
 * fails its cast with a ClassCastException when invoked.
 */
package com.lorradex.schoolschedule

import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

// Runs the API call selected by kind with the captured arguments.
class ApiCallThunk(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
  ) : () -> Any? {
    override operator fun invoke(): Any? = when (kind) {
      0 -> BluetoothApis.finishSppConnect(first as BluetoothApis, second as BluetoothApis.SppSocket, third as BluetoothSocket?, fourth as kotlin.jvm.internal.Ref.ObjectRef<String>)
      1 -> ContactsCalendarApis.runUpdateContact(first as ContactsCalendarApis, second as Long?, third as String, fourth as ContactsCalendarApis.ContactSpec)
      // Kind 2 uses the third argument as the receiver, so the discovery and callback are read
      // from the first two slots.
      2 -> (third as LocalNetworkApis).deliverResolved(first as LocalNetworkApis.Discovery, second as NsdManager.ServiceInfoCallback, fourth as NsdServiceInfo)
      3 -> MediaApis.startReadMediaFile(first as MediaApis, second as MediaApis.AllowedMedia, third as String, fourth as String)
      4 -> AndroidAPI.ensurePermissionsDetailed(first as AndroidAPI, second as List<String>, third as String, fourth as String?)
      // Kind 5 calls a member on the first argument. The third and fourth slots hold a result
      // function and a no-argument function.
      5 -> (first as ContactsCalendarApis).askOnUi(second as String, third as (String) -> Any?, fourth as () -> Any?)
      6 -> IntentApis.runLaunch(first as IntentApis, second as String, third as String, fourth as Intent)
      7 -> IntentApis.runPickContact(first as IntentApis, second as String, third as String, fourth as Uri)
      else -> SmsApis.checkAndRequestSendPermission(first as SmsApis, second as String, third as String, fourth as String)
    }
  }
