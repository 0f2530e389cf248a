/*
 * Tests ChatPhotoEditor's drawing and thumbnail export on real decoded images, using native
 * graphics mode so pixels can be read back. Inputs are solid-blue JPEGs written to the cache
 * directory. Each result is a file, and result() checks its folder, its reported size and its
 * decoded size. ChatLibraryThumbnailTest serves media items through MediaStand, a content provider
 * under the media authority. Its gate latch holds queries for item 9 open, so the module's
 * handling of pending exports and cancellation can be observed.
 */
package expo.modules.chatphotoeditor

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.lanrilia.app.TestApp
import expo.modules.kotlin.JsPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Writes a w×h solid-blue JPEG at quality 95 into the cache dir and returns the file; name lets a
 * test keep two inputs apart.
 */
private fun jpeg(w: Int, h: Int, name: String = "in.jpg") = File(TestApp.app.cacheDir, name).also { f ->
  f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
}

/**
 * Checks that the map's file URI lies in cacheDir/folder and that its width and height match, then
 * decodes the file and checks the real size. For example, a drawn-on 300×200 input must come back
 * as 300×200 under chat-edited-photos.
 */
private fun result(p: JsPromise, folder: String, w: Int, h: Int): Bitmap {
  val m = p.value as Map<*, *>
  val f = File(Uri.parse(m["uri"] as String).path!!)
  assertEquals(listOf(File(TestApp.app.cacheDir, folder), w, h), listOf(f.parentFile, m["width"], m["height"]))
  return BitmapFactory.decodeFile(f.path).also { assertEquals(listOf(w, h), listOf(it.width, it.height)) }
}

/**
 * Counts the pixels that pass test across the whole bitmap, read in one getPixels call.
 */
private fun Bitmap.count(test: (Int) -> Boolean) = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.count(test)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatPhotoEditorTest {
  private val uri get() = Uri.fromFile(jpeg(300, 200)).toString()
  // Coordinates are fractions of the image; y defaults to 0.5, the vertical middle.
  private fun pt(x: Any, y: Any = 0.5) = mapOf("x" to x, "y" to y)
  // The width is fixed at 0.05; the default stroke runs red across the middle from x 0.1 to 0.9.
  private fun stroke(color: String = "#FF0000", points: List<Any> = listOf(pt(0.1), pt(0.9))) = mapOf("color" to color, "width" to 0.05, "points" to points)
  private fun markup(strokes: List<Any>, texts: List<Any> = emptyList()) = mapOf("strokes" to strokes, "texts" to texts)

  @Test
  fun drawMarkupDrawsStrokesAndLabels() {
    TestApp.launch()
    val label = mapOf("text" to "Hi", "color" to "#00FF00", "x" to 0.5, "y" to 0.25, "scale" to 2.0)
    val out = result(TestApp.call("ChatPhotoEditor", "drawMarkup", uri, markup(listOf(stroke(), stroke("#FFFF00", listOf(pt(0.5, 0.85)))), listOf(label))), "chat-edited-photos", 300, 200)
    // On the 300×200 image, (150,100) is at y 0.5 on the red stroke, while (150,140) lies below it
    // and stays blue.
    assertTrue(Color.red(out.getPixel(150, 100)) > 200 && Color.blue(out.getPixel(150, 140)) > 200)
    // (150,170) is y 0.85, where the one-point yellow stroke sits, so a single point still draws a
    // dot.
    assertTrue(out.getPixel(150, 170).let { Color.green(it) > 200 && Color.blue(it) < 100 })
    // The green label Hi, drawn at scale 2, must cover more than 50 pixels.
    assertTrue(out.count { Color.green(it) > 200 && Color.red(it) < 100 } > 50)
  }

  @Test
  fun drawTextWritesACaption() {
    TestApp.launch()
    val out = result(TestApp.call("ChatPhotoEditor", "drawText", uri, "Hello", 0.5), "chat-edited-photos", 300, 200)
    // The background has almost no red, so pixels with both red and blue high come from the
    // caption.
    assertTrue(out.count { Color.red(it) > 200 && Color.blue(it) > 200 } > 50)
  }

  @Test
  fun rotatedPhotoReportsTheTurnedSize() {
    TestApp.launch()
    val f = jpeg(300, 200)
    // An EXIF orientation of rotate-90 makes the module turn the image, so a 300×200 file comes
    // back as 200×300.
    ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
    result(TestApp.call("ChatPhotoEditor", "drawMarkup", Uri.fromFile(f).toString(), markup(listOf(stroke()))), "chat-edited-photos", 200, 300)
  }

  @Test
  fun invalidInputRejectsWithTheCodesMessage() {
    TestApp.launch()
    fun msg(fn: String, vararg a: Any) = TestApp.call("ChatPhotoEditor", fn, *a).message
    val points = List(5001) { pt(0.5) }
    // Each single stroke here is rejected: a named color instead of #RRGGBB, an eight-digit color,
    // a point outside 0..1, and a stroke with no points.
    listOf(stroke("red"), stroke("#80FF0000"), stroke(points = listOf(pt(1.5))), stroke(points = emptyList())).forEach {
      assertEquals("照片编辑内容无法保存，请重试。", msg("drawMarkup", uri, markup(listOf(it))))
    }
    // 129 strokes are refused with the same save-failure message.
    assertEquals("照片编辑内容无法保存，请重试。", msg("drawMarkup", uri, markup(List(129) { stroke() })))
    // Two strokes of 5001 points each are refused with the same message.
    assertEquals("照片编辑内容无法保存，请重试。", msg("drawMarkup", uri, markup(listOf(stroke(points = points), stroke(points = points)))))
    val big = Uri.fromFile(jpeg(2049, 10, "big.jpg")).toString()
    // A content URI, a missing file and a 2049-pixel-wide JPEG are all rejected by both functions
    // with the read-failure message.
    listOf("content://media/1", "file:///nope.jpg", big).forEach {
      assertEquals("照片无法读取，请重新拍摄。", msg("drawMarkup", it, markup(emptyList())))
      assertEquals("照片无法读取，请重新拍摄。", msg("drawText", it, "x", 0.5))
    }
    // A caption of 241 characters is rejected with the read-failure message as well.
    assertEquals("照片无法读取，请重新拍摄。", msg("drawText", uri, "x".repeat(241), 0.5))
  }
}

