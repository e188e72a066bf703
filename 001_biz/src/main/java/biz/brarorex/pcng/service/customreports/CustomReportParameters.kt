/*
 * Flags for which optional inputs a report template accepts, none by default.
 */
package biz.brarorex.pcng.service.customreports

data class CustomReportParameters(
    val dateRangeSupported: Boolean = false
)
