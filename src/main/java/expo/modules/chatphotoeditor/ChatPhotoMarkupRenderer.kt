/*
 * Flattens freehand strokes and text labels onto a local photo and saves the result as a JPEG
 * under the given cache directory. `render` first validates every markup entry, then checks the
 * file URI and image size, decodes the image and applies its EXIF orientation through `orient`. It
 * then draws the photo, strokes and labels onto a new ARGB surface and compresses it to a uniquely
 * named file. Markup positions are fractions from 0 to 1 of the image size, while stroke widths
 * and text sizes scale with the image width. Bad input raises an exception carrying a user-facing
 * message.
 */
package expo.modules.chatphotoeditor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.LineHeightSpan
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.roundToInt

object ChatPhotoMarkupRenderer {
    private data class Point(val x: Float, val y: Float)
    /**
     * `color` is a packed opaque ARGB int, `width` is a fraction of the image width, and `points`
     * are normalized image coordinates.
     */
    private data class Stroke(val color: Int, val width: Float, val points: List<Point>)
    /**
     * `x` and `y` give the normalized point where the label's block is centred, and `scale`
     * multiplies the base text size.
     */
    private data class Label(val text: String, val color: Int, val x: Float, val y: Float, val scale: Float)

    private val invalidMessage = "照片编辑内容无法保存，请重试。"
    private val unreadableMessage = "照片无法读取，请重新拍摄。"

    /**
     * Accepts any `Number` and compares it as a Double against inclusive bounds, rejecting NaN and
     * infinities. For example, a width of 0 fails because the minimum is 0.0001.
     */
    private fun number(value: Any?, min: Double, max: Double): Float {
        val number = value as? Number ?: throw IllegalArgumentException(invalidMessage)
        val candidate = number.toDouble()
        if (!candidate.isFinite() || candidate < min || candidate > max) throw IllegalArgumentException(invalidMessage)
        return candidate.toFloat()
    }

    /**
     * Only the six-digit `#RRGGBB` form passes, so "#fff" or "#80FF0000" is rejected and the
     * parsed colour always has full alpha.
     */
    private fun color(value: Any?): Int {
        val text = value as? String
        if (text == null || !Regex("^#[0-9a-fA-F]{6}$").matches(text)) throw IllegalArgumentException(invalidMessage)
        return Color.parseColor(text)
    }

