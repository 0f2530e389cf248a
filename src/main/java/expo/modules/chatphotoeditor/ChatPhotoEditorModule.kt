/*
 * Exposes a native Expo module, ChatPhotoEditor, that exports library thumbnails, draws markup,
 * and draws a caption onto a local photo. Thumbnail requests go to one shared exporter and carry a
 * caller key, which cancel uses to find them. The exporter is shut down when the module is
 * destroyed. Text drawing decodes the file, draws the caption, saves a JPEG into a cache subfolder
 * and returns its uri and dimensions.
 */
package expo.modules.chatphotoeditor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

class ChatPhotoEditorModule : Module() {
  /**
   * One instance serves every call, so cancel(key) can reach requests started by export.
   */
  private val thumbnails = ChatLibraryThumbnailExporter()

  override fun definition() = ModuleDefinition {
    Name("ChatPhotoEditor")

    AsyncFunction("exportLibraryThumbnail") { uri: String, size: Int, key: String, promise: Promise ->
      val context = appContext.reactContext
      // Rejecting here, instead of throwing, still settles the promise the caller is waiting on.
      if (context == null) {
        promise.reject("THUMBNAIL_FAILED", "无法读取照片缩略图", null)
        return@AsyncFunction
      }
      thumbnails.export(
        context = context,
        assetId = uri,
        pixels = size,
        requestId = key,
        success = { result -> promise.resolve(result) },
        failure = { error -> promise.reject("THUMBNAIL_FAILED", error.message, null) },
      )
    }

    AsyncFunction("cancelLibraryThumbnail") { key: String ->
      thumbnails.cancel(key)
    }

    OnDestroy {
      thumbnails.shutdown()
    }

    AsyncFunction("drawMarkup") { uri: String, markup: Map<String, Any> ->
      val cacheDir = appContext.reactContext?.cacheDir ?: error("照片未能保存，请重试。")
      ChatPhotoMarkupRenderer.render(uri, markup, cacheDir)
    }

    AsyncFunction("drawText") { uri: String, text: String, position: Double ->
      fun invalid(): Nothing =
        throw IllegalArgumentException("照片无法读取，请重新拍摄。")
      require(uri.startsWith("file://") && text.length <= 240 && position.isFinite()) { "照片无法读取，请重新拍摄。" }
      val path = Uri.parse(uri).path ?: invalid()
      // A bounds-only decode reads the dimensions without allocating pixels, so images over 2048
      // on either side are rejected before the full decode.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(path, bounds)
      require(bounds.outWidth in 1..2048 && bounds.outHeight in 1..2048) { "照片无法读取，请重新拍摄。" }
      val decoded = BitmapFactory.decodeFile(path) ?: invalid()
      // Canvas needs a mutable bitmap, so the decoded image is copied and the original is freed at
      // once.
      val source = decoded.copy(Bitmap.Config.ARGB_8888, true); decoded.recycle()
      try {
        val width = source.width; val height = source.height
        // For a 1000px-wide image the text size is 60px, the shadow radius 4.8px and the shadow
        // offset 3px.
        val textSize = width * 0.06f
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
          color = Color.WHITE; this.textSize = textSize
          typeface = Typeface.create("sans-serif", Typeface.BOLD)
          setShadowLayer(textSize * 0.08f, 0f, textSize * 0.05f, Color.argb(217, 0, 0, 0))
        }
        // Wrapping at 90% of the width, together with the 5% translate below, centers the block
        // horizontally.
        val layout = StaticLayout.Builder
          .obtain(text, 0, text.length, paint, (width * 0.9f).toInt())
          .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false)
          .setLineSpacing(0f, 1.25f).build()
        Canvas(source).run {
          // Center the text block on the requested vertical position, keeping a 2% margin inside the image.
          val unclamped = height * position.coerceIn(0.15, 0.85) - layout.height / 2.0
          // With height 1000, position 0.9 is clamped to 0.85. A 200px layout then gives 750, and
          // the ceiling is 780, so top is 750. A layout taller than the image keeps top at 20.
          val top = min(max(unclamped, height * 0.02), max(height * 0.02, height - layout.height - height * 0.02)).toFloat()
          save(); clipRect(0f, 0f, width.toFloat(), height.toFloat()); translate(width * 0.05f, top); layout.draw(this); restore()
        }
        val directory = File(appContext.reactContext?.cacheDir ?: error("照片未能保存，请重试。"), "chat-edited-photos").apply { mkdirs() }
        val file = File(directory, "${UUID.randomUUID()}.jpg")
        try {
          // If compress returns false, check fails, and the catch deletes the partial file.
          file.outputStream().use { check(source.compress(Bitmap.CompressFormat.JPEG, 90, it)) { "照片未能保存，请重试。" } }
          mapOf("uri" to Uri.fromFile(file).toString(), "width" to width, "height" to height)
        } catch (error: Throwable) { file.delete(); throw error }
      } finally { source.recycle() }
    }
  }
}
