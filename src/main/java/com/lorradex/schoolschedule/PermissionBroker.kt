package com.lorradex.schoolschedule

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONException

/**
 * Shows a disclosure ahead of the first sensitive request, delivers a per-permission status
 * map to its callback, queues overlapping callers, and pauses while an external flow is busy.
 */
@Suppress("DEPRECATION")
internal class PermissionBroker(private val activity: ComponentActivity) {

  internal fun interface Callback {
    @Throws(JSONException::class)
    fun onResult(result: Map<String, String>)
  }

  class Pending(
    val permissions: List<String>,
    val rationale: String?,
    val callback: Callback
  )

  private val launcher: ActivityResultLauncher<Array<String>> =
    activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
      onLauncherResult(grants)
    }

  private val queue = ArrayList<Pending>()
  private var active: Pending? = null
  private var disclosureDialog: Dialog? = null
  @Suppress("UNCHECKED_CAST")
  private val declared: Set<String> by lazy(ApiStateSupplier(4, this) as () -> Set<String>)

  /** True while an external flow owns the permission flow; clearing it resumes the queue. */
  var externalBusy: Boolean = false
    set(value) {
      // Setting this to true does not stop a request that is already active. It only stops the
      // queue from advancing.
      field = value
      if (!value) next()
    }

  /** Permissions that get a disclosure even when the caller passed no rationale. */
  var rationalePermissions: Set<String> = emptySet()

  /** Declared permission set, read lazily once. */
  fun declaredPermissions(): Set<String> = declared

  fun isDeclared(permission: String): Boolean = permission in declared

  /**
   * Resolves a single permission to a status string. A permission implied by an older
   * Android release resolves `granted` before the declared/OS checks below.
   */
  fun status(permission: String): String {
    // The implied check runs before the declared check. So a permission that an older Android
    // release grants implicitly reports granted even when the manifest does not declare it.
    if (impliedByOlderAndroid(permission)) return STATUS_GRANTED
    if (!isDeclared(permission)) return STATUS_NOT_DECLARED
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
      return STATUS_GRANTED
    }
    // `shouldShowRequestPermissionRationale` is false both before any request and after a
    // permanent refusal, so only a permission we previously asked would move from STATUS_DENIED
    // to STATUS_PERMANENTLY_DENIED.
    return if (wasAsked(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
      STATUS_PERMANENTLY_DENIED
    } else {
      STATUS_DENIED
    }
  }

  /** Queues a request; a second caller waits for the prior grant attempt to settle. */
  fun ensure(permissions: List<String>, rationale: String? = null, callback: Callback) {
    // Duplicates are removed so the system dialog never receives the same permission twice.
    val list = permissions.distinct()
    // A rationale that is blank after trimming becomes null. Disclosure then depends only on
    // rationalePermissions. Longer text is cut to MAX_RATIONALE_LENGTH characters.
    val text = rationale?.trim()?.take(MAX_RATIONALE_LENGTH)?.takeIf { it.isNotEmpty() }
    val pending = Pending(list, text, callback)
    // Nothing is in STATUS_DENIED, so the callback runs at once, without queueing, even while
    // another request is active.
    if (toAsk(pending).isEmpty()) {
      deliver(pending)
      return
    }
    queue.add(pending)
    next()
  }

  fun isGranted(permission: String): Boolean = status(permission) == STATUS_GRANTED

  fun isBusy(): Boolean = active != null || externalBusy || queue.isNotEmpty()

  internal fun isDisclosureShowing(): Boolean = disclosureDialog?.isShowing == true

  /**
   * Queued callers are dropped without a callback. A launcher result that arrives later delivers
   * nothing.
   */
  fun onDestroy() {
    try {
      disclosureDialog?.dismiss()
    } catch (_: Exception) {
    }
    disclosureDialog = null
    active = null
    queue.clear()
  }

  /** Drains queued requests until one is waiting on the user. */
  private fun next() {
    // At most one request is active at a time. An external flow holds the whole queue.
    if (active != null || externalBusy) return
    // A callback delivered below can start a request of its own, which then stays active.
    while (active == null && queue.isNotEmpty()) {
      val pending = queue.removeAt(0)
      val askable = toAsk(pending)
      if (askable.isEmpty()) {
        deliver(pending)
        continue
      }
      // A finishing activity cannot launch dialogs, so the caller receives the current statuses
      // instead.
      if (activity.isFinishing || activity.isDestroyed) {
        deliver(pending)
        continue
      }
      active = pending
      val disclosable = toDisclose(pending, askable)
      if (disclosable.isNotEmpty()) {
        // The permissions are recorded before the dialog shows. A declined disclosure is therefore
        // not repeated while the process lives.
        disclosed.addAll(disclosable)
        @Suppress("UNCHECKED_CAST")
        val dialog = showDisclosure(pending, disclosable, ApiResultFunction(this, pending, disclosable, 1) as (Boolean) -> Unit)
        disclosureDialog = dialog
        // The dialog could not be shown. Disclosed permissions report cancelled, and the other
        // askable ones report their current status.
        if (dialog == null) {
          active = null
          deliver(pending, disclosable.toSet())
          continue
        }
        // While the disclosure is up, stop here.
        return
      }
      // On a failed launch, the request has already been delivered and the loop moves on to the
      // next queued one.
      if (launchSystemDialog(pending)) return
    }
  }

  private fun launchSystemDialog(pending: Pending): Boolean {
    val askable = toAsk(pending)
    if (askable.isEmpty() || activity.isFinishing || activity.isDestroyed) {
      active = null
      deliver(pending)
      return false
    }
    return try {
      launcher.launch(askable.toTypedArray())
      true
    } catch (_: Exception) {
      active = null
      deliver(pending)
      false
    }
  }

  /**
   * Statuses are re-read through status() rather than taken from grants.
   */
  private fun onLauncherResult(grants: Map<String, Boolean>) {
    val current = active
    active = null
    if (current != null) {
      // Every permission of the request is marked as asked, even one that was already granted.
      // This lets status() report STATUS_PERMANENTLY_DENIED later. An empty result is a dialog
      // that never showed (another was open), so nothing was asked.
      if (grants.isNotEmpty()) current.permissions.forEach(::markAsked)
      deliver(current)
    }
    next()
  }

  private fun deliver(pending: Pending, cancelled: Set<String> = emptySet()) {
    val result = pending.permissions.associateWith { permission ->
      if (permission in cancelled) STATUS_CANCELLED else status(permission)
    }
    // Callback exceptions are swallowed so one failing caller cannot stall the queue.
    try {
      pending.callback.onResult(result)
    } catch (_: Exception) {
    }
  }

  /**
   * Only STATUS_DENIED is askable. Granted, permanently denied and undeclared permissions are
   * never requested.
   */
  private fun toAsk(pending: Pending): List<String> =
    pending.permissions.filter { status(it) == STATUS_DENIED }

  private fun toDisclose(pending: Pending, askable: List<String>): List<String> {
    val fresh = askable.filterNot { it in disclosed }
    if (fresh.isEmpty()) return emptyList()
    // A caller rationale discloses every fresh permission. Without one, only the permissions in
    // rationalePermissions are disclosed.
    if (pending.rationale != null) return fresh
    return fresh.filter { it in rationalePermissions }
  }

  private fun showDisclosure(
    pending: Pending,
    permissions: List<String>,
    onDecision: (Boolean) -> Unit
  ): Dialog? {
    // If the label cannot be loaded, an empty app name goes into the generic message.
    val app = try {
      activity.applicationInfo.loadLabel(activity.packageManager).toString()
    } catch (_: Exception) {
      ""
    }
    val group = disclosureGroup(permissions)
    val titleRes = when (group) {
      GROUP_LOCATION -> R.string.permission_rationale_location_title
      GROUP_CALENDAR -> R.string.permission_rationale_calendar_title
      GROUP_CONTACTS -> R.string.permission_rationale_contacts_title
      else -> R.string.permission_rationale_generic_title
    }
    val messageRes = when (group) {
      GROUP_LOCATION -> R.string.permission_rationale_location_message
      GROUP_CALENDAR -> R.string.permission_rationale_calendar_message
      GROUP_CONTACTS -> R.string.permission_rationale_contacts_message
      else -> R.string.permission_rationale_generic_message
    }
    return try {
      IosDialogHelper.showPermissionDisclosure(
        activity,
        ShellTexts.text(activity, titleRes),
        pending.rationale ?: ShellTexts.text(activity, messageRes, app),
        ShellTexts.text(activity, R.string.permission_rationale_continue),
        ShellTexts.text(activity, R.string.permission_rationale_not_now),
        onDecision
      )
    } catch (_: Exception) {
      null
    }
  }

  private fun prefs() = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  internal fun wasAsked(permission: String) = prefs().getBoolean(permission, false)

  internal fun markAsked(permission: String) {
    prefs().edit().putBoolean(permission, true).apply()
  }

  /** The page's own microphone or SMS prompt was turned down: remembered as asked. */
  fun micPermissionRefused() = markAsked(Manifest.permission.RECORD_AUDIO)

  fun smsPermissionRefused() = markAsked(Manifest.permission.SEND_SMS)

  companion object {
    const val STATUS_GRANTED = "granted"
    const val STATUS_DENIED = "denied"
    const val STATUS_PERMANENTLY_DENIED = "permanently_denied"
    const val STATUS_NOT_DECLARED = "not_declared"
    /** Reported for a permission whose disclosure was declined or could not be shown. */
    const val STATUS_CANCELLED = "cancelled"

    const val MAX_RATIONALE_LENGTH = 500

    const val GROUP_LOCATION = "location"
    const val GROUP_CALENDAR = "calendar"
    const val GROUP_CONTACTS = "contacts"
    const val GROUP_GENERIC = "generic"

    private const val PREFS = "lorradex_permission_asked"
    /**
     * This set is shared by every broker instance and is never persisted.
     */
    private val disclosed = HashSet<String>()

    /** The user's answer to a disclosure: on to the system dialog, or the request reports cancelled. */
    @JvmStatic
    fun afterDisclosure(broker: PermissionBroker, pending: Pending, disclosable: List<String>, proceed: Boolean): Any {
      broker.disclosureDialog = null
      // This ignores a decision that arrives after onDestroy or after another request has
      // taken over.
      if (broker.active !== pending) return Unit
      if (!proceed) {
        broker.active = null
        broker.deliver(pending, disclosable.toSet())
        broker.next()
      } else if (!broker.launchSystemDialog(pending)) {
        broker.next()
      }
      return Unit
    }

    /**
     * On failure every permission reads as not declared, so nothing is ever requested.
     */
    @JvmStatic
    fun declaredPermissionsOf(broker: PermissionBroker): Set<String> {
      return try {
        broker.activity.packageManager
          .getPackageInfo(broker.activity.packageName, PackageManager.GET_PERMISSIONS)
          .requestedPermissions
          ?.toSet()
          ?: emptySet()
      } catch (_: Exception) {
        emptySet()
      }
    }

    private fun groupOf(permission: String) = when (permission) {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_BACKGROUND_LOCATION -> GROUP_LOCATION
      Manifest.permission.READ_CALENDAR,
      Manifest.permission.WRITE_CALENDAR -> GROUP_CALENDAR
      Manifest.permission.READ_CONTACTS,
      Manifest.permission.WRITE_CONTACTS -> GROUP_CONTACTS
      else -> GROUP_GENERIC
    }

    fun impliedByOlderAndroid(permission: String, sdk: Int = Build.VERSION.SDK_INT): Boolean {
      return when (permission) {
        Manifest.permission.POST_NOTIFICATIONS -> sdk < Build.VERSION_CODES.TIRAMISU
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN -> sdk < Build.VERSION_CODES.S
        // Above S_V2 means API 33 and later.
        Manifest.permission.READ_EXTERNAL_STORAGE -> sdk > Build.VERSION_CODES.S_V2
        // Above Q means API 30 and later.
        Manifest.permission.WRITE_EXTERNAL_STORAGE -> sdk > Build.VERSION_CODES.Q
        Manifest.permission.ACTIVITY_RECOGNITION -> sdk < Build.VERSION_CODES.Q
        else -> false
      }
    }

    /**
     * One group gets a focused title; any mixed or unknown request (including
     * storage, Bluetooth, notifications, activity recognition) gets the generic disclosure,
     * never a wrong group-specific title.
     */
    internal fun disclosureGroup(permissions: List<String>): String {
      val groups = permissions.map(::groupOf).toSet()
      // For example, fine plus coarse location gives location, while location plus calendar gives
      // generic. An empty list also gives generic.
      return if (groups.size == 1) groups.first() else GROUP_GENERIC
    }
  }
}