    /**
     * Returns the saved file's `file:` URI together with the width and height of the oriented
     * image.
     */
    fun render(uri: String, markup: Map<String, Any?>, cache: File): Map<String, Any> {
        val strokeInputs = markup["strokes"] as? List<*> ?: throw IllegalArgumentException(invalidMessage)
        val labelInputs = markup["texts"] as? List<*> ?: throw IllegalArgumentException(invalidMessage)
        // Caps the input at 128 strokes and 20 labels before any per-item parsing.
        if (strokeInputs.size > 128 || labelInputs.size > 20) throw IllegalArgumentException(invalidMessage)

        // Load and fully validate the declared limits before allocating the largest ARGB surface.
        var pointCount = 0
        val strokes = strokeInputs.map { raw ->
            val stroke = raw as? Map<String, Any?> ?: throw IllegalArgumentException(invalidMessage)
            val points = stroke["points"] as? List<*> ?: throw IllegalArgumentException(invalidMessage)
            // `pointCount` accumulates across strokes, so the 10,000 limit applies to the total.
            // It is checked before the points are parsed. Empty strokes are rejected because
            // drawing later calls `first()`.
            pointCount += points.size
            if (points.isEmpty() || pointCount > 10_000) throw IllegalArgumentException(invalidMessage)
            Stroke(
                color = color(stroke["color"]),
                width = number(stroke["width"], 0.0001, 1.0),
                points = points.map { pointValue ->
                    val point = pointValue as? Map<String, Any?> ?: throw IllegalArgumentException(invalidMessage)
                    Point(number(point["x"], 0.0, 1.0), number(point["y"], 0.0, 1.0))
                },
            )
        }
        val labels = labelInputs.map { raw ->
            val label = raw as? Map<String, Any?> ?: throw IllegalArgumentException(invalidMessage)
            val text = label["text"] as? String ?: throw IllegalArgumentException(invalidMessage)
            if (text.isEmpty() || text.length > 120) throw IllegalArgumentException(invalidMessage)
            Label(text, color(label["color"]), number(label["x"], 0.0, 1.0), number(label["y"], 0.0, 1.0), number(label["scale"], 0.001, 4.0))
        }

        val source = Uri.parse(uri)
        if (source.scheme != "file" || !source.authority.isNullOrEmpty() || source.query != null || source.fragment != null) {
            throw IllegalArgumentException(unreadableMessage)
        }
        val path = source.path ?: throw IllegalArgumentException(unreadableMessage)
        if (!File(path).isAbsolute || !File(path).isFile) throw IllegalArgumentException(unreadableMessage)
        // A bounds-only decode reads the dimensions without allocating pixels. A failed decode
        // leaves a non-positive width, which the range check rejects. The 2048 cap keeps each ARGB
        // surface at or below 2048×2048×4 = 16,777,216 bytes.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth !in 1..2048 || bounds.outHeight !in 1..2048) throw IllegalArgumentException(unreadableMessage)
        val decoded = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException(unreadableMessage)
        // `orient` may return the same bitmap it was given. So `decoded` is recycled only when a
        // new bitmap was produced; otherwise the image about to be drawn would be freed.
        val oriented = try { orient(decoded, path) } catch (error: Throwable) { decoded.recycle(); throw error }
        if (oriented !== decoded) decoded.recycle()
        val width = oriented.width
        val height = oriented.height
        val bitmap = try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (error: Throwable) {
            oriented.recycle()
            throw error
        }
        try {
            val surfaceWidth = width.toFloat()
            val surfaceHeight = height.toFloat()
            val canvas = Canvas(bitmap)
            // The white fill sits behind the photo so any transparent pixels come out white, since
            // JPEG stores no alpha.
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(oriented, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            // The oriented image is freed as soon as it has been copied. The `finally` block
            // checks `isRecycled` so it does not recycle it twice.
            oriented.recycle()
            canvas.clipRect(0f, 0f, surfaceWidth, surfaceHeight)

            strokes.forEach { stroke ->
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = stroke.color
                    // The width is relative to the image width: 0.01 on a 1000 px image gives a 10
                    // px line.
                    strokeWidth = stroke.width * surfaceWidth
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                    style = Paint.Style.STROKE
                }
                val first = stroke.points.first()
                // A stroke whose points all coincide would give a zero-length path. It is drawn
                // instead as a filled dot whose radius is half the stroke width, e.g. 5 px for a
                // 10 px stroke.
                if (stroke.points.any { it != first }) {
                    val drawing = Path().apply {
                        moveTo(first.x * surfaceWidth, first.y * surfaceHeight)
                        stroke.points.drop(1).forEach { point -> lineTo(point.x * surfaceWidth, point.y * surfaceHeight) }
                    }
                    canvas.drawPath(drawing, paint)
                } else {
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(first.x * surfaceWidth, first.y * surfaceHeight, paint.strokeWidth / 2f, paint)
                }
            }

            labels.forEach { label ->
                val base = surfaceWidth * 0.06f
                val leading = maxOf(1, (surfaceWidth * 0.075f).roundToInt())
                val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = label.color
                    textSize = base
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setShadowLayer(base * 0.08f, 0f, base * 0.05f, Color.argb(217, 0, 0, 0))
                }
                val text = SpannableString(label.text)
                text.setSpan(FixedLineHeight(leading), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val requestedWidth = maxOf(1, (surfaceWidth * 0.9f).roundToInt())
                val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, requestedWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                    .build()
                canvas.save()
                // The order matters: move to the anchor, scale around it, then shift back by half
                // the layout box in scaled units. This keeps the text centred on (x, y) at any
                // scale. `save` and `restore` stop each label's transform from leaking into the
                // next.
                canvas.translate(label.x * surfaceWidth, label.y * surfaceHeight)
                canvas.scale(label.scale, label.scale)
                canvas.translate(-requestedWidth / 2f, -layout.height / 2f)
                layout.draw(canvas)
                canvas.restore()
            }

            val directory = File(cache, "chat-edited-photos")
            if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("照片未能保存，请重试。")
            // A random UUID name keeps repeated renders from overwriting one another in the shared
            // directory.
            val output = File(directory, "${UUID.randomUUID()}.jpg")
            try {
                FileOutputStream(output).use { stream ->
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) throw IllegalStateException("照片未能保存，请重试。")
                }
            } catch (error: Throwable) {
                // Removes a partly written or empty file when opening, compressing or closing the
                // stream fails.
                output.delete()
                throw error
            }
            return mapOf("uri" to Uri.fromFile(output).toString(), "width" to width, "height" to height)
        } finally {
            // Runs on success and on failure, so both the working surface and any unrecycled
            // source image are released before `render` exits.
            if (!oriented.isRecycled) oriented.recycle()
            bitmap.recycle()
        }
    }

    private fun orient(source: Bitmap, path: String): Bitmap {
        // A missing orientation tag defaults to normal, which falls through to `else` and returns
        // the source unchanged with no copy.
        val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            // Rotating by -90 degrees is the same as rotating by 270 degrees.
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose is a 90-degree rotation followed by a horizontal mirror; transverse below
            // uses -90 degrees with the same mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        // Quarter-turn cases swap the dimensions, so a 2048×1536 source becomes 1536×2048. The
        // `true` flag enables filtering while resampling.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Forces every line of a label to exactly `lineHeight` pixels while keeping the font's ratio
     * of ascent to descent.
     */
    private class FixedLineHeight(private val lineHeight: Int) : LineHeightSpan {
        override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, v: Int, fm: Paint.FontMetricsInt) {
            // For example, ascent -56 and descent 14 give a current height of 70. With a 75 px
            // line, descent becomes 14×75/70 = 15 and ascent becomes -60.
            val current = fm.descent - fm.ascent
            // Zero or negative metrics are left untouched, which also avoids dividing by zero
            // below.
            if (current <= 0) return
            // Scale the descent proportionally so the line spans exactly the fixed height.
            fm.descent = (fm.descent.toFloat() * lineHeight / current).roundToInt()
            fm.ascent = fm.descent - lineHeight
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
    }
}
