package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.archiving.PdlType;
import biz.brarorex.pcng.domain.archiving.PdlTypeStatus;
import biz.brarorex.pcng.util.ObjectUtils;

import java.io.File;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public interface ArchiveImageCreationManager {

	/**
	 * Immutable description of one image generation job. Every field is final and set once in the
	 * constructor, which stores the arguments as given without validation.
	 */
	public static class ArchiveImageCreationJob {

		private final String _jobUid;
		private final File _pdlFile;
		private final File _outputDirectory;
		private final int _pages;
        private final int _jobTotalPages;
        private final int _jobCopies;
		private final int _pageWidthMm;
		private final int _pageHeightMm;
		private final int _boundingWidth;
		private final int _boundingHeight;
		private final ArchiveManager.ArchiveImageFormat _format;
	    private final boolean _interactive;
	    private final RedundancyCheck _redundancyCheck;
	    /**
	     * May be null; getPostRunTask is marked CheckForNull, so callers must test it before
	     * running it.
	     */
	    private final Runnable _postJobTask;


		/**
		 * Creates a job with all the necessary information for it to be submitted.
		 *
		 * @param jobUid uid for the archive job
		 * @param pdlFile the source pdl document
		 * @param outputDirectory the directory in which to generate the images
		 * @param pages number of pages in the document to include.
		 * @param jobTotalPages total pages of the job
		 * @param jobCopies copies of the job
		 * @param pageWidthMm the width of the page, in millimeters
		 * @param pageHeightMm the height of the page, in millimeters
		 * @param boundingWidth the maximum width used for scaling, in pixels
		 * @param boundingHeight the maximum height used for scaling, in pixels
		 * @param format the format in which to generate the output
		 * @param interactive whether the job is interactive
		 * @param redundancyCheck a check telling whether the job is redundant
		 * @param postJobTask a task to run at the end of the job, if present.
		 */
		public ArchiveImageCreationJob(String jobUid, File pdlFile, File outputDirectory, int pages, int jobTotalPages,
				int jobCopies, int pageWidthMm, int pageHeightMm, int boundingWidth, int boundingHeight,
				ArchiveManager.ArchiveImageFormat format, boolean interactive, RedundancyCheck redundancyCheck, @Nullable Runnable postJobTask) {
			_jobUid = jobUid;
			_pdlFile = pdlFile;
			_outputDirectory = outputDirectory;
			_pages = pages;
			_jobTotalPages = jobTotalPages;
			_jobCopies = jobCopies;
			_pageWidthMm = pageWidthMm;
			_pageHeightMm = pageHeightMm;
			_boundingWidth = boundingWidth;
			_boundingHeight = boundingHeight;
			_format = format;
            _interactive = interactive;
            _redundancyCheck = redundancyCheck;
            _postJobTask = postJobTask;
        }

		public String getJobUid() {
			return _jobUid;
		}

		public File getPdlFile() {
			return _pdlFile;
		}


		public File getOutputDirectory() {
			return _outputDirectory;
		}

		public int getPages() {
			return _pages;
		}

        public int getJobTotalPages() {
            return _jobTotalPages;
        }

        public int getJobCopies() {
            return _jobCopies;
        }

        public int getPageWidthMm() {
			return _pageWidthMm;
		}

		public int getPageHeightMm() {
			return _pageHeightMm;
		}

		public int getBoundingWidth() {
			return _boundingWidth;
		}

		public int getBoundingHeight() {
			return _boundingHeight;
		}

		public ArchiveManager.ArchiveImageFormat getFormat() {
			return _format;
		}

		public boolean isInteractive() {
			return _interactive;
		}

		public RedundancyCheck getRedundancyCheck() {
			return _redundancyCheck;
        }

        @CheckForNull
        public Runnable getPostRunTask() {
            return _postJobTask;
        }

		/**
		 * Only identifying and sizing fields are printed. Output directory, total pages, copies,
		 * interactive flag, redundancy check and post-job task are left out.
		 */
		@Override
		public String toString() {
			return ObjectUtils.createToStringBuilder(this)
				.append("jobUid", _jobUid)
				.append("pdlFile", _pdlFile)
				.append("pages", _pages)
				.append("pageWidthMm", _pageWidthMm)
				.append("pageHeightMm", _pageHeightMm)
				.append("boundingWidth", _boundingWidth)
				.append("boundingHeight", _boundingHeight)
				.append("format", _format)
				.toString();
		}

	    /**
	     * Tells whether a job has become redundant.
	     */
	    public interface RedundancyCheck {
	    	boolean isRedundant();
	    }

	}


	public static final String FILE_ERROR_GENERATING = "error-generating-images.txt";
	public static final String FILE_GENERATED_LESS_IMAGES = "generated-less-images";


	/**
	 * Submit a job for images to be generated.
	 */
	public void submit(ArchiveImageCreationJob job);

	/**
	 * Returns the status of the various PDL Image generators.
	 */
	public Map<PdlType, PdlTypeStatus> getPdlTypeStatus();


}
