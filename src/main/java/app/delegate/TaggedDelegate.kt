/*
 * Holds one `delegate` object whose kind is fixed by the constructor and recorded in `tag`, and
 * routes many unrelated callbacks to it. The main paths convert camera image packets to JPEG
 * packets, handle DASH manifest and clock-sync load callbacks, forward playback calls to an output
 * controller, measure item layouts, and hand out job scheduler ids from a work database. Each
 * method casts `delegate` to the type it expects, so an instance only supports the methods that
 * match how it was built; any other call throws ClassCastException. The load and future callbacks
 * switch on `tag`, so the same method behaves differently for different tags.
 */
package app.delegate

import adrequest.AdRequester
import android.content.ClipDescription
import android.content.Context
import android.database.Cursor
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Size
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk
import androidx.work.impl.WorkDatabase
import appcontext.ContextHolder
import billing.BillingHolder
import builders.ListBuilder
import builders.SizedListBuilder
import camerabackend.CameraInfoBackend
import camerainfo.CameraInfoHandle
import camerainfo.QuirkSet
import capture.CaptureTask
import capture.CapturedPacket
import checks.Checks
import com.google.android.gms.internal.ads.zzhcf
import com.google.android.gms.internal.ads.zzhcy
import com.google.android.gms.internal.play_billing.zzbt
import completion.CompleterResolver
import completion.ResultCompleter
import contentcompat.LegacyContentInfo
import contentinfo.PlatformContentInfo
import counting.Counter
import dash.DashSource
import dash.IsoTimeParser
import dash.StaleManifestError
import dash.TimeSyncCallback
import datasource.BadResponseException
import datasource.DataSourceFailure
import datasource.SourceInputStream
import devicequirks.DeviceQuirks
import encoding.EncodeException
import exif.ExifReader
import exifdata.ExifData
import futurechain.ChainedFuture
import futurechain.ResultCallback
import imagecore.CaptureFailedException
import imagecore.CloseableResource
import itemlayout.ItemLayout
import itemlayout.ItemLayoutParams
import itemlayout.LayoutMeasure
import jpeg.JpegEncoder
import loader.LoadCallback
import loader.LoadTask
import loader.LoaderFailureException
import loader.ParsedLoadTask
import loader.StreamParser
import loader.TaskLoader
import loadinfo.LoadInfo
import logging.SdkLogger
import manifest.StreamManifest
import media.MalformedContentException
import media.OutputListener
import media.PlaybackEvent
import mediautil.MediaLog
import mediautil.MediaUtil
import pending.PendingResult
import pipeline.PacketRequest
import playback.OutputController
import playback.Segment
import playlist.PlaylistParser
import quirkholder.QuirkHolder
import registry.KeyedStore
import reporting.EventFactory
import retry.RetryAction
import storage.NamedStorage
import support.SupportRequirement
import timeparse.XsDateParser
import timesync.TimeSync
import tracking.IoUtils
import tracking.OaidProvider
import tracking.OaidResult
import tracking.PageEvent
import tracking.SupportCheck
import tracking.TrackedEvent
import workstore.KeyValueEntry

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.Locale
import java.util.Objects
import java.util.concurrent.TimeoutException

import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * One instance serves as whichever listener its `tag` selects; nothing here checks that a caller
 * uses only the matching interface.
 */
