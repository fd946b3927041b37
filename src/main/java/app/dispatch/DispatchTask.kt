/*
 * Runs one of many small deferred actions, chosen by the integer opcode given at construction,
 * with the two untyped payload slots cast to whatever that opcode needs. The actions forward
 * errors, sizes and states to listeners, apply batched player state updates, compress image bytes
 * for a plugin reply, route camera capture results, and bridge observable values to callbacks and
 * completers. Callers must pair each opcode with the right argument types, because a mismatch only
 * shows up as a ClassCastException when run() executes. Some capture branches chain further work
 * by queueing new DispatchTask instances with opcodes 23 and 24 on the picture request's executor,
 * so main-thread capture callbacks finish on that executor.
 */
package app.dispatch

import analytics.EventAction
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Handler
import android.util.Log
import androidx.camera.core.impl.utils.Threads
import audio.AudioOutputRenderer
import audio.EventDispatcher
import audio.EventTask
import audio.TrackConfig
import bridges.RendererBridge
import camera.ImmediateValue
import camera.ManagedSurface
import camera.ObservedValue
import camera.ObserverAdapter
import camera.ResultCallback
import camera.ValueConsumer
import capture.CaptureFailure
import capture.CaptureOutput
import capture.CapturedImage
import capture.StateListener
import capture.StateValue
import com.fluttercandies.flutter_image_compress.ImageCompressPlugin
import compress.CompressRequest
import compress.ReplyUtils
import coroutines.Incomplete
import dash.DashSource
import coroutines.ResumableContinuation
import exif.ExifData
import formats.FormatRegistry
import futures.Completer
import helpers.Diagnostics
import imagecapture.CaptureCallbacks
import imagecapture.CaptureManager
import imagecapture.DeliveryTask
import imagecapture.PictureRequest
import imagecapture.RequestTracker
import location.LocationCallback
import media.ProcessingException
import media.Timeline
import player.CompositeTimeline
import player.PlayerCore
import player.RenderCounters
import player.StateUpdate
import priority.Priority
import reports.ReportSender
import resources.Releasable
import results.SavedOutput
import shared.Logger
import source.PeriodId
import tasks.TaskResult
import transport.TransportService
import util.Checks
import util.GlFailure
import util.Size
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

/**
 * The first and second slots carry the receiver and the argument for the action selected by
 * opcode; any opcode not matched below falls through to the observer-adapter branch.
 */
class DispatchTask(val opcode: Int, val first: Any?, val second: Any?) : Runnable {

  /**
   * Builds an opcode 4 task, which reports the exception through the processor's listener.
   */
  constructor(processor: FrameProcessor, error: Exception, timestamp: Long) : this(4, processor, error)

