/*
 * Carries the settings for one DocProc job as a body serialised by Jackson. The constructor copies
 * every value from a DocProcJobMetaData. The @JsonProperty names on the fields set the JSON keys,
 * so renaming a Java field does not change the wire format. The option objects are nullable, are
 * taken as they are and get no defaults here.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.service.scan.ocr.options.Deskew;
import biz.brarorex.pcng.service.scan.ocr.options.Despeckle;
import biz.brarorex.pcng.service.scan.ocr.options.Ocr;
import biz.brarorex.pcng.service.scan.ocr.options.PdfA;
import biz.brarorex.pcng.service.scan.ocr.options.RemoveBlankPages;
import biz.brarorex.pcng.service.scan.ocr.options.SplitByPage;
import biz.brarorex.pcng.service.scan.ocr.options.SplitBySize;
import biz.brarorex.pcng.service.scan.ocr.options.SplitOnBlank;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

public final class CreateDocProcJobRequest {

	/**
	 * The JSON key uses upper-case DPI while the Java field uses Dpi; the annotation keeps the two
	 * spellings apart.
	 */
	@JsonProperty("scanJobDPI")
	private final String scanJobDpi;

	@JsonProperty("outputFileType")
	private final String outputFileType;

	/**
	 * A primitive long, so unlike the option objects below it can never be null.
	 */
	@JsonProperty("timeoutSecs")
	private final long timeoutSecs;

	@JsonProperty("languages")
	private final Set<String> languages;

	/**
	 * Each option from here down may be null, stored exactly as the metadata getter returned it.
	 */
	@JsonProperty("ocr")
	private final @Nullable Ocr ocr;

	/**
	 * A boxed Double, so an absent threshold stays null instead of becoming 0.0.
	 */
	@JsonProperty("blankPageThreshold")
	private final @Nullable Double blankPageThreshold;

	@JsonProperty("removeBlankPages")
	private final @Nullable RemoveBlankPages removeBlankPages;

	@JsonProperty("splitOnBlank")
	private final @Nullable SplitOnBlank splitOnBlank;

	@JsonProperty("splitByPage")
	private final @Nullable SplitByPage splitByPage;

	@JsonProperty("splitBySize")
	private final @Nullable SplitBySize splitBySize;

	@JsonProperty("despeckle")
	private final @Nullable Despeckle despeckle;

	@JsonProperty("deskew")
	private final @Nullable Deskew deskew;

	/**
	 * A primitive int level, copied from the metadata without any range check.
	 */
	@JsonProperty("pdfCompressionLevel")
	private final int pdfCompressionLevel;

	@JsonProperty("pdfA")
	private final @Nullable PdfA pdfA;

	/**
	 * Calls each metadata getter once; the language set and the option objects are stored by
	 * reference, and this class makes no copy of them.
	 */
	public CreateDocProcJobRequest(DocProcJobMetaData jobMetaData) {
		this.scanJobDpi = jobMetaData.getDpi();
		this.outputFileType = jobMetaData.getOutputFileExtension();
		this.timeoutSecs = jobMetaData.getTimeoutSecs();
		this.languages = jobMetaData.getLanguages();
		this.ocr = jobMetaData.getOcr();
		this.blankPageThreshold = jobMetaData.getBlankPageThreshold();
		this.removeBlankPages = jobMetaData.getRemoveBlankPages();
		this.splitOnBlank = jobMetaData.getSplitOnBlank();
		this.splitByPage = jobMetaData.getSplitByPage();
		this.splitBySize = jobMetaData.getSplitBySize();
		this.despeckle = jobMetaData.getDespeckle();
		this.deskew = jobMetaData.getDeskew();
		this.pdfCompressionLevel = jobMetaData.getPdfCompressionLevel();
		this.pdfA = jobMetaData.getPdfA();
	}

	/**
	 * @return the scanJobDpi
	 */
	public String getScanJobDpi() {
		// Kept as a String, matching the type of the metadata's getDpi.
		return scanJobDpi;
	}

	/**
	 * @return the outputFileType
	 */
	public String getOutputFileType() {
		// Holds the metadata's output file extension.
		return outputFileType;
	}

	/**
	 * @return the timeoutSecs
	 */
	public long getTimeoutSecs() {
		return timeoutSecs;
	}

	/**
	 * @return the languages
	 */
	public Set<String> getLanguages() {
		// Returns the stored reference, the same set the metadata getter supplied.
		return languages;
	}

	/**
	 * @return the ocr option
	 */
	public @Nullable Ocr getOcr() {
		return this.ocr;
	}

	/**
	 * @return the blankPageThreshold
	 */
	public @Nullable Double getBlankPageThreshold() {
		return this.blankPageThreshold;
	}

	/**
	 * @return the removeBlankPages option object
	 */
	public @Nullable RemoveBlankPages getRemoveBlankPages() {
		return this.removeBlankPages;
	}

	/**
	 * @return the splitOnBlank option object
	 */
	public @Nullable SplitOnBlank getSplitOnBlank() {
		return this.splitOnBlank;
	}

	/**
	 * @return the splitByPage option object
	 */
	public @Nullable SplitByPage getSplitByPage() {
		return this.splitByPage;
	}

	/**
	 * @return the splitBySize option object
	 */
	public @Nullable SplitBySize getSplitBySize() {
		return this.splitBySize;
	}

	/**
	 * @return the despeckle option object
	 */
	public @Nullable Despeckle getDespeckle() {
		return this.despeckle;
	}

	/**
	 * @return the deskew option object
	 */
	public @Nullable Deskew getDeskew() {
		return this.deskew;
	}

	/**
	 * @return the pdfCompressionLevel
	 */
	public int getPdfCompressionLevel() {
		return this.pdfCompressionLevel;
	}

	/**
	 * @return the pdfA option
	 */
	public @Nullable PdfA getPdfA() {
		return this.pdfA;
	}
}
