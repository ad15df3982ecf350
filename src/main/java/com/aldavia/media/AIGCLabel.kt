/*
 * Writes seven label fields into a JPEG as an XMP packet holding one JSON object, and reads them
 * back. jpeg flattens the bitmap onto white, encodes it to a temp file, has ExifInterface store
 * the packet built by xmp, then returns the rewritten file's bytes. read takes the XMP bytes from
 * EXIF, parseXmp finds the aigc:AIGC element or attribute, and str requires each key to be a JSON
 * string. The JSON keys in xmp and parseXmp must stay identical, or written labels read back as
 * null.
 */
package com.aldavia.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.Rect
import android.util.Xml
import androidx.exifinterface.media.ExifInterface
import com.aldavia.domain.ContractJson
import java.io.File
import java.io.IOException
import java.io.StringWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.text.decodeToString

/**
 * AIGC 标识元数据，以 XMP 形式写入 JPEG。
 *
 * - [jpeg]：把标签写入 JPEG
 * - [Companion.read]：从 JPEG 读回标签，无标识或解析失败时为 null
 */
data class AIGCLabel(
    /** 内容产生者名称 */
    val producer: String,
    /** 内容产生方唯一编码 */
    val produceID: String,
    /** 标识值，默认为 `1` */
    val label: String = "1",
    /** 内容产生方保留编码 */
    val reservedCode1: String = "",
    /** 传播方名称 */
    val contentPropagator: String = "",
    /** 传播方唯一编码 */
    val propagateID: String = "",
    /** 传播方保留编码 */
    val reservedCode2: String = "",
) {
    /**
     * 把标签写入 JPEG 编码的 [image]，返回新的 JPEG 字节。
     *
     * 先把位图铺到白底的新 [Bitmap.Config.ARGB_8888] 画布上（原图的透明区域
     * 会被抹白），再以 JPEG 质量 [quality] 编码，故输出必为 JPEG。编码结果临时
     * 落盘后写入 EXIF 的 XMP 字段，并以 [Dispatchers.IO] 上下文运行。
     *
     * @throws IllegalArgumentException [quality] 不在 0..100 内
     * @throws IOException 硬件位图无法读取，或 JPEG 编码/临时文件写入失败
     * @throws CancellationException 协程取消
     */
    suspend fun jpeg(image: Bitmap, cacheDir: File, quality: Int = 90): ByteArray = withContext(Dispatchers.IO) {
        // Fails with IllegalArgumentException before any bitmap or temp file is created.
        require(quality in 0..100)
        ensureActive()
        // 硬件位图不可读像素，先复制成软件位图。
        val source = if (image.config == Bitmap.Config.HARDWARE) {
            image.copy(Bitmap.Config.ARGB_8888, false) ?: throw IOException("无法读取导出位图")
        } else {
            image
        }
        try {
            // Sized from image rather than source; a copy keeps the same dimensions, so the
            // destination rect below maps pixels one to one.
            val flat = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888, false, ColorSpace.get(ColorSpace.Named.SRGB))
            try {
                Canvas(flat).apply {
                    drawColor(Color.WHITE)
                    drawBitmap(source, null, Rect(0, 0, flat.width, flat.height), Paint(Paint.FILTER_BITMAP_FLAG))
                }
                // saveAttributes rewrites metadata in a file, hence the round trip through
                // cacheDir.
                val file = File.createTempFile("aigc-", ".jpg", cacheDir)
                try {
                    ensureActive()
                    file.outputStream().use {
                        if (!flat.compress(Bitmap.CompressFormat.JPEG, quality, it)) {
                            throw IOException("JPEG 编码失败")
                        }
                    }
                    ExifInterface(file).apply {
                        // saveAttributes rewrites the file in place, so the readBytes below
                        // returns the labeled JPEG.
                        setAttribute(ExifInterface.TAG_XMP, xmp())
                        saveAttributes()
                    }
                    // If cancellation throws here, the finally blocks still delete the temp file
                    // and recycle the bitmaps.
                    ensureActive()
                    file.readBytes()
                } finally {
                    file.delete()
                }
            } finally {
                flat.recycle()
            }
        } finally {
            // Only the copy made for a HARDWARE bitmap is owned here; the caller's image is never
            // recycled.
            if (source !== image) source.recycle()
        }
    }

    /** 拼出含 AIGC 标识的 XMP 包。 */
    private fun xmp(): String {
        val aigc = buildJsonObject {
            put("Label", label)
            put("ContentProducer", producer)
            put("ProduceID", produceID)
            put("ReservedCode1", reservedCode1)
            put("ContentPropagator", contentPropagator)
            put("PropagateID", propagateID)
            put("ReservedCode2", reservedCode2)
        }.toString()
        // 非 ASCII 字符转成 JSON 的 \uXXXX 转义，XMP 也就保持纯 ASCII。
        val json = buildString {
            aigc.forEach { c -> if (c.code > 0x7F) append("\\u%04x".format(c.code)) else append(c) }
        }
        val writer = StringWriter()
        Xml.newSerializer().apply {
            setOutput(writer)
            startDocument("UTF-8", true)
            setPrefix("x", META)
            startTag(META, "xmpmeta")
            setPrefix("rdf", RDF)
            startTag(RDF, "RDF")
            startTag(RDF, "Description")
            attribute(RDF, "about", "")
            setPrefix("aigc", NAMESPACE)
            startTag(NAMESPACE, "AIGC")
            // The serializer escapes XML-special characters such as < and &, and nextText in
            // parseXmp undoes that.
            text(json)
            endTag(NAMESPACE, "AIGC")
            endTag(RDF, "Description")
            endTag(RDF, "RDF")
            endTag(META, "xmpmeta")
            endDocument()
        }
        return writer.toString()
    }

    companion object {
        private const val META = "adobe:ns:meta/"
        private const val RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"
        private const val NAMESPACE = "http://vendor.example/ns/aigc/1.0/"

        /**
         * 从 JPEG 字节读回标签，无标识或无法解析则返回 null。
         */
        fun read(data: ByteArray): AIGCLabel? = try {
            // A JPEG with no XMP gives null here, so read returns null without parsing.
            val xmp = data.inputStream().use { ExifInterface(it).getAttributeBytes(ExifInterface.TAG_XMP) }
            xmp?.let { parseXmp(it.decodeToString()) }
        } catch (e: IOException) {
            // 读不出元数据或标识格式不对，均视为"无标识"。
            null
        } catch (e: XmlPullParserException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }

        /** 取出 `aigc:AIGC` 元素或同名属性中的 JSON 文本并解析成标签，找不到时返回 null。 */
        private fun parseXmp(xmp: String): AIGCLabel? {
            val parser = Xml.newPullParser()
            // Namespace processing makes namespace and getAttributeValue match by URI, so a packet
            // using a prefix other than aigc is still found.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            parser.setInput(xmp.reader())
            var json: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // For each start tag, the element form is tried first, then an attribute on that
                // tag, such as rdf:Description with aigc:AIGC="{...}". The first match ends the
                // loop.
                json = if (parser.namespace == NAMESPACE && parser.name == "AIGC") {
                    parser.nextText()
                } else {
                    parser.getAttributeValue(NAMESPACE, "AIGC")
                }
                if (json != null) break
            }
            val obj = json?.let { ContractJson.json.parseToJsonElement(it).jsonObject } ?: return null
            return AIGCLabel(
                producer = obj.str("ContentProducer"),
                produceID = obj.str("ProduceID"),
                label = obj.str("Label"),
                reservedCode1 = obj.str("ReservedCode1"),
                contentPropagator = obj.str("ContentPropagator"),
                propagateID = obj.str("PropagateID"),
                reservedCode2 = obj.str("ReservedCode2"),
            )
        }

        private fun JsonObject.str(name: String): String {
            // A missing key fails requireNotNull; a nested object or array makes jsonPrimitive
            // throw.
            val primitive = requireNotNull(get(name)?.jsonPrimitive) {
                "缺少 $name"
            }
            // "Label":1 is rejected while "Label":"1" passes, so the constructor defaults never
            // fill in absent or non-string keys on read.
            require(primitive.isString)
            return primitive.content
        }
    }
}
