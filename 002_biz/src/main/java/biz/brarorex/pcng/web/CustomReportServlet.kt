/*
 * Turns a CustomReportServlet.RequestedReport into a Base64 string of its JSON and back, using a
 * writer and a reader bound to that type from one Kotlin-aware Jackson mapper.
 */
package biz.brarorex.pcng.web

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectReader
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.util.Base64

private val jsonMapper = ObjectMapper().registerKotlinModule()

private val jsonWriter: ObjectWriter = jsonMapper.writerFor(CustomReportServlet.RequestedReport::class.java)
private val jsonReader: ObjectReader = jsonMapper.readerFor(CustomReportServlet.RequestedReport::class.java)

/**
 * Kotlin's toByteArray uses UTF-8, so the Base64 text encodes the UTF-8 bytes of the JSON.
 */
fun encodeRequestedReport(value: CustomReportServlet.RequestedReport): String =
        Base64.getEncoder().encodeToString(jsonWriter.writeValueAsString(value).toByteArray())

/**
 * Malformed Base64 makes the decoder throw IllegalArgumentException before Jackson reads anything.
 */
fun decodeRequestedReport(value: String): CustomReportServlet.RequestedReport =
        jsonReader.readValue<CustomReportServlet.RequestedReport>(Base64.getDecoder().decode(value))
