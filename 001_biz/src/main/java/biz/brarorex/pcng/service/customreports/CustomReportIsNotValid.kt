/*
 * Exception for a report template the loader rejects, keeping its message.
 */
package biz.brarorex.pcng.service.customreports

class CustomReportIsNotValid(message: String) : RuntimeException(message)
