/*
 * Turns a CustomReportServlet.RequestedReport into a Base64 string of its JSON and back, sharing
 * one Jackson mapper whose writer and reader are bound to that type.
 */
package biz.brarorex.pcng.web

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.util.Base64

/**
 * The Kotlin module lets Jackson fill constructor parameters of Kotlin classes when reading.
 */
private val jsonMapper = ObjectMapper().registerKotlinModule()
private val jsonWriter = jsonMapper.writerFor(CustomReportServlet.RequestedReport::class.java)
/**
 * Decoding throws if the input is not valid Base64 or its JSON does not fit the report type.
 */
private val jsonReader = jsonMapper.readerFor(CustomReportServlet.RequestedReport::class.java)

/** Serializes the report to JSON and encodes it as Base64. */
fun encodeRequestedReport(value: CustomReportServlet.RequestedReport): String =
    jsonWriter.writeValueAsString(value).toByteArray().let { Base64.getEncoder().encodeToString(it) }

/** Reverses [encodeRequestedReport]. */
fun decodeRequestedReport(value: String): CustomReportServlet.RequestedReport =
    value.let { Base64.getDecoder().decode(it) }.let { jsonReader.readValue<CustomReportServlet.RequestedReport>(it) }
