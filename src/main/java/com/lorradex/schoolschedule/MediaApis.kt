/*
 * Connects a web page to Android media through four entry points: the system photo picker, paged
 * MediaStore queries, reads of files that a query returned, and re-encoding of a base64 image as
 * JPEG. Each entry point parses a JSON option string, checks every value, and answers by passing
 * an event type, the caller's callbackId and a JSON payload to emit. Work that touches the
 * activity, such as launching the picker, checking the lifecycle or prompting for permissions,
 * goes through runOnUi, and slow reads and decodes run on new threads. pendingPick allows only one
 * picker session at a time. The allowed registry links the two query paths: queryMedia records
 * each URI it returns, and readMediaFile reads only URIs found there, so a URI must come back from
 * a query before it can be read.
 */
package com.lorradex.schoolschedule

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.util.Size
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * emit is called from the caller's thread, from runOnUi blocks and from worker threads, so it must
 * tolerate being called from any thread.
 */
class MediaApis(
    private val activity: WebViewActivity,
    private val emit: (type: String, payload: JSONObject) -> Unit,
    private val runOnUi: (() -> Unit) -> Unit,
) {
    companion object {
        private const val TAG = "AndroidAPI"

        /**
         * Permission names written as plain strings; accessPermissions chooses from them and
         * permissionBroker checks or requests them.
         */
        const val READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES"
        const val READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO"
        const val READ_MEDIA_AUDIO = "android.permission.READ_MEDIA_AUDIO"
        const val READ_MEDIA_VISUAL_USER_SELECTED =
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
        const val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
        const val ACCESS_MEDIA_LOCATION = "android.permission.ACCESS_MEDIA_LOCATION"

        /**
         * Upper bound for the "max" option of pickMedia when "multiple" is true; values outside
         * 1..20 are rejected with invalid_argument.
         */
        const val MAX_PICK_ITEMS = 20
        private const val DEFAULT_PICK_ITEMS = 10
        private const val DEFAULT_QUERY_ITEMS = 50

        /**
         * 32 MiB (33,554,432 bytes) shared by all items of one pick. Each item may use at most 16
         * MiB, so the budget always fits at least two items of full size.
         */
        const val MAX_PICK_TOTAL_BYTES = 32L * 1024 * 1024
        private const val MAX_QUERY_ITEMS = 200
        /**
         * MAX_THUMB_PX limits the "thumbnail" option of pickMedia, and QUERY_THUMB_PX is the fixed
         * thumbnail edge used for queryMedia rows.
         */
        private const val MAX_THUMB_PX = 512
        private const val QUERY_THUMB_PX = 256
        private const val JPEG_QUALITY = 85
        private const val SORT_DATE_DESC = "date_desc"
        /**
         * Once the registry holds more than this many URIs, the least recently used one is
         * dropped, and reading it afterwards returns not_found.
         */
        private const val MAX_ALLOWED_URIS = 2000

        /** UI-thread part of [readMediaFile]: re-checks access, then reads on a worker thread. */
        internal fun startReadMediaFile(apis: MediaApis, entry: AllowedMedia, callbackId: String, uriString: String) = with(apis) {
            // Access is checked again here because a permission may have been revoked after
            // queryMedia recorded the URI. Any one granted permission is enough, so partial visual
            // access also passes.
            val required = accessPermissions(entry.type)
            val granted = required.any { activity.permissionBroker.isGranted(it) }
            if (!granted) {
                failFile(callbackId, "permission_denied")
                return@with
            }
            // 16MB まで読む。
            Thread {
                try {
                    val uri = Uri.parse(uriString)
                    // readCapped returns null only when the file is larger than 16 MiB; a file of
                    // exactly 16 MiB is still returned.
                    val bytes = readCapped(uri, 16L * 1024 * 1024)
                    if (bytes == null) {
                        failFile(callbackId, "file_too_large")
                        return@Thread
                    }
                    emit("mediaFileResult", JSONObject().apply {
                        put("callbackId", callbackId)
                        put("success", true)
                        put("error", "")
                        put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                        put("mime", entry.mime)
                        put("size", bytes.size)
                    })
                } catch (_: SecurityException) {
                    // A provider throws SecurityException when access to this URI is refused, and
                    // that case is reported apart from general read errors.
                    failFile(callbackId, "permission_denied")
                } catch (e: Exception) {
                    Log.w(TAG, "readMediaFile failed", e)
                    failFile(callbackId, "read_failed")
                }
            }.start()
        }

        /**
         * width and height are the size of the source image from the bounds pass, not the size of
         * the smaller bitmap that is returned.
         */
        internal class Sampled(val bitmap: Bitmap, val width: Int, val height: Int)

        /**
         * 先に境界だけを読み、inSampleSize で縮小して読み込んだ後、maxPx 以内に縮める。
         * ストリームは境界取得と decode の 2 回開く。
         */
        internal fun decodeSampled(
            resolver: android.content.ContentResolver,
            uri: Uri,
            maxPx: Int,
        ): Sampled? {
            /**
             * The first pass reads only the header, which fills outWidth and outHeight without
             * allocating any pixels.
             */
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val boundsStream = resolver.openInputStream(uri) ?: return null
            boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }
            /**
             * If the stream does not decode as an image, the bounds stay unset (zero or negative),
             * and null lets the caller report decode_failed.
             */
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            /**
             * inSampleSize must be a power of two. Example: a 4000x3000 source with maxPx 256
             * gives 4000/256=15 and 3000/256=11; the smaller is 11, and highestOneBit(11)=8, so
             * the image decodes at 500x375.
             */
            val sample = Integer.highestOneBit(maxOf(1, minOf(bounds.outWidth / maxPx, bounds.outHeight / maxPx)))
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val stream = resolver.openInputStream(uri) ?: return null
            val bitmap = stream.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
            /**
             * Power-of-two sampling only gets within a factor of two of maxPx, so scaleToMax does
             * the last step, for example 500x375 down to 256x192.
             */
            return Sampled(scaleToMax(bitmap, maxPx), bounds.outWidth, bounds.outHeight)
        }

        /**
         * The longer side is scaled to maxPx and the aspect ratio is kept. Example: 1000x500 with
         * maxPx 512 uses scale 0.512 and gives 512x256; a bitmap already within maxPx is returned
         * unchanged.
         */
        internal fun scaleToMax(bitmap: Bitmap, maxPx: Int): Bitmap {
            val larger = maxOf(bitmap.width, bitmap.height)
            if (larger <= maxPx) return bitmap
            val scale = maxPx.toFloat() / larger
            return Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        }

        /** 1 回のピック全体で読み込むバイト数の累計上限。 */
        internal class PickBudget(private var remaining: Long = MAX_PICK_TOTAL_BYTES) {
            /**
             * Set by each limitFor call, then read by the record call that follows it.
             */
            private var lastCappedByBudget = false
            var exhausted = false
                private set

            /**
             * Returns the smaller of the per-item limit and the bytes left, or null once the
             * budget is spent. Example: 10 MiB left and an upstream of 16 MiB gives a cap of 10
             * MiB, with lastCappedByBudget set to true.
             */
            fun limitFor(upstream: Long): Long? {
                if (exhausted || remaining <= 0) return null
                // 予算のほうが小さい場合を覚え、読み込み失敗時に予算切れと区別する
                lastCappedByBudget = remaining < upstream
                return upstream.coerceAtMost(remaining)
            }

            /** Call after [limitFor]. Distinguishes a budget cap (budget exhausted) from a per-item cap (skipped; keep going). */
            fun record(returned: Long?) {
                // Continuing the example: a 12 MiB file read against a 10 MiB cap returns null, so
                // exhausted becomes true and every later item is refused, including one of 2 MiB.
                // A null result under the item's own cap only skips that item.
                if (returned != null) remaining -= returned else if (lastCappedByBudget) exhausted = true
            }
        }
    }

    /** allowed レジストリの値 */
    internal class AllowedMedia(val mime: String, val type: String)

    /** ピッカー起動から結果受け取りまでの要求内容 */
    internal class PendingPick(
        val callbackId: String,
        val max: Int,
        val maxBytes: Long,
        val thumbPx: Int,
    )

    /**
     * Set inside runOnUi when the picker launches, and read then cleared by onPicked. While it is
     * non-null, any new pickMedia call is answered with busy.
     */
    private var pendingPick: PendingPick? = null

    /**
     * queryMedia が返した content URI を記録するレジストリ。readMediaFile はここにある URI のみ読める。
     * アクセス順で最大 MAX_ALLOWED_URIS 件まで保持する。
     */
    private val allowed = object : LinkedHashMap<String, AllowedMedia>(64, 0.75f, true) {
        // Because the map is built in access order (the third constructor argument is true), both
        // reads and writes move an entry to the tail, so eviction removes the entry read or
        // written longest ago.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AllowedMedia>?): Boolean =
            size > MAX_ALLOWED_URIS
    }

    /** SDK 33 未満は READ_EXTERNAL_STORAGE、それ以降は種別ごとの権限（画像・動画は SDK 34+ で部分アクセス権も）。 */
    private fun accessPermissions(type: String): List<String> {
        // Example: on SDK 34, "image" gives [READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED],
        // "audio" gives [READ_MEDIA_AUDIO], and on SDK 32 every type gives
        // [READ_EXTERNAL_STORAGE]. The type-specific permission is always first, and isPartial
        // depends on that order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return listOf(READ_EXTERNAL_STORAGE)
        val compat = when (type) {
            "video" -> READ_MEDIA_VIDEO
            "audio" -> READ_MEDIA_AUDIO
            else -> READ_MEDIA_IMAGES
        }
        return buildList {
            add(compat)
            if (type != "audio" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                add(READ_MEDIA_VISUAL_USER_SELECTED)
            }
        }
    }

    /**
     * queryMedia calls this inside runOnUi and refuses to start while the activity is below
     * RESUMED.
     */
    private fun isResumed(): Boolean =
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /** 表示名・MIME・サイズ（不明時 -1）を返す。 */
    private fun describe(uri: Uri): Triple<String, String, Long> {
        val resolver = activity.contentResolver
        // Used when the provider has no display name or the query fails.
        val fallbackName = uri.lastPathSegment ?: "file"
        var name = fallbackName
        var size = -1L
        try {
            resolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0) ?: fallbackName
                    // A null SIZE column leaves the size at -1, and pickedItem then leaves "size"
                    // out of a thumbnail item.
                    if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "pickMedia describe failed", e)
        }
        // An unknown type gives an empty MIME string, which kindOf then treats as an image.
        return Triple(name, resolver.getType(uri) ?: "", size)
    }

    /**
     * Builds every failed mediaPicked answer, always with empty items and skipped arrays and
     * truncated set to false.
     */
    private fun emitPick(callbackId: String, error: String) {
        emit("mediaPicked", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", false)
            put("error", error)
            put("items", JSONArray())
            put("skipped", JSONArray())
            put("truncated", false)
        })
    }

    /**
     * Any MIME type that starts with neither "video/" nor "audio/", including an empty one, counts
     * as an image.
     */
    private fun kindOf(mime: String): String = when {
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "image"
    }

    /**
     * NO_WRAP keeps the base64 text on one line with no line breaks, so it can go straight into a
     * JSON string.
     */
    private fun jpegBase64(bitmap: Bitmap): String {
        val out = java.io.ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** null・空白は空オブジェクト、不正な JSON は null。 */
    private fun parse(json: String?): JSONObject? = try {
        if (json.isNullOrBlank()) JSONObject() else JSONObject(json)
    } catch (_: Exception) {
        null
    }

    /**
     * All options are checked before anything is launched, and the first bad value answers
     * invalid_argument. A non-numeric value falls back to -1 through optInt or optLong, so it also
     * fails the range checks.
     */
    fun pickMedia(json: String?, callbackId: String) {
        val options = parse(json)
        if (options == null) {
            emitPick(callbackId, "invalid_argument")
            return
        }
        // A missing or blank type means "image"; "audio" is not accepted here.
        val typeValue = options.optString("type").trim().ifEmpty { "image" }
        if (typeValue !in listOf("image", "video", "any")) {
            emitPick(callbackId, "invalid_argument")
            return
        }
        val multiple = options.optBoolean("multiple", false)
        // JSON の null は未指定として既定値を使う。
        val max = if (options.has("max") && !options.isNull("max")) options.optInt("max", -1) else DEFAULT_PICK_ITEMS
        // max is checked only when multiple is true; for a single pick any value is ignored,
        // because effectiveMax becomes 1.
        if (multiple && max !in 1..MAX_PICK_ITEMS) {
            emitPick(callbackId, "invalid_argument")
            return
        }
        // Defaults to 16 MiB, and this value is also the highest one allowed.
        val maxBytes = if (options.has("maxBytes") && !options.isNull("maxBytes")) {
            options.optLong("maxBytes", -1L)
        } else {
            16L * 1024 * 1024
        }
        if (maxBytes !in 1L..16L * 1024 * 1024) {
            emitPick(callbackId, "invalid_argument")
            return
        }
        val thumbnail = if (options.has("thumbnail") && !options.isNull("thumbnail")) {
            options.optInt("thumbnail", -1)
        } else {
            0
        }
        // 0 means no thumbnail. Any value in 1..512 switches pickedItem to thumbnail mode, where
        // each item carries a thumbnail and no file bytes.
        if (thumbnail != 0 && thumbnail !in 1..MAX_THUMB_PX) {
            emitPick(callbackId, "invalid_argument")
            return
        }
        val mediaType = when (typeValue) {
            "video" -> ActivityResultContracts.PickVisualMedia.VideoOnly
            "any" -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
            else -> ActivityResultContracts.PickVisualMedia.ImageOnly
        }
        // Example: multiple=true with max=1 gives effectiveMax 1, which launches the single-item
        // picker without setMaxItems.
        val effectiveMax = if (multiple) max else 1
        runOnUi {
            // This check and the assignment below happen in the same runOnUi block, so a second
            // request sees the first one pending.
            if (pendingPick != null) {
                emitPick(callbackId, "busy")
                return@runOnUi
            }
            pendingPick = PendingPick(callbackId, effectiveMax, maxBytes, thumbnail)
            try {
                // The first argument selects the multi-select launcher; setMaxItems is called only
                // in that case.
                activity.launchMediaPicker(
                    multiple && effectiveMax > 1,
                    PickVisualMediaRequest.Builder()
                        .setMediaType(mediaType)
                        .apply { if (multiple && effectiveMax > 1) setMaxItems(effectiveMax) }
                        .build(),
                )
            } catch (e: Exception) {
                // 起動に失敗したら保留中の要求を解除する
                Log.w(TAG, "pickMedia launch failed", e)
                pendingPick = null
                emitPick(callbackId, "launch_failed")
            }
        }
    }

    /**
     * ピッカーの結果を受け取る。max を超えた分は切り捨て、truncated で知らせる。
     */
    fun onPicked(uris: List<Uri>) {
        // A result that arrives with no pick pending is dropped without any event.
        val pick = pendingPick ?: return
        // The pending pick is cleared before the slow work starts, so a new pickMedia call can
        // launch while this result is still being read.
        pendingPick = null
        if (uris.isEmpty()) {
            emitPick(pick.callbackId, "cancelled")
            return
        }
        // Example: 5 URIs with max 3 keeps the first three and sets truncated to true.
        val picked = uris.take(pick.max)
        val truncated = uris.size > picked.size
        Thread {
            val items = JSONArray()
            val skipped = JSONArray()
            // Each pick gets a new budget, so the 32 MiB limit never carries over from one pick to
            // the next.
            val budget = PickBudget()
            for (uri in picked) {
                val (item, error) = pickedItem(uri, pick, budget)
                if (item != null) {
                    items.put(item)
                } else {
                    // Skipped entries carry only a name and an error code, and describe is queried
                    // again here to get the name.
                    skipped.put(JSONObject().put("name", describe(uri).first).put("error", error))
                }
            }
            val firstError = if (skipped.length() > 0) skipped.optJSONObject(0)?.optString("error") ?: "" else ""
            // If at least one item succeeded, the overall error is empty. Example: if every item
            // was skipped and the first skip was decode_failed, that is the error; if the first
            // skip has no code, read_failed is used.
            val primaryError = if (items.length() > 0) "" else firstError.ifEmpty { "read_failed" }
            // ペイロードが大きすぎてメモリ不足になった場合は file_too_large を返す。
            try {
                emit("mediaPicked", JSONObject().apply {
                    put("callbackId", pick.callbackId)
                    put("success", items.length() > 0)
                    put("error", primaryError)
                    put("items", items)
                    put("skipped", skipped)
                    put("truncated", truncated)
                })
            } catch (e: OutOfMemoryError) {
                // Building a very large payload can run out of memory, so the answer falls back to
                // a failure with no items.
                emitPick(pick.callbackId, "file_too_large")
            }
        }.start()
    }

    /** 1 件分の項目を作る。成功時は (item, "")、スキップ時は (null, エラーコード)。 */
    private fun pickedItem(uri: Uri, pick: PendingPick, budget: PickBudget): Pair<JSONObject?, String> {
        val (name, mime, size) = describe(uri)
        val kind = kindOf(mime)
        return try {
            val item = JSONObject().put("name", name).put("mime", mime)
            // Thumbnail mode returns early without reading the file bytes, so it never uses the
            // byte budget.
            if (pick.thumbPx > 0) {
                if (size >= 0) item.put("size", size)
                if (kind == "video") {
                    val frame = videoFrame(uri, pick.thumbPx)
                        ?: return Pair(null, "decode_failed")
                    item.put("thumbnail", jpegBase64(frame))
                    videoInfo(uri, item)
                } else {
                    val decoded = decodeSampled(activity.contentResolver, uri, pick.thumbPx)
                        ?: return Pair(null, "decode_failed")
                    item.put("width", decoded.width).put("height", decoded.height)
                    item.put("thumbnail", jpegBase64(decoded.bitmap))
                }
                return Pair(item, "")
            }
            // A null cap means the budget is already exhausted, so the file is skipped without
            // opening its stream.
            val cap = budget.limitFor(pick.maxBytes)
                ?: return Pair(null, "file_too_large")
            val bytes = readCapped(uri, cap)
            // record must follow the limitFor call above so that lastCappedByBudget belongs to
            // this item.
            budget.record(bytes?.size?.toLong())
            if (bytes == null) {
                return Pair(null, "file_too_large")
            }
            item.put("size", bytes.size)
            item.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            if (kind == "video") {
                videoInfo(uri, item)
            } else {
                // Only the header is decoded, to get the dimensions from bytes already in memory;
                // width and height are left out when the data is not an image.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    item.put("width", bounds.outWidth).put("height", bounds.outHeight)
                }
            }
            Pair(item, "")
        } catch (e: IOException) {
            Log.w(TAG, "pickMedia read failed", e)
            Pair(null, "read_failed")
        } catch (e: IllegalArgumentException) {
            Pair(null, "decode_failed")
        } catch (_: OutOfMemoryError) {
            Pair(null, "file_too_large")
        }
    }

    /**
     * limit バイトまで読み込む。超えた場合は null を返す。
     * @throws IOException ストリームを開けない URI の場合。
     */
    internal fun readCapped(uri: Uri, limit: Long): ByteArray? {
        // A null stream counts as an I/O error, so pickedItem reports read_failed. An empty stream
        // gives an empty array.
        activity.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IOException("no stream")
            val output = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                // The check runs before each write, so a file of exactly limit bytes passes.
                // Example: with a limit of 100 bytes, 96 bytes already held and 8 more read, 104 >
                // 100, so the result is null.
                if (output.size() + read > limit) return null
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }
    }

    /**
     * Checks the options, then on the UI thread checks foreground state and access, prompts when
     * needed, and runs the MediaStore query on a worker thread.
     */
    fun queryMedia(json: String?, callbackId: String) {
        val options = parse(json)
        if (options == null) {
            failQuery(callbackId, "invalid_argument")
            return
        }
        val type = options.optString("type").trim().ifEmpty { "image" }
        if (type !in listOf("image", "video", "audio")) {
            failQuery(callbackId, "invalid_argument")
            return
        }
        val limit = if (options.has("limit") && !options.isNull("limit")) options.optInt("limit", -1) else DEFAULT_QUERY_ITEMS
        if (limit !in 1..MAX_QUERY_ITEMS) {
            failQuery(callbackId, "invalid_argument")
            return
        }
        // A missing offset means 0. Offsets past the end of the results are allowed and give an
        // empty page.
        val offset = if (options.has("offset") && !options.isNull("offset")) options.optInt("offset", -1) else 0
        if (offset < 0) {
            failQuery(callbackId, "invalid_argument")
            return
        }
        // sort は date_desc のみ対応。
        val sortInput = options.optString("sort").trim()
        if ((sortInput.ifEmpty { SORT_DATE_DESC }) != SORT_DATE_DESC) {
            failQuery(callbackId, "invalid_argument")
            return
        }
        // Audio never gets thumbnails, whatever the caller asks for.
        val thumbnails = options.optBoolean("thumbnails", true) && type != "audio"
        val required = accessPermissions(type)
        // Only permissions that permissionBroker reports as declared are requested. If none are,
        // the query fails right away with not_declared and no prompt is shown.
        val declared = required.filter { activity.permissionBroker.isDeclared(it) }
        if (declared.isEmpty()) {
            failQuery(callbackId, "not_declared")
            return
        }

        // Defined as a function so that the grant state is read again after the permission prompt
        // returns.
        fun hasAccess() = accessPermissions(type).any { activity.permissionBroker.isGranted(it) }
        // SDK 34+ で選択した項目だけが許可されている場合。
        fun isPartial() = type != "audio" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            activity.permissionBroker.let {
                // Partial means the user-selected permission is granted but the full one is not;
                // first() is the full type-specific permission.
                it.isGranted(READ_MEDIA_VISUAL_USER_SELECTED) && !it.isGranted(accessPermissions(type).first())
            }

        fun run() {
            // partial and includeLocation are worked out before the worker thread starts, so the
            // query uses the grant state at that moment.
            val partial = isPartial()
            // EXIF location is read only for images and only with the media-location permission;
            // setRequireOriginal in exifLocation needs it.
            val includeLocation = type == "image" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                activity.permissionBroker.isGranted(ACCESS_MEDIA_LOCATION)
            Thread {
                try {
                    val (items, hasMore) = queryRows(type, limit, offset, thumbnails, includeLocation)
                    emit("mediaResult", JSONObject().apply {
                        put("callbackId", callbackId)
                        put("success", true)
                        put("error", "")
                        put("items", items)
                        put("hasMore", hasMore)
                        put("partial", partial)
                    })
                } catch (e: SecurityException) {
                    Log.w(TAG, "queryMedia denied", e)
                    failQuery(callbackId, "permission_denied")
                } catch (e: Exception) {
                    Log.w(TAG, "queryMedia failed", e)
                    failQuery(callbackId, "read_failed")
                }
            }.start()
        }

        runOnUi {
            // フォアグラウンドでのみ実行する。
            if (!isResumed()) {
                failQuery(callbackId, "background_not_allowed")
            } else if (hasAccess()) {
                run()
            } else {
                // After the prompt, access is judged again with hasAccess, not from the results
                // map; the map decides only between cancelled and permission_denied.
                activity.permissionBroker.ensure(declared) { results ->
                    if (hasAccess()) {
                        run()
                    } else {
                        // いずれかの結果がキャンセルなら cancelled、それ以外は拒否。
                        val cancelled = results.values.any { it == "cancelled" }
                        // Example: results {READ_MEDIA_IMAGES: "cancelled"} with no access gives
                        // cancelled; any other outcome without access gives permission_denied.
                        failQuery(callbackId, if (cancelled) "cancelled" else "permission_denied")
                    }
                }
            }
        }
    }

    /**
     * Payload of the same shape as a successful mediaResult, with empty items and both flags set
     * to false.
     */
    internal fun failQuery(callbackId: String, error: String) {
        emit("mediaResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", false)
            put("error", error)
            put("items", JSONArray())
            put("hasMore", false)
            put("partial", false)
        })
    }

    /** MediaStore を追加日時の新しい順に offset から最大 limit 件読み、続きがあるかも返す。 */
    private fun queryRows(
        type: String,
        limit: Int,
        offset: Int,
        thumbnails: Boolean,
        includeLocation: Boolean,
    ): Pair<JSONArray, Boolean> {
        // Any type other than video or audio queries the images collection.
        val collection = when (type) {
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val idColumn = MediaStore.MediaColumns._ID
        val columns = when (type) {
            "video" -> arrayOf(
                idColumn,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.Video.Media.DURATION,
            )
            "audio" -> arrayOf(
                idColumn,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Audio.Media.DURATION,
            )
            else -> arrayOf(
                idColumn,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
            )
        }
        val items = JSONArray()
        var hasMore = false
        // DATE_ADDED descending lists the newest media first; paging depends on this order staying
        // the same between calls.
        val sortOrder = "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        activity.contentResolver.query(collection, columns, null, null, sortOrder)?.use { cursor ->
            if (cursor.moveToPosition(offset)) {
                do {
                    // hasMore becomes true only when a row exists after the last one kept.
                    // Example: 200 rows, offset 0, limit 50 stops on row 50 with hasMore true; 120
                    // rows, offset 100, limit 50 keeps 20 rows with hasMore false.
                    if (items.length() >= limit) {
                        hasMore = true
                        break
                    }
                    items.put(rowItem(cursor, columns, collection, type, thumbnails, includeLocation))
                } while (cursor.moveToNext())
            }
        }
        return Pair(items, hasMore)
    }

    private fun rowItem(
        cursor: android.database.Cursor,
        columns: Array<String>,
        collection: Uri,
        type: String,
        thumbnails: Boolean,
        includeLocation: Boolean,
    ): JSONObject {
        // Columns are found by name in the projection, so a column the type does not request reads
        // as 0.
        fun longAt(name: String): Long {
            val index = columns.indexOf(name)
            return if (index >= 0 && !cursor.isNull(index)) cursor.getLong(index) else 0L
        }

        fun stringAt(name: String): String {
            val index = columns.indexOf(name)
            return if (index >= 0 && !cursor.isNull(index)) cursor.getString(index) ?: "" else ""
        }

        val id = longAt(MediaStore.MediaColumns._ID)
        val uri = ContentUris.withAppendedId(collection, id)
        val mime = stringAt(MediaStore.MediaColumns.MIME_TYPE)
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so the value is
        // multiplied by 1000 to match.
        val dateAddedMs = longAt(MediaStore.MediaColumns.DATE_ADDED) * 1000L
        // 撮影日時がなければ追加日時を使う。
        val dateTaken = longAt(MediaStore.Images.Media.DATE_TAKEN)
        val uriString = uri.toString()
        // Recording the URI here lets readMediaFile accept this URI later.
        rememberUri(uriString, mime, type)
        val item = JSONObject()
            .put("id", id.toString())
            .put("name", stringAt(MediaStore.MediaColumns.DISPLAY_NAME))
            .put("mime", mime)
            .put("size", longAt(MediaStore.MediaColumns.SIZE))
            .put("dateTaken", if (dateTaken > 0) dateTaken else dateAddedMs)
            .put("uri", uri.toString())
        val width = longAt(MediaStore.MediaColumns.WIDTH)
        val height = longAt(MediaStore.MediaColumns.HEIGHT)
        if (width > 0 && height > 0) {
            item.put("width", width).put("height", height)
        }
        // The duration is 0 when it is missing or not requested, and it is added only for video
        // and audio rows.
        val durationMs = longAt(MediaStore.MediaColumns.DURATION)
        if (type != "image" && durationMs > 0) item.put("durationMs", durationMs)
        if (thumbnails) {
            // A failed thumbnail only leaves the field out; the row is still returned.
            thumbnailOf(uri, id, type)?.let { item.put("thumbnail", jpegBase64(it)) }
        }
        if (includeLocation) {
            exifLocation(uri)?.let { item.put("location", it) }
        }
        return item
    }

    private fun rememberUri(uri: String, mime: String, type: String) {
        // Rows are recorded from worker threads while readMediaFile reads on the caller's thread,
        // so every access to the map locks on it.
        synchronized(allowed) { allowed[uri] = AllowedMedia(mime, type) }
    }

    /**
     * SDK 29+ は ContentResolver.loadThumbnail、それ未満は MediaStore の MINI_KIND サムネイルを縮小して使う。
     * 失敗時は null。
     */
    private fun thumbnailOf(uri: Uri, id: Long, type: String): Bitmap? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.contentResolver.loadThumbnail(
                    uri,
                    Size(QUERY_THUMB_PX, QUERY_THUMB_PX),
                    null,
                )
            } else {
                @Suppress("DEPRECATION")
                val thumbnail = if (type == "video") MediaStore.Video.Thumbnails.getThumbnail(
                    activity.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null
                ) else MediaStore.Images.Thumbnails.getThumbnail(
                    activity.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null
                )
                // The legacy thumbnails can be larger than QUERY_THUMB_PX, so they are scaled down
                // to match the size used on SDK 29 and later.
                thumbnail?.let { scaleToMax(it, QUERY_THUMB_PX) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "thumbnail failed", e)
            null
        }
    }

    /** 元ファイルの EXIF から GPS 位置を読む。SDK 29 未満や位置がない場合は null。 */
    private fun exifLocation(uri: Uri): JSONObject? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            // Asks for the unredacted original; without it, MediaStore may remove the GPS tags
            // from the stream.
            val target = MediaStore.setRequireOriginal(uri)
            activity.contentResolver.openInputStream(target)?.use { stream ->
                val exif = ExifInterface(stream)
                val lat = dmsToDegrees(
                    exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                    exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF),
                    "S",
                )
                val lng = dmsToDegrees(
                    exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                    exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF),
                    "W",
                )
                // Both coordinates must parse, otherwise no location is reported.
                if (lat != null && lng != null) JSONObject().put("lat", lat).put("lng", lng) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Converts an EXIF "deg/1,min/1,sec/den" rational triple to signed decimal degrees, and
     * returns null for any part that does not parse.
     */
    private fun dmsToDegrees(dms: String?, ref: String?, negativeRef: String): Double? {
        if (dms.isNullOrBlank()) return null
        val degrees = dms.split(",").map { part ->
            val ratio = part.trim().split("/")
            // map is inline, so this return leaves dmsToDegrees with null, not just the lambda.
            if (ratio.size != 2) return null
            val numerator = ratio[0].toDoubleOrNull() ?: return null
            val denominator = ratio[1].toDoubleOrNull() ?: return null
            if (denominator == 0.0) return null
            numerator / denominator
        }
        if (degrees.size != 3) return null
        // Example: "51/1,30/1,3600/100" gives 51 + 30/60 + 36/3600 = 51.51, and ref "S" turns it
        // into -51.51.
        val value = degrees[0] + degrees[1] / 60.0 + degrees[2] / 3600.0
        return if (ref?.trim() == negativeRef) -value else value
    }

    /** 動画の幅・高さ・再生時間を item に追加する。読めない場合は何もしない。 */
    private fun videoInfo(uri: Uri, item: JSONObject) {
        // Failures are only logged, so the item keeps whatever fields it already has.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(activity, uri)
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            if (width != null && height != null && width > 0 && height > 0) {
                item.put("width", width).put("height", height)
            }
            if (durationMs != null && durationMs > 0) {
                item.put("durationMs", durationMs)
            }
        } catch (e: Exception) {
            Log.w(TAG, "video info failed", e)
        } finally {
            // release runs on both success and failure to free the native resources of the
            // retriever.
            retriever.release()
        }
    }

    /** 動画の先頭フレームを maxPx 以内に縮めて返す。取得できなければ null。 */
    private fun videoFrame(uri: Uri, maxPx: Int): Bitmap? {
        // Exceptions are not caught here; in pickedItem an IllegalArgumentException from
        // setDataSource becomes decode_failed.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(activity, uri)
            // 先頭に最も近いキーフレームを取得する。
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            scaleToMax(frame, maxPx)
        } finally {
            retriever.release()
        }
    }

    fun readMediaFile(json: String?, callbackId: String) {
        // The argument is the raw URI string, not a JSON object.
        val uriString = json?.trim().orEmpty()
        if (uriString.isEmpty()) {
            failFile(callbackId, "invalid_argument")
            return
        }
        // queryMedia が返した URI のみ読める。
        val entry = synchronized(allowed) { allowed[uriString] }
        if (entry == null) {
            failFile(callbackId, "not_found")
            return
        }
        runOnUi(ApiCallThunk(this, entry, callbackId, uriString, 3) as () -> Unit)
    }

    /**
     * Payload of the same shape as a successful mediaFileResult, with empty data and size 0.
     */
    internal fun failFile(callbackId: String, error: String) {
        emit("mediaFileResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", false)
            put("error", error)
            put("base64", "")
            put("mime", "")
            put("size", 0)
        })
    }

    /**
     * Re-encodes a base64 (or data-URL) image as JPEG at [quality], its longer side scaled down to
     * [maxDimension], and answers "imageCompressResult" with the new size. Runs on the caller's
     * thread.
     */
    fun compressImage(base64Data: String, maxDimension: Int, quality: Int, callbackId: String) {
        // The try block yields an error code. The success path emits its own result and returns,
        // so only failures reach the emit at the end.
        val error = try {
            // quality is passed straight to Bitmap.compress, which accepts 0..100.
            if (maxDimension < 1 || quality !in 0..100) {
                "invalid_argument"
            } else {
                // With no comma the whole string is the base64 payload.
                val bytes = Base64.decode(base64Data.substringAfter(","), Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, while malformed
                // base64 throws IllegalArgumentException from Base64.decode; both end as
                // decode_failed.
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (decoded == null) {
                    "decode_failed"
                } else {
                    val bitmap = scaleToMax(decoded, maxDimension)
                    val out = java.io.ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    emitCompressed(callbackId, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), bitmap.width, bitmap.height, out.size().toLong(), "")
                    return
                }
            }
        } catch (e: IllegalArgumentException) {
            "decode_failed"
        } catch (_: OutOfMemoryError) {
            "file_too_large"
        }
        // Failures report empty data, zero width, height and bytes, and success false, because
        // emitCompressed takes success from the empty error.
        emitCompressed(callbackId, "", 0, 0, 0L, error)
    }

    private fun emitCompressed(callbackId: String, base64: String, width: Int, height: Int, bytes: Long, error: String) {
        emit("imageCompressResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", error.isEmpty())
            put("base64", base64)
            put("width", width)
            put("height", height)
            put("bytes", bytes)
            put("error", error)
        })
    }
}