  override fun run() {
    // Each branch ends in return, so exactly one action runs per call.
    when (opcode) {
      0 -> {
        val source = first as FrameSource
        val error = second as Exception
        source.listener.onError(ProcessingException.from(error))
        return
      }
      1 -> {
        val consumer = first as FrameConsumer
        val info = second as FrameInfo
        val listener = consumer.listener
        // Only the listener's end signal is sent; the frame info cast above is not passed on.
        listener.onEnded()
        return
      }
      2 -> {
        val consumer = first as FrameConsumer
        val error = second as InterruptedException
        consumer.listener.onError(ProcessingException.from(error))
        return
      }
      3 -> {
        val processor = first as FrameProcessor
        val error = second as InterruptedException
        processor.listener.onError(ProcessingException.from(error))
        return
      }
      4 -> {
        val processor = first as FrameProcessor
        val error = second as Exception
        processor.listener.onError(ProcessingException.from(error))
        return
      }
      5 -> {
        val processor = first as FrameProcessor
        val error = second as GlFailure
        processor.listener.onError(ProcessingException.from(error))
        return
      }
      6 -> {
        val processor = first as FrameProcessor
        val size = second as Size
        processor.listener.onOutputSizeChanged(size.width, size.height)
        return
      }
      7 -> {
        val bridge = first as ListenerBridge
        val exception = second as ProcessingException
        (bridge.holder as ListenerHolder).listener.onError(exception)
        return
      }
      8 -> {
        val runner = first as TaskRunner
        val task = second as ThrowingTask

        try {
          // Only Exception subclasses reach runner.onFailure; an Error thrown by the task
          // propagates out of run().
          task.run()
        } catch (e: Exception) {
          runner.onFailure(e)
        }
        return
      }
      9 -> {
        val sender = first as ReportSender
        val latch = second as CountDownLatch

        try {
          val channel = sender.channel
          val priority = Priority.HIGHEST
          // The channel's context is copied with HIGHEST priority before being handed to the
          // shared transport uploader.
          val channelContext = channel.context.withPriority(priority)
          TransportService.getInstance().uploader.upload(channelContext, 1)
        } catch (e: Exception) {
          // A failed upload is ignored; the latch is released either way.
        }
        latch.countDown()
        return
      }
      10 -> {
        val player = first as PlayerCore
        val update = second as StateUpdate

        // Acks accumulate across updates, and the state is applied only once the pending count
        // reaches zero; for example, 3 pending minus 2 leaves 1 and nothing is applied, and a
        // later update with 1 ack brings it to 0 and applies that update's state.
        player.pendingAcks -= update.acks
        val remainingAcks = player.pendingAcks
        // The discontinuity flag persists across updates that arrive while acks are still pending,
        // and a later update with a discontinuity overwrites the stored reason.
        if (update.hasDiscontinuity) {
          player.pendingDiscontinuityReason = update.discontinuityReason
          player.pendingDiscontinuity = true
        }
        if (remainingAcks == 0) {
          val newState = update.state
          val newTimeline = newState.timeline
          // When the timeline goes from non-empty to empty, the masking index becomes -1 and the
          // masking position becomes 0.
          if (!player.state.timeline.isEmpty() && newTimeline.isEmpty()) {
            player.maskingIndex = -1
            player.maskingPositionMs = 0L
          }
          if (!newTimeline.isEmpty()) {
            // The new timeline is assumed to be composite, and its children are assigned to the
            // snapshots by position, so checkState demands that both counts match.
            val timelines = listOf<Timeline>(*((newTimeline as CompositeTimeline).timelines))
            Checks.checkState(timelines.size == player.snapshots.size)
            for (i in timelines.indices) {
              player.snapshots.get(i).timeline = timelines.get(i)
            }
          }
          var positionDiscontinuity = false

          val discontinuityPositionUs: Long
          val pendingDiscontinuity = player.pendingDiscontinuity
          if (pendingDiscontinuity) {
            // A position discontinuity is reported unless the period is unchanged and the
            // discontinuity starts exactly at the current position.
            positionDiscontinuity = !(newState.periodId == player.state.periodId &&
              newState.discontinuityStartUs == player.state.positionUs)
            if (positionDiscontinuity) {
              // For a content period in a non-empty timeline, the period's window offset is added;
              // for example, a start of 5,000,000 us with an offset of 1,000,000 us gives
              // 6,000,000 us. Ad periods and empty timelines use the raw start.
              discontinuityPositionUs = if (!newTimeline.isEmpty() && !newState.periodId.isAd()) {
                val periodId: PeriodId = newState.periodId
                val startUs = newState.discontinuityStartUs
                val period = player.period
                newTimeline.getPeriod(periodId.uid, period)
                startUs + period.windowOffsetUs
              } else {
                newState.discontinuityStartUs
              }
            } else {
              discontinuityPositionUs = DashSource.TIME_UNSET
            }
          } else {
            discontinuityPositionUs = DashSource.TIME_UNSET
          }
          // The flag is cleared before updateState so the next batch of updates starts without a
          // stale discontinuity.
          player.pendingDiscontinuity = false
          player.updateState(newState, 1, positionDiscontinuity, player.pendingDiscontinuityReason, discontinuityPositionUs, -1, false)
        }
        return
      }
      11 -> {
        val request = first as CompressRequest
        val context = second as Context

        // The arguments are positional: bytes, width, height, quality, rotation, keep-EXIF flag,
        // format, auto-rotate flag and sample size; a short list or a wrong type throws before any
        // reply is sent.
        val arguments = request.call.arguments as List<*>
        val data = arguments[0] as ByteArray
        var minWidth = arguments[1] as Int
        var minHeight = arguments[2] as Int
        val quality = arguments[3] as Int
        val rotation = arguments[4] as Int
        val keepEXIF = arguments[5] as Boolean
        val format = arguments[6] as Int
        val autoRotate = arguments[7] as Boolean
        val inSampleSize = arguments[8] as Int

        // EXIF rotation is read only when autoRotate is set, and any parse failure counts as 0
        // degrees.
        val degreesFromExif = if (autoRotate) {
          try {
            val inputStream = ByteArrayInputStream(data)
            val exif = ExifData(inputStream)
            exif.getRotationDegrees()
          } catch (e: Exception) {
            0
          }
        } else 0

        // A quarter-turn swaps the requested dimensions; for example, 1080 by 1920 with 90 degrees
        // becomes 1920 by 1080.
        if (degreesFromExif == 90 || degreesFromExif == 270) {
          val temp = minWidth; minWidth = minHeight; minHeight = temp
        }
        val maxWidth = minWidth
        val maxHeight = minHeight
        // The sum is not reduced modulo 360; an EXIF value of 270 plus a requested 180 gives 450.
        val targetRotation = degreesFromExif + rotation

        // A format code with no registered handler gets an "unsupported_format" error reply
        // instead of a result.
        val formatHandler = FormatRegistry.handlers.get(format)
        if (formatHandler == null) {
          Diagnostics.log("No support format.")
          ReplyUtils.replyError(request, "unsupported_format", "No handler for format=$format")
        } else {
          val outStream = ByteArrayOutputStream()
          try {
            // On success the whole output buffer is the reply; on any exception the reply is an
            // "unknown" error carrying the exception message or a fixed fallback, and the stream
            // is closed in either case.
            formatHandler.compress(context, data, outStream, maxWidth, maxHeight, quality, targetRotation, autoRotate, inSampleSize)
            request.reply(outStream.toByteArray())
          } catch (e: Exception) {
            if (ImageCompressPlugin.showLog) e.printStackTrace()
            ReplyUtils.replyError(request, "unknown", e.message ?: "compress failed")
          } finally {
            outStream.close()
          }
        }
        return
      }
      12 -> {
        val dispatcher = first as EventDispatcher
        val counters = second as RenderCounters

        // The empty block waits until no other thread holds the counters' monitor, and it makes
        // writes done under that monitor visible before the event is sent.
        synchronized(counters) { }

        val listener = dispatcher.listener
        val collector = listener.player.analytics
        // The event time is computed for the tracker's reading period, whose cast to PeriodId
        // throws if it holds another type.
        collector.sendEvent(collector.eventTimeFor(collector.tracker.readingPeriod as PeriodId), 1013, EventAction(3))
        return
      }
      13 -> {
        val bridge = first as RendererBridge
        val config = second as TrackConfig
        val dispatcher = (bridge.renderer as AudioOutputRenderer).eventDispatcher
        val handler: Handler? = dispatcher.handler
        // If the dispatcher has no handler, the event is dropped without posting.
        handler?.post(EventTask(dispatcher, config, 2))
        return
      }
      14 -> {
        val result = first as TaskResult
        val consumer = second as ValueConsumer

        consumer.accept(result)
        return
      }
      15 -> {
        val primary = first as Releasable
        val secondary = second as Releasable?

        primary.release()
        secondary?.release()
        return
      }
      16 -> {
        val output = first as CaptureOutput
        val consumer = second as ValueConsumer

        consumer.accept(output)
        return
      }
      17 -> {
        val listener = first as StateListener
        val state = second as StateValue

        listener.onStateChanged(state)
        return
      }
      18 -> {
        val callbacks = first as CaptureCallbacks

        val image: AutoCloseable = second as CapturedImage
        val tracker = callbacks.tracker
        // Must run on the main thread; if the request is aborted, the image is closed here because
        // nothing downstream will receive it.
        Threads.checkMainThread()
        if (tracker.aborted) {
          image.close()
        } else {
          // The capture result future must already be complete, or checkState fails with the given
          // message.
          Diagnostics.checkState("onImageCaptured() must be called before onFinalResult()", tracker.captureResult.future.isDone)
          tracker.markCaptured()
          val request = tracker.request
          // Delivery continues on the request's own executor, off the main thread.
          request.executor.execute(DeliveryTask(request, image, 1))
        }
        return
      }
      19 -> {
        val callbacks = first as CaptureCallbacks
        val output = second as SavedOutput
        val tracker = callbacks.tracker
        Threads.checkMainThread()
        // If the request is aborted, the saved output is dropped and no callback runs.
        if (!tracker.aborted) {
          Diagnostics.checkState("onImageCaptured() must be called before onFinalResult()", tracker.captureResult.future.isDone)
          tracker.markCaptured()
          val request = tracker.request
          // Continues in the opcode 24 branch, which post-processes the saved file and resumes the
          // waiting continuation.
          request.executor.execute(DispatchTask(24, request, output))
        }
        return
      }
      20 -> {
        val callbacks = first as CaptureCallbacks
        val bitmap = second as Bitmap
        val tracker = callbacks.tracker
        Threads.checkMainThread()
        // Unlike the other capture branches, bitmap delivery neither checks the result future nor
        // marks the tracker captured.
        if (!tracker.aborted) {
          val request = tracker.request
          request.executor.execute(DeliveryTask(request, bitmap, 2))
        }
        return
      }
      21 -> {
        val callbacks = first as CaptureCallbacks

        val failure = second as CaptureFailure
        val tracker = callbacks.tracker
        Threads.checkMainThread()
        if (!tracker.aborted) {
          Diagnostics.checkState("onImageCaptured() must be called before onFinalResult()", tracker.captureResult.future.isDone)
          tracker.markCaptured()
          Threads.checkMainThread()
          val request = tracker.request
          // Continues in the opcode 23 branch, which logs the failure and resumes the continuation
          // with false.
          request.executor.execute(DispatchTask(23, request, failure))
        }
        return
      }
      22 -> {
        val manager = first as CaptureManager

        val tracker = second as RequestTracker

        // Drops the tracker from the manager's pending list; an absent tracker leaves the list
        // unchanged.
        manager.pendingRequests.remove(tracker)
        return
      }
      23 -> {
        val request = first as PictureRequest
        val failure = second as CaptureFailure
        // A missing callback throws instead of resuming anything; otherwise the failure resumes
        // the waiting coroutine with false rather than an exception.
        val callback = request.callback ?: throw IllegalStateException("One and only one callback is allowed.")
        Log.e("X4.i", "Error capturing picture", failure)
        callback.continuation.resumeWith(Result.success(false))
        return
      }
      24 -> {
        val request = first as PictureRequest
        val resultData = second as SavedOutput

        // A null callback throws a NullPointerException here.
        val callback = request.callback!!
        val continuation = callback.continuation
        val uri = resultData.uri
        val cameraAwesomeX = callback.camera
        // Filtering is skipped when no matrix is set or the matrix equals the no-op filter.
        if (cameraAwesomeX.colorMatrix == null || cameraAwesomeX.noneFilter == cameraAwesomeX.colorMatrix) {
          // No matrix to apply or none was selected
        } else {
          // EXIF is read before the file is overwritten, so saveAttributes below can write the
          // original tags into the re-encoded JPEG, which Bitmap.compress does not carry over.
          val exif = ExifData(uri!!.path!!)
          val bitmap = BitmapFactory.decodeFile(uri.path)

          val outputBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
          val canvas = Canvas(outputBitmap)
          val paint = Paint()

          // The matrix values are converted to floats for ColorMatrixColorFilter, which uses them
          // as a 4 by 5 color transform.
          val matrix = cameraAwesomeX.colorMatrix!!.map { it.toFloat() }.toFloatArray()
          paint.colorFilter = ColorMatrixColorFilter(matrix)

          canvas.drawBitmap(bitmap, 0f, 0f, paint)

          // A write failure is only printed; the continuation is still resumed below with the file
          // as it stands.
          try {
            FileOutputStream(uri.path)
              .use { out ->
                outputBitmap.compress(
                  Bitmap.CompressFormat.JPEG,
                  100,
                  out
                )
              }

            exif.saveAttributes()
          } catch (e: IOException) {
            e.printStackTrace()
          }
        }
        // With GPS saving on, resuming the continuation is left to the location callback;
        // otherwise it resumes here with true.
        if (cameraAwesomeX.exifPreferences.saveGPSLocation) {
          val holder = callback.holder
          cameraAwesomeX.retrieveLocation(LocationCallback(resultData, holder, continuation))
        } else {
          // Resume only while the continuation has not completed yet
          if (ResumableContinuation.STATE.get(continuation) is Incomplete) continuation.resumeWith(Result.success(true))
        }
        return
      }
      25 -> {
        val immediate = first as ImmediateValue
        val callback = second as ResultCallback

        try {
          // Reading the value may throw ExecutionException or InterruptedException, and both go to
          // onError; other exceptions propagate out of run().
          callback.onResult(immediate.source.value)
        } catch (e: ExecutionException) {
          callback.onError(e)
        } catch (e: InterruptedException) {
          callback.onError(e)
        }
        return
      }
      26 -> {
        val surface = first as ManagedSurface

        val stackTrace = second as String

        try {
          // Blocks until the surface has terminated; the total count drops only when termination
          // succeeds.
          surface.terminationFuture.get()
          surface.logCounts(ManagedSurface.usedCount.get(), ManagedSurface.totalCount.decrementAndGet(), "Surface terminated")
        } catch (e: Exception) {
          // The stack trace string passed in by the creator is logged to show where the surface
          // was set up.
          Logger.error("DeferrableSurface", "Unexpected surface termination for " + surface + "\nStack Trace:\n" + stackTrace)
          // The closed flag and use count are read under the surface lock so they are consistent
          // in the message, and the exception is rethrown with the original as its cause.
          synchronized(surface.lock) {
            val closed: Boolean? = surface.closed
            val useCount: Int = surface.useCount
            val format = String.format(
              "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
              surface, closed, useCount)
            throw IllegalArgumentException(format, e)
          }
        }
        return
      }
      27 -> {
        val holder = first as ObservableHolder
        val adapter = second as ObserverAdapter
        // Detaches the adapter so it receives no further values from the live data.
        holder.liveData.removeObserver(adapter)
        return
      }
      28 -> {
        val holder = first as ObservableHolder
        val completer = second as Completer
        // A holder whose live data has never received a value fails the completer instead of
        // completing it with null.
        val current = holder.liveData.value
        if (current == null) {
          completer.setException(IllegalStateException("Observable has not yet been initialized with a value."))
        } else {
          completer.set(current.value)
        }
        return
      }
      else -> {
        // Handles every remaining opcode; the value is forwarded only while the adapter is active,
        // and a null result while active throws a NullPointerException.
        val adapter = first as ObserverAdapter
        val result = second as ObservedValue?
        if (adapter.active.get()) {
          adapter.observer.onValue(result!!.value)
        }
        return
      }
    }
  }
}
