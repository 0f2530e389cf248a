/*
 * Produces square JPEG thumbnails of media store items on a background pool and reports each
 * request through a success or failure callback. Each request is registered in jobs under its
 * request id, and whichever path removes it first (worker completion, worker failure, the timeout
 * timer or cancel) delivers the outcome; later paths find it gone and do nothing. The worker
 * checks the item's MIME type, loads a platform thumbnail, crops it to fill the square, writes it
 * to the cache directory and rechecks access before handing it over. shutdown cancels pending jobs
 * and stops both executors.
 */
package expo.modules.chatphotoeditor

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class ChatLibraryThumbnailExporter {
  /**
   * Volatile so that export calls on other threads see a shutdown.
   */
  @Volatile
  private var closed = false

  /**
   * Holds the signal passed to content resolver calls plus the future and timeout handles, so
   * cancel can stop all of them.
   */
  private class Job(val id: String, val fail: (Throwable) -> Unit) {
    val signal = CancellationSignal()
    var future: Future<*>? = null
    var timeout: ScheduledFuture<*>? = null
  }

  private val jobs = ConcurrentHashMap<String, Job>()
  private val workers = Executors.newFixedThreadPool(4)
  private val timer = Executors.newSingleThreadScheduledExecutor()

  fun export(context: Context, assetId: String, pixels: Int, requestId: String, success: (Map<String, Any>) -> Unit, failure: (Throwable) -> Unit) {
    val id = assetId.toLongOrNull()
    // The id must parse as a non-negative long, pixels must be 64 to 512, the request id 1 to 100
    // characters, and fewer than 16 jobs may be pending.
    if (closed || id == null || id < 0 || pixels !in 64..512 || requestId.isEmpty() || requestId.length > 100 || jobs.size >= 16) {
      return failure(IllegalArgumentException("无法读取照片缩略图"))
    }
    val job = Job(requestId, failure)
    // A duplicate request id fails without touching the job already registered under it.
    if (jobs.putIfAbsent(requestId, job) != null) {
      return failure(IllegalArgumentException("无法读取照片缩略图"))
    }
    try {
      // A timeout goes through cancel, only with a different message.
      job.timeout = timer.schedule({ cancel(requestId, "缩略图读取超时，请重试") }, 28L, TimeUnit.SECONDS)
      job.future = workers.submit {
        var source: Bitmap? = null
        var surface: Bitmap? = null
        var private: File? = null
        var delivered = false
        var failureReason: Throwable? = null
        try {
          val resolver = context.contentResolver
          val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
          // Runs before loading so non-media rows fail early and the legacy path knows which
          // thumbnail table to read.
          val video = mediaIsVideo(context, uri, job.signal)
          job.signal.throwIfCanceled()
          // Below Q the MINI_KIND thumbnail ignores pixels and the signal; the drawing below
          // scales it to the requested size.
          source = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) legacyThumbnail(context, id, video) else resolver.loadThumbnail(uri, Size(pixels, pixels), job.signal)
          if (source == null) throw IllegalStateException("缩略图暂时无法读取，请重试")
          job.signal.throwIfCanceled()
          if (source.width <= 0 || source.height <= 0) throw IllegalArgumentException("无法读取照片缩略图")
          val output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888).also { surface = it }
          val canvas = Canvas(output)
          canvas.drawColor(Color.BLACK)
          // Cover scaling: a 400x300 source at pixels 256 gives scale max(0.64, 0.853) = 0.853, so
          // 341x256, with left edge at -42.7, cropping both sides equally.
          val scale = maxOf(pixels.toFloat() / source.width, pixels.toFloat() / source.height)
          val width = source.width * scale
          val height = source.height * scale
          val destination = RectF((pixels - width) / 2, (pixels - height) / 2, (pixels + width) / 2, (pixels + height) / 2)
          val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
          canvas.drawBitmap(source, null, destination, paint)
          val directory = File(context.cacheDir, "chat-library-thumbnails")
          if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("缩略图暂时无法读取，请重试")
          // Random names keep concurrent requests from writing the same file.
          val file = File(directory, UUID.randomUUID().toString() + ".jpg")
          private = file
          // check turns a false return from compress into an exception.
          file.outputStream().use { check(output.compress(Bitmap.CompressFormat.JPEG, 80, it)) }
          job.signal.throwIfCanceled()
          // Repeats the access and type check after the work, so an item removed or made
          // unreadable meanwhile fails the request and its file is deleted.
          mediaIsVideo(context, uri, job.signal)
          // Two-argument remove succeeds only while this job is still registered; if cancel or the
          // timeout already took it, nothing is delivered and finally deletes the file.
          if (jobs.remove(requestId, job)) {
            delivered = true
            job.timeout?.cancel(false)
            success(mapOf("uri" to Uri.fromFile(file).toString(), "width" to pixels, "height" to pixels))
            private = null
          }
        } catch (error: Throwable) {
          failureReason = error
        } finally {
          // The file is kept only once it has been handed to the caller.
          if (!delivered) private?.delete()
          if (!delivered && jobs.remove(requestId, job)) {
            job.timeout?.cancel(false)
            job.fail(failureReason ?: IllegalStateException("缩略图暂时无法读取，请重试"))
          }
          // Both bitmaps are freed on every outcome; the output is already on disk when delivered.
          source?.recycle()
          surface?.recycle()
        }
      }
    } catch (error: Throwable) {
      // Scheduling or submitting can throw, for example once an executor is shut down.
      if (jobs.remove(requestId, job)) {
        job.timeout?.cancel(false)
        job.fail(error)
      }
    }
  }

  /**
   * Returns true for video types and false for image types; a null cursor, a missing row or any
   * other type throws, and a null type becomes empty.
   */
  private fun mediaIsVideo(context: Context, uri: Uri, signal: CancellationSignal): Boolean {
    val type = context.contentResolver.query(uri, arrayOf(MediaStore.Files.FileColumns.MIME_TYPE), null, null, null, signal)?.use {
      if (!it.moveToFirst()) throw IllegalStateException("照片访问权限已更改")
      it.getString(0).orEmpty()
    } ?: throw IllegalStateException("照片访问权限已更改")
    if (!type.startsWith("image/") && !type.startsWith("video/")) throw IllegalArgumentException("无法读取照片缩略图")
    return type.startsWith("video/")
  }

  @Suppress("DEPRECATION")
  private fun legacyThumbnail(context: Context, id: Long, video: Boolean) =
    if (video) MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
    else MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)

  /**
   * Does nothing if the job already finished; otherwise the signal aborts running resolver calls
   * and future.cancel(true) interrupts the worker.
   */
  fun cancel(requestId: String, message: String = "选择已取消") {
    val job = jobs.remove(requestId) ?: return
    job.signal.cancel()
    job.future?.cancel(true)
    job.timeout?.cancel(false)
    job.fail(IllegalStateException(message))
  }

  fun shutdown() {
    closed = true
    // Keys are copied first because cancel removes entries while iterating.
    jobs.keys.toList().forEach(::cancel)
    workers.shutdownNow()
    timer.shutdownNow()
  }
}