/** Plays the device's media store: an item's MIME type and its thumbnail. */
class MediaStand : ContentProvider() {
  companion object {
    /**
     * MIME types by item id: 7 and 9 are images and 8 is not. Ids missing here get an empty
     * cursor.
     */
    val types = mapOf("7" to "image/jpeg", "8" to "text/plain", "9" to "image/jpeg")
    /**
     * Blocks queries for item 9 until the test counts the latch down, which keeps those exports
     * pending.
     */
    val gate = CountDownLatch(1)
    /**
     * The JPEG that openFile returns for every item; it must be set before the provider is used.
     */
    lateinit var image: File
  }
  override fun onCreate() = true
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
    if (uri.lastPathSegment == "9") gate.await()
    // Returns a single mime_type column, with one row for a known id and no rows otherwise.
    return MatrixCursor(arrayOf("mime_type")).apply { types[uri.lastPathSegment]?.let { addRow(arrayOf(it)) } }
  }
  override fun getType(uri: Uri) = "image/jpeg"
  /**
   * Opens image read-only, whatever the uri and mode.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY)
  override fun insert(uri: Uri, v: ContentValues?) = null
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatLibraryThumbnailTest {
  /**
   * Requests a thumbnail by item id, edge size in pixels and request key; the defaults are 128 and
   * k.
   */
  private fun export(id: String, size: Int = 128, key: String = "k") = TestApp.call("ChatPhotoEditor", "exportLibraryThumbnail", id, size, key)

  private fun start() {
    MediaStand.image = jpeg(400, 200)
    Robolectric.setupContentProvider(MediaStand::class.java, "media")
    TestApp.launch()
  }

  @Test
  fun exportsASquareThumbnail() {
    start()
    // The 400×200 source comes back as a 128×128 square whose center is still blue.
    val out = result(export("7").await(), "chat-library-thumbnails", 128, 128)
    assertTrue(Color.blue(out.getPixel(64, 64)) > 200)
  }

  @Test
  fun badRequestsRejectAndCancelEndsThePendingOne() {
    start()
    // These are rejected without waiting: a non-numeric id, a negative id, size 63, size 513 and
    // an empty key.
    listOf(export("abc"), export("-1"), export("7", 63), export("7", 513), export("7", key = "")).forEach {
      assertEquals(listOf("THUMBNAIL_FAILED", "无法读取照片缩略图"), listOf(it.code, it.message))
    }
    // Item 8 is not an image, so it fails. Item 6 has no row and is reported as a change in photo
    // access.
    assertEquals("无法读取照片缩略图", export("8").await().message)
    assertEquals("照片访问权限已更改", export("6").await().message)
    // Item 9 blocks in query on the gate, so this export under key k stays pending.
    val pending = export("9")
    // A new export under k is refused while the request with that key is still pending.
    assertEquals("无法读取照片缩略图", export("7").message)
    // Fifteen more pending exports with distinct keys make sixteen in all; after that, even a
    // fresh key q is refused.
    val rest = List(15) { export("9", key = "p$it") }
    assertEquals("无法读取照片缩略图", export("7", key = "q").message)
    // Cancelling by key k rejects only that request, with the cancelled message.
    TestApp.call("ChatPhotoEditor", "cancelLibraryThumbnail", "k")
    assertEquals(listOf("THUMBNAIL_FAILED", "选择已取消"), pending.await().let { listOf(it.code, it.message) })
    // Destroying the host rejects every remaining pending export as cancelled.
    TestApp.host.destroy()
    rest.forEach { assertEquals("选择已取消", it.await().message) }
    // Opens the gate so the blocked queries can return.
    MediaStand.gate.countDown()
  }
}
