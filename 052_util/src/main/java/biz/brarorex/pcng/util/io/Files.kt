@file:JvmName("Files")

package biz.brarorex.pcng.util.io

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import org.apache.commons.io.ByteOrderMark
import org.apache.commons.io.input.BOMInputStream

/**
 * Get a file reader that explicitly discards any Byte Order Marks and
 * treats contents as UTF-8.
 * see [BOMInputStream]
 */
fun File.discardBomReader(): InputStreamReader =
    InputStreamReader(
        BOMInputStream(
            FileInputStream(this), false, ByteOrderMark.UTF_8
        ), StandardCharsets.UTF_8
    )
