/*
 * Opens a file as a UTF-8 text reader that skips a leading UTF-8 byte order mark.
 */
@file:JvmName("Files")

package biz.brarorex.pcng.util.io

import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import org.apache.commons.io.ByteOrderMark
import org.apache.commons.io.input.BOMInputStream

/**
 * The false flag drops a detected UTF-8 BOM instead of passing it through; the caller must close
 * the returned reader.
 */
fun File.discardBomReader() = InputStreamReader(
    BOMInputStream(this.inputStream()
        , false, ByteOrderMark.UTF_8),
    StandardCharsets.UTF_8)
