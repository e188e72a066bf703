/*
 * Decides which DocProc operations a scan needs, using its scan action, its job settings, and the
 * languages and flags passed in. The constructor builds each option once through a setup helper
 * that returns an empty Optional when the option does not apply, and null is stored in that case.
 * The compression and PDF/A objects are always created. isDocProcRequired then reads these fields
 * to tell whether the job has to go to a DocProc server at all.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.service.scan.ocr.options.Deskew;
import biz.brarorex.pcng.service.scan.ocr.options.Despeckle;
import biz.brarorex.pcng.service.scan.ocr.options.Ocr;
import biz.brarorex.pcng.service.scan.ocr.options.PdfA;
import biz.brarorex.pcng.service.scan.ocr.options.PdfCompression;
import biz.brarorex.pcng.service.scan.ocr.options.RemoveBlankPages;
import biz.brarorex.pcng.service.scan.ocr.options.SplitByPage;
import biz.brarorex.pcng.service.scan.ocr.options.SplitBySize;
import biz.brarorex.pcng.service.scan.ocr.options.SplitOnBlank;

import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.ScanJobSettings;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Options for processing on the DocProc Server.
 */
public class DocProcJobSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	private final @Nullable Ocr ocr;
	private final @Nullable PdfA pdfA;
	private final @Nullable RemoveBlankPages removeBlankPages;
	private final @Nullable SplitOnBlank splitOnBlank;
	private final @Nullable SplitByPage splitByPage;
	private final @Nullable SplitBySize splitBySize;
	private final @Nullable Despeckle despeckle;
	private final @Nullable Deskew deskew;
	private final @Nullable PdfCompression pdfCompression;

	public DocProcJobSettings(final ScanAction scanAction, ScanJobSettings<String> scanJobSettings,
			Set<String> languages, boolean despeckle, boolean deskew) {

		this.ocr = setupOcr(scanAction, scanJobSettings, languages).orElse(null);

		this.removeBlankPages = setupRemoveBlankPages(scanAction).orElse(null);

		this.splitOnBlank = setupSplitOnBlank(scanAction).orElse(null);

		this.splitByPage = setupSplitByPage(scanAction).orElse(null);

		this.splitBySize = setupSplitBySize(scanAction).orElse(null);

		// Despeckle and deskew come from the boolean arguments; the options above come from the
		// scan action.
		this.despeckle = setupDespeckle(despeckle).orElse(null);

		this.deskew = setupDeskew(deskew).orElse(null);

		// Set unconditionally, so pdfCompression and pdfA are never null after construction, even
		// though they are annotated @Nullable.
		this.pdfCompression = new PdfCompression(scanAction.getPdfCompressionLevel());

		this.pdfA = new PdfA(scanAction.isPdfAEnabled());
	}

	/**
	 * @return true if any of the optional operations are set that require DocProc processing
	 */
	public boolean isDocProcRequired() {

		// splitBySize is not in this null check; it is always null here. A plain PDF with
		// searchable PDF off, no blank-page or split options, no despeckle or deskew, compression
		// level 0 and PDF/A off gives false; raising the compression level to 1 on its own gives
		// true.
		return anyNotNull(ocr, removeBlankPages, splitOnBlank, splitByPage, deskew, despeckle)
				|| this.getPdfCompression().getCompressionLevel() > 0
				|| this.pdfA.getEnabled();
	}

	/**
	 * Returns true at the first non-null argument; with no arguments, or with all of them null, it
	 * returns false.
	 */
	private boolean anyNotNull(Object... args) {

		for (Object arg : args) {
			if (arg != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return the ocr
	 */
	public @Nullable Ocr getOcr() {

		return ocr;
	}

	private Optional<Ocr> setupOcr(ScanAction scanAction, ScanJobSettings<String> scanJobSettings,
			Set<String> languages) {

		// The comparisons ignore case, and a null file type matches none of them, so it yields no
		// OCR.
		final String ft = scanJobSettings.getFileType();
		final boolean isPDF = FileTypeEnum.PDF.getName().equalsIgnoreCase(ft)
				|| FileTypeEnum.SEARCHABLE_PDF.getName().equalsIgnoreCase(ft);
		final boolean isDocx = FileTypeEnum.DOCX.getName().equalsIgnoreCase(ft);
		// DOCX always gets OCR; PDF and searchable PDF get it only when the action enables
		// searchable PDF, so "pdf" with that setting off yields empty.
		if (isDocx || (isPDF && scanAction.isSearchablePDFEnabled())) {
			return Optional.of(new Ocr(languages));
		}

		return Optional.empty();
	}

	/**
	 * @return the pdfA
	 */
	public PdfA getPdfA() {

		return this.pdfA;
	}

	/**
	 * @return the removeBlankPages
	 */
	public @Nullable RemoveBlankPages getRemoveBlankPages() {

		return this.removeBlankPages;
	}

	private Optional<RemoveBlankPages> setupRemoveBlankPages(ScanAction scanAction) {

		if (scanAction.isRemoveBlankPagesEnabled()) {
			return Optional.of(new RemoveBlankPages());
		}

		return Optional.empty();
	}

	/**
	 * @return the split on blank page settings
	 */
	public @Nullable SplitOnBlank getSplitOnBlank() {

		return splitOnBlank;
	}

	private Optional<SplitOnBlank> setupSplitOnBlank(ScanAction scanAction) {

		if (scanAction.isSplitOnBlankEnabled()) {
			return Optional.of(new SplitOnBlank());
		}

		return Optional.empty();
	}

	/**
	 * @return the split on page settings
	 */
	public @Nullable SplitByPage getSplitByPage() {

		return splitByPage;
	}

	private Optional<SplitByPage> setupSplitByPage(ScanAction scanAction) {

		final String pagesStr = scanAction.getSplitByPageValue();
		if (scanAction.isSplitByPageEnabled()
				&& StringUtils.isNumeric(pagesStr) && !pagesStr.isEmpty()) {
			int pages = Integer.parseInt(pagesStr);
			return Optional.of(new SplitByPage(pages));
		}

		return Optional.empty();
	}

	/**
	 * @return the split on size settings
	 */
	public @Nullable SplitBySize getSplitBySize() {

		return splitBySize;
	}

	/**
	 * Always empty, so splitBySize is null in every instance.
	 */
	private Optional<SplitBySize> setupSplitBySize(ScanAction scanAction) {
		// SplitBySize not supported
		return Optional.empty();
	}

	/**
	 * @return the de-speckle settings
	 */
	public @Nullable Despeckle getDespeckle() {

		return despeckle;
	}

	private Optional<Despeckle> setupDespeckle(boolean despeckle) {

		if (despeckle) {
			// default implementation has no settings
			return Optional.of(new Despeckle());
		}

		return Optional.empty();
	}

	/**
	 * @return the de-skew settings
	 */
	public @Nullable Deskew getDeskew() {

		return deskew;
	}

	private Optional<Deskew> setupDeskew(boolean deskew) {

		if (deskew) {
			// default implementation has no settings
			return Optional.of(new Deskew());
		}

		return Optional.empty();
	}

	/**
	 * @return the pdfCompression
	 */
	public PdfCompression getPdfCompression() {

		return pdfCompression;
	}

	/**
	 * Calls getEnabled on pdfA without a null check, relying on the constructor always setting it.
	 */
	@Override
	public String toString() {

		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
				.append("ocr", this.getOcr())
				.append("splitOnBlank", this.getSplitOnBlank())
				.append("splitByPage", this.getSplitByPage())
				.append("splitBySize", this.getSplitBySize())
				.append("despeckle", this.getDespeckle())
				.append("deskew", this.getDeskew())
				.append("pdfCompression", this.getPdfCompression())
				.append("pdfa", this.getPdfA().getEnabled())
				.append("removeBlankPages", this.getRemoveBlankPages())
				.toString();
	}
}
