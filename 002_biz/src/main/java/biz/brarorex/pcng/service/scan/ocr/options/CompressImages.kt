/*
 * Declares an empty class with no state whose instances can be Java-serialized.
 */
package biz.brarorex.pcng.service.scan.ocr.options

import java.io.Serializable

class CompressImages : Serializable
