/*
 * Jackson request body for creating a DocProc job. Each property is read once from
 * DocProcJobMetaData in the constructor. The JsonProperty annotations fix the wire names, so a
 * Kotlin property can be renamed without changing the JSON as long as the annotation stays.
 * Nullable option properties hold the same object references as the metadata. Changing those
 * objects afterwards therefore shows up in this request, but reassigning fields on the metadata
 * does not.
 */
package biz.brarorex.pcng.service.scan.ocr

import biz.brarorex.pcng.service.scan.ocr.options.Deskew
import biz.brarorex.pcng.service.scan.ocr.options.Despeckle
import biz.brarorex.pcng.service.scan.ocr.options.Ocr
import biz.brarorex.pcng.service.scan.ocr.options.PdfA
import biz.brarorex.pcng.service.scan.ocr.options.RemoveBlankPages
import biz.brarorex.pcng.service.scan.ocr.options.SplitByPage
import biz.brarorex.pcng.service.scan.ocr.options.SplitBySize
import biz.brarorex.pcng.service.scan.ocr.options.SplitOnBlank
import com.fasterxml.jackson.annotation.JsonProperty

@SuppressWarnings("CUSTOM_RULE_SET:ImportsRuleSet")
class CreateDocProcJobRequest(jobMetaData: DocProcJobMetaData) {

    /**
     * The wire name uses the capitalised "DPI", which differs from the Kotlin name.
     */
    @JsonProperty("scanJobDPI")
    val scanJobDpi: String = jobMetaData.dpi

    @JsonProperty("outputFileType")
    val outputFileType: String = jobMetaData.outputFileExtension

    @JsonProperty("timeoutSecs")
    val timeoutSecs: Long = jobMetaData.timeoutSecs

    @JsonProperty("languages")
    val languages: Set<String> = jobMetaData.languages

    /**
     * The nullable processing options below are carried over as given, including null when the
     * metadata leaves an option unset.
     */
    @JsonProperty("ocr")
    val ocr: Ocr? = jobMetaData.ocr

    @JsonProperty("blankPageThreshold")
    val blankPageThreshold: Double? = jobMetaData.blankPageThreshold

    @JsonProperty("removeBlankPages")
    val removeBlankPages: RemoveBlankPages? = jobMetaData.removeBlankPages

    @JsonProperty("splitOnBlank")
    val splitOnBlank: SplitOnBlank? = jobMetaData.splitOnBlank

    @JsonProperty("splitByPage")
    val splitByPage: SplitByPage? = jobMetaData.splitByPage

    @JsonProperty("splitBySize")
    val splitBySize: SplitBySize? = jobMetaData.splitBySize

    @JsonProperty("despeckle")
    val despeckle: Despeckle? = jobMetaData.despeckle

    @JsonProperty("deskew")
    val deskew: Deskew? = jobMetaData.deskew

    /**
     * Unlike the options, the compression level is a non-null Int, so a value is always present.
     */
    @JsonProperty("pdfCompressionLevel")
    val pdfCompressionLevel: Int = jobMetaData.pdfCompressionLevel

    @JsonProperty("pdfA")
    val pdfA: PdfA? = jobMetaData.pdfA
}