class TaggedDelegate : OutputListener, ResultCallback, LoadCallback, zzhcf, CompleterResolver, OaidProvider, StreamParser,
    EventFactory, SupportRequirement, LayoutMeasure {
    /**
     * Fixed at construction. It chooses the branch in onLoadCompleted, onLoadCanceled,
     * onLoadError, onFailure, onSuccess and toString.
     */
    val tag: Int
    /**
     * Untyped holder for the per-tag object; it is left null for tags the Int constructor does not
     * list.
     */
    var delegate: Any? = null

    constructor(billingHolder: BillingHolder) {
        tag = 21
        // The unchecked cast fails at construction, not on later use, if the billing client is not
        // a zzbt.
        delegate = billingHolder.client as zzbt
    }

    /**
     * Generic form used where the caller already has the target object, such as a DashSource for
     * tag 8 or a TimeSyncCallback for the clock-sync branches.
     */
    constructor(delegate: Any?, tag: Int) {
        this.tag = tag
        this.delegate = delegate
    }

    constructor(context: Context) {
        tag = 27
        delegate = NamedStorage(context, null)
    }

    constructor(context: Context, name: String?) {
        tag = 27
        delegate = NamedStorage(context, name)
    }

    constructor(segments: Array<Segment>) {
        tag = 16
        // Both list constructors start the builder with size 4 and then append the given items.
        val builder: ListBuilder = SizedListBuilder(4)
        builder.addArray(segments)
        delegate = builder
    }

    constructor(list: ArrayList<*>) {
        tag = 16
        val builder: ListBuilder = SizedListBuilder(4)
        builder.addCollection(list)
        delegate = builder
    }

    constructor(quirkSet: QuirkSet) {
        tag = 9
        val holder = QuirkHolder()
        // Stores only the IncorrectJpegMetadataQuirk from the set; a null result later makes
        // convertToJpeg copy the buffer unchanged.
        holder.quirk = quirkSet.get(IncorrectJpegMetadataQuirk::class.java) as IncorrectJpegMetadataQuirk?
        delegate = holder
    }

    /**
     * Only tags 13, 19, 22, 23, 24, 25 and 29 create a delegate here; any other tag leaves it null
     * until the field is assigned directly.
     */
    constructor(tag: Int) {
        this.tag = tag
        when (tag) {
            13 -> {
                delegate = SparseArray<Any>()
            }
            19 -> {
                // May be null when the device has no such quirk, which getJpegLength treats as "no
                // trimming".
                delegate = DeviceQuirks.quirks.get(LargeJpegImageQuirk::class.java) as LargeJpegImageQuirk?
            }
            22 -> {
                try {
                    // Tag 22 builds the factory once; parseXml creates a fresh parser from it on
                    // each call.
                    delegate = XmlPullParserFactory.newInstance()
                } catch (e: XmlPullParserException) {
                    throw RuntimeException("Couldn't create XmlPullParserFactory instance", e)
                }
            }
            23 -> {
                delegate = SupportCheck(3)
            }
            24 -> {
                delegate = KeyedStore(6)
            }
            25 -> {
                // Reads a named preferences file through the process-wide context holder, so
                // ContextHolder must be set before this tag is built.
                val sharedPreferences = ContextHolder.get()
                    .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", 0)
                delegate = sharedPreferences
            }
            29 -> {
                delegate = Counter()
            }
            else -> {
            }
        }
    }

    constructor(contentUri: Uri, description: ClipDescription, linkUri: Uri) {
        tag = 14
        // API level 25 and above gets the platform-backed content info; older releases get the
        // compat version.
        delegate = if (Build.VERSION.SDK_INT >= 25) {
            PlatformContentInfo(contentUri, description, linkUri)
        } else {
            LegacyContentInfo(contentUri, description, linkUri, 16)
        }
    }

    /**
     * Copies plane 0 of a JPEG image into a byte array, optionally dropping bytes that come before
     * the real JPEG data, and repackages it with the packet's metadata.
     */
    fun convertToJpeg(request: PacketRequest, format: Int): CapturedPacket {
        val packet = request.packet
        val holder = delegate as QuirkHolder
        val image = packet.data
        val quirk = holder.quirk
        var start = 0
        val jpegBytes: ByteArray
        if (quirk != null) {
            // A JPEG image carries its whole compressed stream in the first plane.
            val byteBuffer = image.getPlanes()[0].getBuffer()
            // The copy uses capacity, not limit, so bytes past the written data are included
            // unless the copy is trimmed below.
            val capacity = byteBuffer.capacity()
            val bytes = ByteArray(capacity)
            (byteBuffer as Buffer).rewind()
            // Rewinding first lets the bulk get fill the array from position 0, whatever earlier
            // reads did to the buffer.
            byteBuffer.get(bytes)
            val searchFrom = 2
            // Index 2 skips the start-of-image marker expected at bytes 0 and 1.
            var markerIndex = 2
            // Walk the JPEG markers; if no start-of-scan marker is reached, look for the start-of-image marker
            while (true) {
                // Each step needs 4 bytes (marker, code, two length bytes) to read a segment
                // header.
                if (markerIndex + 4 <= capacity && bytes[markerIndex] == MARKER_PREFIX) {
                    // Reaching start-of-scan through a valid marker chain means the data already
                    // begins at 0, so nothing is cut.
                    if (bytes[markerIndex] == MARKER_PREFIX && bytes[markerIndex + 1] == START_OF_SCAN) {
                        start = 0
                        break
                    }
                    val lengthHigh = bytes[markerIndex + 2].toInt() and 0xff shl 8
                    val lengthLow = bytes[markerIndex + 3].toInt() and 0xff
                    // The length field counts itself but not the 2 marker bytes. For example, FF
                    // E1 at index 2 with length 0x0010 moves the walk to 2 + 2 + 16 = 20.
                    markerIndex += 2 + (lengthHigh or lengthLow)
                } else {
                    // The chain broke before start-of-scan, so the buffer is scanned for the first
                    // start-of-image marker after index 2; -1 means none was found.
                    var jpegStartIndex = -1
                    for (j in searchFrom until capacity - 1) {
                        if (bytes[j] == MARKER_PREFIX && bytes[j + 1] == START_OF_IMAGE) {
                            jpegStartIndex = j
                            break
                        }
                    }

                    start = jpegStartIndex
                    break
                }
            }
            jpegBytes = if (start != -1) {
                // The tail is cut at the buffer's limit, so trailing capacity is dropped only on
                // this path.
                Arrays.copyOfRange(bytes, start, byteBuffer.limit())
            } else {
                bytes
            }
        } else {
            val byteBuffer = image.getPlanes()[0].getBuffer()
            val bytes = ByteArray(byteBuffer.capacity())
            (byteBuffer as Buffer).rewind()
            byteBuffer.get(bytes)
            jpegBytes = bytes
        }
        val exif = packet.exif
        // Fails fast with NullPointerException when the packet has no Exif.
        Objects.requireNonNull(exif)
        val size = packet.size
        val cropRect = packet.cropRect
        val rotationDegrees = packet.rotationDegrees
        val transform = packet.transform
        val metadata = packet.metadata
        return CapturedPacket(
            jpegBytes,
            exif,
            format,
            size,
            cropRect,
            rotationDegrees,
            transform,
            metadata
        )
    }

    /**
     * Selects the conversion by image format and always closes the source image afterwards,
     * whether the conversion returns or throws, so callers must not touch the image after this
     * call.
     */
    @Throws(Exception::class)
    fun decodeImage(input: Any?): CapturedPacket {
        val request = input as PacketRequest
        val packet = request.packet
        val format = packet.format
        val image = packet.data
        try {
            return when (format) {
                ImageFormat.YUV_420_888 -> {
                    // YUV input is encoded to JPEG, and its crop and transform are rebuilt for the
                    // cropped output.
                    convertYuvToJpeg(request)
                }
                ImageFormat.JPEG, ImageFormat.JPEG_R -> {
                    // JPEG and JPEG_R keep their format value in the result; only the bytes are
                    // copied.
                    convertToJpeg(request, format)
                }
                else -> {
                    // Any other format is rejected, but the finally block still closes the image.
                    throw IllegalArgumentException("Unexpected format: $format")
                }
            }
        } finally {
            image.close()
        }
    }

    /**
     * The three plane accessors require `delegate` to be an Image.Plane.
     */
    fun getBuffer(): ByteBuffer {
        return (delegate as Image.Plane).buffer
    }

    fun getPixelStride(): Int {
        return (delegate as Image.Plane).pixelStride
    }

    fun getRowStride(): Int {
        return (delegate as Image.Plane).rowStride
    }

    /**
     * With the quirk present, the length is trimmed only on listed Samsung models, when
     * LargeJpegImageQuirk.isVivoDevices() holds, or above MAX_JPEG_SIZE_SAMSUNG bytes. Otherwise the array
     * length is returned unchanged.
     */
    fun getJpegLength(bytes: ByteArray): Int {
        // The quirk object is only a null check here; the device tests are static. The size test
        // uses the full array length.
        return if ((delegate as LargeJpegImageQuirk?) != null && (BRAND_SAMSUNG.equals(
                Build.BRAND,
                ignoreCase = true
            ) && LargeJpegImageQuirk.SAMSUNG_DEVICES.contains(
                Build.MODEL.uppercase(Locale.US)
            ) || LargeJpegImageQuirk.isVivoDevices() || bytes.size > MAX_JPEG_SIZE_SAMSUNG)
        ) {
            // Length up to the end-of-image marker that follows the start-of-scan marker
            var end = -1
            // Starts after the start-of-image marker at bytes 0 and 1.
            var i = 2
            // Segments are skipped by their length until start-of-scan. From there the bytes are
            // searched for end-of-image, and the result is the index just past it. For example, an
            // end-of-image marker at 5000 gives 5002. A broken chain or a missing end marker falls
            // back to bytes.size.
            outer@ while (true) {
                if (i + 4 <= bytes.size) {
                    val marker = bytes[i]
                    if (marker == MARKER_PREFIX) {
                        var scan = i + 2
                        val lengthHigh = bytes[scan].toInt() and 0xff shl 8
                        // High and low length bytes are read before the marker type is checked,
                        // but only the non-scan branch uses them.
                        val lengthLow = bytes[i + 3].toInt() and 0xff

                        if (marker == MARKER_PREFIX && bytes[i + 1] == START_OF_SCAN) {
                            while (true) {
                                // Candidate end is the index just past a two-byte end-of-image
                                // marker found at `scan`.
                                end = scan + 2
                                if (end > bytes.size) {
                                    break
                                }
                                if (bytes[scan] == MARKER_PREFIX && bytes[scan + 1] == END_OF_IMAGE) {
                                    // Leaves both loops with `end` still set to the index just
                                    // past the marker.
                                    break@outer
                                }
                                scan++
                            }
                        } else {
                            // Same segment skip as in convertToJpeg: length plus the 2 marker
                            // bytes.
                            i += (lengthHigh or lengthLow) + 2
                            continue
                        }
                    }
                }

                // Reached when the header doesn't fit, a byte is not a marker, or the search
                // passes the array end; all of these fall back to the full length.
                end = -1

                break
            }

            if (end != -1) {
                return end
            }
            bytes.size
        } else {
            bytes.size
        }
    }

    /**
     * Hands out job scheduler ids from a counter kept in the work database. With nothing stored
     * the first call returns 0 and stores 1.
     */
    fun nextJobSchedulerId(maxId: Int): Int {
        var id = 0
        // Locking on the class serializes every instance in the process, so two callers never read
        // the same stored value.
        synchronized(TaggedDelegate::class.java) {
            val database = delegate as WorkDatabase
            // The read and the increment run in one transaction, so the stored value always moves
            // forward by exactly one step.
            database.beginTransaction()
            var current = 0
            try {
                val stored = database.preferenceDao().getLongValue("next_job_scheduler_id")
                current = stored?.toInt() ?: 0
                // At Int.MAX_VALUE the stored counter wraps to 0 instead of overflowing.
                val next = if (current == Int.MAX_VALUE) 0 else current + 1
                database.preferenceDao().insertPreference(KeyValueEntry("next_job_scheduler_id", next))
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // Only ids from 0 to maxId inclusive are returned. Outside that range 0 is returned and
            // the counter is reset to 1. For example, with maxId = 100 and 101 stored, the result is 0
            // and the next call sees 1.
            if (current in 0..maxId) {
                // For example, with 7 stored and maxId 100, this returns 7 and 8 is already stored
                // for the next call.
                id = current
            } else {
                (delegate as WorkDatabase).preferenceDao().insertPreference(KeyValueEntry("next_job_scheduler_id", 1))
            }
        }
        // Stays 0 on the reset path, because `id` is only assigned inside the range check.
        return id
    }

    /**
     * Builds a page event from a copy of the tracked event, so the original's params are never
     * changed.
     */
    override fun buildPageEvent(): PageEvent {
        val copy = (delegate as TrackedEvent).clone() as TrackedEvent
        var params = copy.toJson().optJSONObject("params")
        // Events serialized without params still produce an event, with an empty params object.
        if (params == null) {
            params = JSONObject()
        }
        params.remove("duration")
        val event = PageEvent("bav2b_page")
        // Time is set to 0 explicitly rather than taken from the copied event.
        event.setTime(0L)
        event.params = params
        return event
    }

    override fun resize(width: Int, height: Int) {
        val controller = delegate as OutputController
        // Throws if no listener is attached to the controller; this check comes before the output
        // is touched, as in the other forwarding methods.
        Objects.requireNonNull(controller.listener)
        controller.output.resize(width, height)
    }

    override fun seek(position: Long) {
        // A seek to exactly 0 also sets the started-from-zero flag before the position is stored.
        if (position == 0L) {
            (delegate as OutputController).startedFromZero = true
        }
        val controller = delegate as OutputController
        // The stored position is what flush later passes to the output, so a seek must come before
        // a flush for that flush to use the new position.
        controller.position = position
        Objects.requireNonNull(controller.listener)
        (delegate as OutputController).output.seekTo(position)
    }

    override fun getChildAt(index: Int): View? {
        return (delegate as ItemLayout).getChild(index)
    }

    /**
     * The end edge includes the decoration inset and margin. For example, right 100, inset 4 and
     * margin 8 give 112.
     */
    override fun getEndOffset(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as ItemLayoutParams
        return view.right + (view.layoutParams as ItemLayoutParams).insets.right + layoutParams.rightMargin
    }

    /**
     * Mirror of getEndOffset: left minus the inset and the margin, so left 100, inset 4 and margin
     * 8 give 88.
     */
    override fun getStartOffset(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as ItemLayoutParams
        return view.left - (view.layoutParams as ItemLayoutParams).insets.left - layoutParams.leftMargin
    }

    /**
     * Space left after the end padding is taken from the layout's total size.
     */
    override fun getRemainingSpace(): Int {
        val layout = delegate as ItemLayout
        return layout.size - layout.endPadding()
    }

    override fun getItemCount(): Int {
        return (delegate as ItemLayout).getChildCount()
    }

    override fun markComplete() {
        val controller = delegate as OutputController
        // The flag must be set before update so that update sees the completed state.
        controller.completed = true
        controller.update()
    }

    override fun flush() {
        val controller = delegate as OutputController
        Objects.requireNonNull(controller.listener)
        controller.output.flush(controller.position)
    }

    override fun isSupported(context: Context): Boolean {
        // Result of evaluate is cast to Boolean, so a null or non-Boolean result throws here.
        return (delegate as SupportCheck).evaluate(context) as Boolean
    }

    /**
     * Reads an identifier from a device content provider. It returns null when the provider is
     * absent or the query throws, and a result whose value may be null when the cursor is closed
     * or lacks the column.
     */
    override fun getOaid(context: Context): OaidResult? {
        val providerUri = Uri.parse("content://com.meizu.flyme.openidsdk/")
        val contentResolver = context.contentResolver
        var cursor: Cursor? = null
        var result: OaidResult? = null
        try {
            val selectionArgs = arrayOfNulls<String>(1)
            // The key is passed as the only selection argument with a null selection string, so
            // the provider decides how to read it.
            selectionArgs[0] = "oaid"
            cursor = contentResolver.query(providerUri, null, null, selectionArgs, null)
            if (cursor != null) {
                val oaidResult = OaidResult(1)
                oaidResult.value = if (!cursor.isClosed) {
                    // The return value of moveToFirst is ignored; on an empty cursor the getString
                    // call throws, which the catch block turns into null.
                    cursor.moveToFirst()
                    val columnIndex = cursor.getColumnIndex("value")
                    if (columnIndex >= 0) cursor.getString(columnIndex) else null
                } else {
                    null
                }
                result = oaidResult
            }
        } catch (e: Throwable) {
            // The cursor is closed even if logging fails.
            try {
                val logger = SdkLogger.get()
                val args = arrayOfNulls<Any>(0)
                logger.log(1, "getOaid failed", e, args)
            } finally {
                IoUtils.closeQuietly(cursor)
            }
            return null
        }
        // Closed on the success path as well; closeQuietly is also called when the cursor is null.
        IoUtils.closeQuietly(cursor)
        return result
    }

    /**
     * Tag 8 handles a finished manifest load for a DashSource; any other tag treats the call as a
     * finished clock-sync load.
     */
    override fun onLoadCompleted(loadTask: LoadTask, elapsedTime: Long, duration: Long) {
        when (tag) {
            8 -> {
                val task = loadTask as ParsedLoadTask
                val source = delegate as DashSource
                // The LoadInfo here carries only the load duration; the task's request is not
                // attached.
                val loadInfo = LoadInfo(duration)
                Objects.requireNonNull(source.errorPolicy)
                source.events.loadCompleted(loadInfo, task.type)
                val newManifest = task.result as StreamManifest
                val oldManifest = source.manifest
                // With no previous manifest, nothing can be removed, so the period trim loop is
                // skipped.
                val oldPeriodCount = if (oldManifest == null) {
                    0
                } else {
                    oldManifest.periods.size
                }
                val newStart = newManifest.getPeriod(0).startTime
                var removedPeriods = 0
                // Counts leading old periods that start before the new manifest's first period.
                // Old starts 0, 10 and 20 with a new first start of 20 give 2.
                while (removedPeriods < oldPeriodCount && source.manifest.getPeriod(removedPeriods).startTime < newStart) {
                    removedPeriods++
                }
                if (newManifest.isLive) {
                    var accepted = false
                    // If more old periods remain than the new manifest has, the update is older
                    // than what is already loaded.
                    if (oldPeriodCount - removedPeriods > newManifest.periods.size) {
                        MediaLog.warn("DashMediaSource", "Loaded out of sync manifest")
                    } else {
                        val expiredPublishTime = source.expiredPublishTime
                        // publishTime is multiplied by 1000 to match expiredPublishTime's unit.
                        // Only a strictly newer manifest is accepted unless no expiry is recorded.
                        if (expiredPublishTime == TIME_UNSET || newManifest.publishTime * 1000L > expiredPublishTime) {
                            source.staleManifestRetries = 0
                            accepted = true
                        } else {
                            MediaLog.warn(
                                "DashMediaSource",
                                "Loaded stale dynamic manifest: " + newManifest.publishTime + ", " + source.expiredPublishTime
                            )
                        }
                    }
                    if (!accepted) {
                        val retries = source.staleManifestRetries
                        source.staleManifestRetries = retries + 1
                        if (retries < source.errorPolicy.retryLimit(task.type)) {
                            // The delay uses the retry count before this increment, in seconds,
                            // capped at 5 s. The first retry waits 0 ms and the fourth waits 3000
                            // ms.
                            val delay = Math.min((source.staleManifestRetries - 1) * 1000, 5000).toLong()
                            source.handler.postDelayed(source.refreshTask, delay)
                            return
                        }
                        // After the policy's retry limit, the stale manifest becomes a fatal
                        // error, and the source keeps its previous manifest.
                        source.fatalError = StaleManifestError()
                        return
                    }
                }
                source.manifest = newManifest
                val wasLive = source.live
                // Once a source has stopped being live it stays non-live, even if a later manifest
                // says live.
                source.live = newManifest.isLive and wasLive
                // Elapsed time minus load duration gives the elapsed time at which the load
                // started.
                source.elapsedOffset = elapsedTime - duration
                source.loadCompletedTime = elapsedTime
                // Keeps period ids stable by shifting the first id past the periods dropped from
                // the front.
                source.firstPeriodId += removedPeriods
                synchronized(source.lock) {
                    // Identity comparison: only a load of the exact current URI object may
                    // redirect it. The manifest's location wins, then the last URI the data source
                    // saw.
                    if (task.request.uri === source.manifestUri) {
                        val location = source.manifest.location
                        source.manifestUri = location ?: task.dataSource.lastUri
                    }
                }
                val current = source.manifest
                // Clock sync runs only for a live manifest that has no offset yet; otherwise the
                // manifest is processed at once.
                if (current.isLive && source.clockOffset == TIME_UNSET) {
                    val utcTiming = current.utcTiming
                    if (utcTiming != null) {
                        val scheme = utcTiming.scheme
                        when {
                            scheme == "urn:mpeg:dash:utc:direct:2014" || scheme == "urn:mpeg:dash:utc:direct:2012" -> {
                                try {
                                    // Direct schemes carry the server time in the manifest itself,
                                    // so the offset is that time minus the load completion time.
                                    source.clockOffset = MediaUtil.parseDateTime(utcTiming.value) - source.loadCompletedTime
                                    source.processManifest(true)
                                } catch (e: MalformedContentException) {
                                    source.onClockError(e)
                                }
                            }
                            scheme == "urn:mpeg:dash:utc:http-iso:2014" || scheme == "urn:mpeg:dash:utc:http-iso:2012" -> {
                                val parser = IsoTimeParser()
                                val factory = source.sourceFactory
                                // The HTTP schemes start a separate load of the timing URL; its
                                // result comes back through a TimeSyncCallback, which uses the
                                // non-8 branches of these callbacks.
                                val timingTask = ParsedLoadTask(factory, Uri.parse(utcTiming.value), 5, parser)
                                val callback = TimeSyncCallback(source)
                                source.loader.start(timingTask, callback, 1)
                                val dispatcher = source.events
                                val request = timingTask.request
                                dispatcher.loadStarted(
                                    LoadInfo(request),
                                    timingTask.type,
                                    -1,
                                    null,
                                    0,
                                    null,
                                    TIME_UNSET,
                                    TIME_UNSET
                                )
                            }
                            scheme == "urn:mpeg:dash:utc:http-xsdate:2014" || scheme == "urn:mpeg:dash:utc:http-xsdate:2012" -> {
                                val parser = XsDateParser()
                                val factory = source.sourceFactory
                                val timingTask = ParsedLoadTask(factory, Uri.parse(utcTiming.value), 5, parser)
                                val callback = TimeSyncCallback(source)
                                source.loader.start(timingTask, callback, 1)
                                val dispatcher = source.events
                                val request = timingTask.request
                                dispatcher.loadStarted(
                                    LoadInfo(request),
                                    timingTask.type,
                                    -1,
                                    null,
                                    0,
                                    null,
                                    TIME_UNSET,
                                    TIME_UNSET
                                )
                            }
                            scheme == "urn:mpeg:dash:utc:ntp:2014" || scheme == "urn:mpeg:dash:utc:ntp:2012" -> {
                                // NTP schemes and a missing timing element both use the source's
                                // fallback clock resolution.
                                source.resolveClockFallback()
                            }
                            else -> {
                                source.onClockError(IOException("Unsupported UTC timing scheme"))
                            }
                        }
                    } else {
                        source.resolveClockFallback()
                    }
                } else {
                    source.processManifest(true)
                }
            }
            else -> {
                val callback = delegate as TimeSyncCallback
                // Reads the flag under TimeSync's lock so the value matches what the initializing
                // thread wrote.
                val initialized: Boolean = synchronized(TimeSync.LOCK) {
                    TimeSync.initialized
                }
                if (!initialized) {
                    // An uninitialized TimeSync is reported as a clock error.
                    callback.source.onClockError(IOException(ConcurrentModificationException()))
                } else {
                    callback.proceed()
                }
            }
        }
    }

    override fun onLoadCanceled(loadTask: LoadTask, elapsedTime: Long, duration: Long, released: Boolean) {
        when (tag) {
            8 -> {
                val task = loadTask as ParsedLoadTask
                (delegate as DashSource).onLoadCanceled(task, duration)
            }
            else -> {}
        }
    }

    /**
     * Tag 8 decides whether a failed manifest load retries; other tags report a clock error and
     * abort.
     */
    override fun onLoadError(
        loadTask: LoadTask,
        elapsedTime: Long,
        duration: Long,
        error: IOException,
        errorCount: Int
    ): RetryAction {
        when (tag) {
            8 -> {
                val task = loadTask as ParsedLoadTask
                val source = delegate as DashSource
                val loadInfo = LoadInfo(duration)
                val type = task.type
                Objects.requireNonNull(source.errorPolicy)
                var retryDelay = TIME_UNSET
                // These four error types are never retried.
                if (error !is MalformedContentException && error !is FileNotFoundException &&
                    error !is BadResponseException && error !is LoaderFailureException
                ) {
                    var cause: Throwable? = error
                    while (true) {
                        if (cause == null) {
                            // The whole cause chain was checked without a match, so the load
                            // retries after (errorCount - 1) seconds, capped at 5 s. errorCount 3
                            // gives 2000 ms; 7 or more gives 5000 ms.
                            retryDelay = Math.min((errorCount - 1) * 1000, 5000).toLong()
                            break
                        }
                        // A DataSourceFailure with this reason anywhere in the chain leaves the
                        // delay unset, which makes the error fatal.
                        if (cause is DataSourceFailure && cause.reason == DataSourceFailure.REASON_CODE) {
                            break
                        }
                        cause = cause.cause
                    }
                }
                val action: RetryAction = if (retryDelay == TIME_UNSET) TaskLoader.FATAL else RetryAction(
                    retryDelay,
                    0,
                    false
                )
                // The error is reported as canceled only when no retry follows.
                val canceled: Boolean = action.isRetry().not()
                source.events.loadError(
                    loadInfo,
                    type,
                    error,
                    canceled
                )
                return action
            }
            else -> {
                (delegate as TimeSyncCallback).source.onClockError(error)
                // A clock-sync load error never retries.
                return TaskLoader.ABORT
            }
        }
    }

    /**
     * Tag 6 closes its resource on failure and tag 7 ignores failures. Any other tag resolves a
     * completer.
     */
    override fun onFailure(e: Throwable) {
        when (tag) {
            6 -> {
                (delegate as CloseableResource).close()
            }
            7 -> {
            }
            else -> {
                val completer = delegate as ResultCompleter
                if (e is TimeoutException) {
                    // Only a timeout fails the completer; any other failure completes it with an
                    // empty list, so callers see no results instead of an error.
                    completer.fail(e)
                } else {
                    completer.complete(
                        Collections.EMPTY_LIST
                    )
                }
            }
        }
    }

    override fun onSuccess(result: Any?) {
        when (tag) {
            6 -> {
                result as Void?
            }
            7 -> {
                // Tag 7 runs its capture task only after the awaited future succeeds.
                result as Void?
                (delegate as CaptureTask).run()
            }
            else -> {
                val list = result as List<*>
                // Copies the result, so later changes to the source list do not reach the
                // completer.
                val arrayList = ArrayList(list)
                (delegate as ResultCompleter).complete(
                    arrayList
                )
            }
        }
    }

    override fun attachCompleter(completer: ResultCompleter): Any? {
        val chain = delegate as ChainedFuture
        // A chain accepts only one completer; a second attach throws through checkState.
        Checks.checkState("The result can only set once!", chain.completer == null)
        chain.completer = completer
        // The returned string only labels the chain.
        return "FutureChain[$chain]"
    }

    override fun onPlaybackEvent(event: PlaybackEvent) {
        val controller = delegate as OutputController
        Objects.requireNonNull(controller.listener)
        controller.output.onPlaybackEvent(event)
    }

    override fun zza(): PendingResult {
        val requester = delegate as AdRequester
        return try {
            // Requests a banner with no extra options and an empty Bundle; a NullPointerException
            // is passed to zzhcy.zzc instead of escaping.
            requester.request(requester.adContext, null, "BANNER", null, null, Bundle()).zza()
        } catch (e: NullPointerException) {
            zzhcy.zzc(e)
        }
    }

    override fun getName(): String {
        // A fixed provider name that matches the provider queried in getOaid.
        return "Meizu"
    }

    override fun toString(): String {
        return when (tag) {
            29 -> {
                "${super.toString()}[Count = ${(delegate as Counter).getCount()}]"
            }
            else -> {
                super.toString()
            }
        }
    }

    /**
     * Parses a playlist from a stream with a new pull parser for each call; the factory comes from
     * tag 22, and a null encoding lets the parser detect it.
     */
    @Throws(IOException::class)
    override fun parseXml(uri: Uri, inputStream: SourceInputStream): Any {
        try {
            val parser = (delegate as XmlPullParserFactory).newPullParser()
            parser.setInput(inputStream, null)
            return PlaylistParser(uri.toString()).parse(parser)
        } catch (e: XmlPullParserException) {
            // Parser errors are rethrown as malformed content, so loaders handle them as
            // non-retryable content errors.
            throw MalformedContentException.create(null, e)
        }
    }

    companion object {
        /**
         * Size limit in bytes; larger JPEGs are scanned for their end marker even on devices the
         * quirk doesn't list.
         */
        const val MAX_JPEG_SIZE_SAMSUNG = 10000000

        private const val BRAND_SAMSUNG = "Samsung"

        // JPEG marker prefix (0xFF)
        private const val MARKER_PREFIX: Byte = -1

        // Start-of-scan marker (0xDA)
        private const val START_OF_SCAN: Byte = -38

        // End-of-image marker (0xD9)
        private const val END_OF_IMAGE: Byte = -39

        // Start-of-image marker (0xD8)
        private const val START_OF_IMAGE: Byte = -40

        /**
         * Sentinel for an unset time or delay, compared by equality throughout.
         */
        private const val TIME_UNSET = -9223372036854775807L

        /**
         * Returns the delegate kept by a CameraInfoBackend implementation; any other
         * implementation fails checkArgument.
         */
        @JvmStatic
        fun fromCameraInfo(cameraInfo: CameraInfoHandle): TaggedDelegate {
            val implementation = cameraInfo.implementation
            Checks.checkArgument(
                "CameraInfo doesn't contain Camera2 implementation.",
                implementation is CameraInfoBackend
            )
            return (implementation as CameraInfoBackend).cameraDelegate
        }

        /**
         * Encodes a YUV image to JPEG within its crop rect and re-expresses geometry for the
         * cropped output. Encoding and Exif failures both become CaptureFailedException.
         */
        @JvmStatic
        @Throws(CaptureFailedException::class)
        fun convertYuvToJpeg(request: PacketRequest): CapturedPacket {
            val packet = request.packet
            val image = packet.data
            val cropRect = packet.cropRect
            val jpegBytes: ByteArray = try {
                // Crop, quality and rotation are applied while encoding, so the bytes cover only
                // the cropped area.
                JpegEncoder.encode(image, cropRect, request.quality, packet.rotationDegrees)
            } catch (encodeException: EncodeException) {
                throw CaptureFailedException("Failed to encode the image to JPEG.", encodeException)
            }
            val exif: ExifData = try {
                // Exif is read back from the encoded bytes, not taken from the input packet.
                val inputStream = ByteArrayInputStream(jpegBytes)
                val reader = ExifReader(inputStream)
                ExifData(reader)
            } catch (ioException: IOException) {
                throw CaptureFailedException("Failed to extract Exif from YUV-generated JPEG", ioException)
            }
            // The output image is exactly the crop, so its size and crop rect come from the crop
            // dimensions, with the rect at the origin. A crop of (100, 50, 740, 530) gives
            // 640x480.
            val size = Size(cropRect.width(), cropRect.height())
            val rect = Rect(0, 0, cropRect.width(), cropRect.height())
            val rotationDegrees = packet.rotationDegrees
            val transform = packet.transform
            val matrix = Matrix(transform)
            // Shifts the transform so points land in cropped coordinates. The crop above adds a
            // translation of (-100, -50).
            matrix.postTranslate(-cropRect.left.toFloat(), -cropRect.top.toFloat())
            val metadata = packet.metadata
            return CapturedPacket(
                jpegBytes,
                exif,
                ImageFormat.JPEG,
                size,
                rect,
                rotationDegrees,
                matrix,
                metadata
            )
        }
    }
}
