/*
 * Carries one document processing server's hostname, status, error list and version.
 */
package biz.brarorex.pcng.service.scan.ocr

data class DocProcServerStatus(
    val hostname: String,
    val status: String,
    val errors: List<String>,
    val version: String
)
