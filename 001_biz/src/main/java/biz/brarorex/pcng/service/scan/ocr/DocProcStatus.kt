/*
 * Wraps a list of DocProcServerStatus values in one read-only property.
 */
package biz.brarorex.pcng.service.scan.ocr

class DocProcStatus(val statuses: List<DocProcServerStatus>)
