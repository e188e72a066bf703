/*
 * Renders PDL job files into images by running an external pdl-to-image converter as a child
 * process, and also asks that converter which PDL types it supports. submit records each job in a
 * synchronized multimap keyed by job uid and skips it when a queued or running job for the same
 * uid already covers at least as many pages. Otherwise it builds a command line and hands a task
 * to one of two lazily built, bounded priority pools, chosen by the job's interactive flag. A
 * completion listener removes the job from the multimap. setConfigManager must be called first,
 * because pool creation and timeout calculation both read the config manager.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.archiving.PdlType;
import biz.brarorex.pcng.domain.archiving.PdlTypeStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ArchiveImageCreationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.concurrent.PriorityExecutor;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveImageCreationManagerImpl implements ArchiveImageCreationManager {
	private static final Log logger = LogFactory.getLog(ArchiveImageCreationManagerImpl.class);
	
	private static ServerConfig getServerConfig() {
		return ServerConfig.getInstance();
	}

	private static final String PDL_TO_IMAGE_BIN_WIN = "pc-pdl-to-image.exe";
	private static final String PDL_TO_IMAGE_BIN_UNIX = "pc-pdl-to-image";

	/**
	 * Resolved against the server home and passed to the converter with -L.
	 */
	private static final String PDL_TO_IMAGE_LOG_DIR_PATH_REL = "logs/archiving";

	/**
	 * How long to keep threads alive when not in use, in seconds
	 */
	private static final int THREAD_KEEPALIVE_SECS = 60;

	
	@Nullable
	private ConfigManager _configManager;

	@Nullable
	private ListeningExecutorService _imageCreationServiceInteractive;

	
	@Nullable
	private ListeningExecutorService _imageCreationServiceNonInteractive;
	
	/**
	 * Because this executor runs listeners directly, the completion listener runs on the pool
	 * thread that finishes the task, or in submit itself if the future is already done.
	 */
	private final ExecutorService _imageCreationCompleteService = MoreExecutors.sameThreadExecutor();

	/**
	 * Several jobs may share one uid, for example one for 3 pages and a later one for 8. The
	 * synchronized wrapper locks on itself, so submit's synchronized block makes the
	 * check-then-put atomic with the listener's removals.
	 */
	private final ListMultimap<String,ArchiveImageCreationJob> _jobsInProgress;
	
	
	public ArchiveImageCreationManagerImpl() {
		ListMultimap<String,ArchiveImageCreationJob> m = ArrayListMultimap.create();
		_jobsInProgress = Multimaps.synchronizedListMultimap(m);
	}

	/**
	 * Dedups, enqueues and tracks one job; it returns once the task is queued, without waiting for
	 * rendering.
	 */
	public void submit(final ArchiveImageCreationJob job) { 
		synchronized (_jobsInProgress) {
			
			// Skip this job if an in-progress job with the same jobUid already
			// renders at least as many pages.
			List<ArchiveImageCreationJob> existingJobs = _jobsInProgress.get(job.getJobUid());
			for (ArchiveImageCreationJob existingJob : existingJobs) {
				// Example: if a 5-page job for the uid is in progress, a new 3-page or 5-page job
				// is dropped. An 8-page job is queued alongside it, and both stay in the map.
				if ((job.getPages() <= existingJob.getPages())) {
					logger.debug("[Archiving] Not creating pc-pdl-to-image job as an existing job will create the required images. jobUid="+job.getJobUid());
					return;
				}
			}

			// no redundant jobs, go queue this new job
			_jobsInProgress.put(job.getJobUid(), job);
			if(logger.isDebugEnabled()) {
				logger.debug("[Archiving] Enqueuing new job: "+job + ". Jobs in progress: "+_jobsInProgress.size());
			}
			
			List<String> command = buildCommandForJob(job);
			
			// Only the redundancy check, output directory, command and post-run task reach the
			// worker; the job itself is kept for the listener.
			ArchiveImageCreationTask task = new ArchiveImageCreationTask(job.getRedundancyCheck(), job.getOutputDirectory(), command, job.getPostRunTask());
			final ListenableFuture<Boolean> future;
			if(job.isInteractive()) {
				future = getImageCreationServiceInteractive().submit(task);
			} else {
				future = getImageCreationServiceNonInteractive().submit(task);
			}

			future.addListener(new Runnable() {
		        public void run() {
		        	boolean success;
		        	try {
		        		Boolean result = future.get();
		        		// A null result counts as failure, and so does any exception from get,
		        		// such as the task throwing or being cancelled.
		        		success = result == null? false : result;
		        	} catch (Exception e) {
		        		success = false;
		        	}
					// Two-argument remove drops only this job's entry, so other jobs under the
					// same uid keep blocking smaller duplicates.
					_jobsInProgress.remove(job.getJobUid(), job);
					logger.debug("[Archiving] Job completed. Success: "+success+" [jobUid="+job.getJobUid()+"]. Jobs in progress: "+_jobsInProgress.size());
		        }
		    }, _imageCreationCompleteService);
		}		
	}
	
	/**
	 * Flag order is fixed; -x and -y are added only for positive bounding sizes. -d follows this
	 * class's debug logging level, and -e is added when the pcng.dev-debug system property is
	 * non-blank.
	 */
	protected List<String> buildCommandForJob(ArchiveImageCreationJob job) {
		List<String> cmd = Lists.newArrayList();
		cmd.add(getPdlToImageBinPath());
		cmd.add("-i");
		cmd.add(job.getPdlFile().getAbsolutePath());
		cmd.add("-f");
		cmd.add(job.getFormat().getExtension());
		cmd.add("-o");
		cmd.add(job.getOutputDirectory().getAbsolutePath());
		cmd.add("-n");
		cmd.add(String.valueOf(job.getPages()));
		cmd.add("-w");
		cmd.add(String.valueOf(job.getPageWidthMm()));
		cmd.add("-h");
		cmd.add(String.valueOf(job.getPageHeightMm()));
		if(job.getBoundingWidth() > 0) {
			cmd.add("-x");
			cmd.add(String.valueOf(job.getBoundingWidth()));
		}
		if(job.getBoundingHeight() > 0) {
			cmd.add("-y");
			cmd.add(String.valueOf(job.getBoundingHeight()));
		}
		cmd.add("-t");
		cmd.add(String.valueOf(getTimeoutSecs(job)));
		cmd.add("-L");
		cmd.add(getPdlToImageLogPath());
		if (logger.isDebugEnabled()) {
			cmd.add("-d");
		}
		if(StringUtils.isNotBlank(System.getProperty("pcng.dev-debug"))) {
			cmd.add("-e");
		}
		return cmd;
	}

	/**
	 * Server bin directory for the platform, plus the .exe name on Windows or the bare name
	 * elsewhere.
	 */
	protected static String getPdlToImageBinPath() {
		String binPath = getServerConfig().getServerBinDirForPlatform();
		String binaryName;
		if (SystemUtils.IS_OS_WINDOWS) {
			binaryName = PDL_TO_IMAGE_BIN_WIN;
		} else {
			binaryName = PDL_TO_IMAGE_BIN_UNIX;
		}
		File pdlToImage = new File(binPath, binaryName);
		return pdlToImage.getAbsolutePath();
	}

	protected static String getPdlToImageLogPath() {
		String serverHome = getServerConfig().getServerHome();
		File logPath = new File(serverHome, PDL_TO_IMAGE_LOG_DIR_PATH_REL);
		return logPath.getAbsolutePath();
	}

	/**
	 * Estimate: base + perPage*pages + perMB*(PDL size scaled by the share of viewable pages
	 * requested). Example with defaults: a 10 MB file, 20 total pages, 2 copies gives 10 viewable
	 * pages; 5 requested pages is 0.5, so 5 MB, and 60 + 5 + 2.5 = 67.5 truncates to 67 seconds.
	 */
	protected int getTimeoutSecs(ArchiveImageCreationJob job) {
		  
		// Read timeout settings from config
		double base = getConfigDoubleWithDefault("archiving.images.creator.timeout.base-secs", 60, 10);
		double perPage = getConfigDoubleWithDefault("archiving.images.creator.timeout.per-page-secs", 1.0, 0.0);
		double perMB = getConfigDoubleWithDefault("archiving.images.creator.timeout.per-mb-secs", 0.5, 0.0);
		
		// Work out MB to render
		double pdlSizeMB = ((double)job.getPdlFile().length()) / 1024.0 / 1024.0;
		// Integer division: 21 total pages over 2 copies gives 10 viewable pages.
		int viewablePages = (job.getJobCopies() <= 1) ? job.getJobTotalPages() : (job.getJobTotalPages() / job.getJobCopies());
		// Capping at 1.0 stops requests for more pages than are viewable from counting more than
		// the whole file. With zero viewable pages and positive pages requested, the double
		// division gives infinity, which is also capped to 1.0.
		double pctOfDocToRender = Math.min(1.0, (double)job.getPages() / viewablePages);
		double mbToRender = pdlSizeMB * pctOfDocToRender;
		
		// estimate from the timeout settings
		int timeout = (int) (base + (perPage * job.getPages()) + (perMB * mbToRender));
	
		if (logger.isDebugEnabled()) logger.debug(
				"[Archiving] Archive timeout: "+timeout+" secs." +
				" Base: "+base+", perPage: "+perPage+", perMB: "+perMB+", pagesRequested: "+job.getPages()+", jobTotalPages: "+job.getJobTotalPages()+", jobCopies: "+job.getJobCopies()+", PDLSizeMB: "+pdlSizeMB+", MBToRender: "+mbToRender);
		return timeout;
	}
	
	/**
	 * Runs one converter process, maps its exit code to an outcome, and leaves marker files in the
	 * output directory that describe the result.
	 */
	protected static class ArchiveImageCreationTask implements Callable<Boolean> {
		/**
		 * Set when submit builds the task, so the gap to the start of the run is the time spent
		 * waiting in the queue.
		 */
		private final long _createTime = System.currentTimeMillis();

		private final ArchiveImageCreationJob.RedundancyCheck _redundancyCheck;
		private final File _jobDir;
		private final String[] _command;
		@Nullable
		private final Runnable _postJobTask;
		
		/*
		 * @param postJobTask
		 * A task to run as the last step in the Job, on the thread that runs
		 * the job.
		 */
		public ArchiveImageCreationTask(ArchiveImageCreationJob.RedundancyCheck redundancyCheck, File jobDir, List<String> command, @Nullable Runnable postJobTask) {
			this._redundancyCheck = redundancyCheck;
			this._jobDir = jobDir;
			this._command = command.toArray(new String[command.size()]);
			this._postJobTask = postJobTask;
		}

		@Override
		public Boolean call() throws Exception {
			// are these images now redundant since we last asked for them?
			// if so, do not do the work.
			if(_redundancyCheck.isRedundant()) {
				// Images that became redundant while queued count as success, but the post-run
				// task is not run.
				return true;
			}
			
			
			File errorFile = new File(_jobDir, "error-generating-images.txt");
			File lessImagesFile = new File(_jobDir, "generated-less-images");
			// Stale markers from an earlier run are removed so that the files left afterwards
			// describe only this run.
			lessImagesFile.delete();
			errorFile.delete();
			
			long startRunTime = System.currentTimeMillis();
			try {
				final StringBufferLineHandler stderrHandler = new StringBufferLineHandler();
				final StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();
				// Stdout and stderr are collected into buffers so they can be logged and saved
				// when the exit code is nonzero.
				int exitCode = ProcessUtils.exec(_command, 
						new ProcessUtils.LineStreamHandler(null, stdoutHandler, stderrHandler, Charsets.UTF_8));
				if (exitCode != 0) {
					String errorDesc;
					// Exit codes 1 to 5 have fixed descriptions; any other nonzero code is
					// reported as unknown.
					switch (exitCode) {
					case 1:
						errorDesc = "No images produced.";
						break;
					case 2:
						errorDesc = "Timed-out generating images.";
						break;
					case 3:				
						errorDesc = "Unsupported language.";
						break;
					case 4:
						errorDesc = "Image generator returned error status.";
						break;
					case 5:
						errorDesc = "Image generator not found (e.g. ghostscript).";
						break;
					default:
						errorDesc = "Unknown error";
					}
					
					String stdErr = stderrHandler.getStringBuffer().toString().trim();
					String stdOut = stdoutHandler.getStringBuffer().toString().trim();
					
					logger.error("[Archiving] Error running pc-pdl-to-image. Exit code: " + exitCode + " - " + errorDesc +" StdErr: "+stderrHandler.getStringBuffer().toString());
					
					// Write to an error file, so we don't generate this job repeatedly
					try {
						String nl = SystemUtils.LINE_SEPARATOR;
						// Lines of key=value pairs joined with the platform line separator: the
						// full command, the error code and description, then the trimmed stdout
						// and stderr.
						Files.write(
								"command="+Joiner.on(' ').join(this._command)+nl+"error-code="+exitCode+nl+"error-desc="+errorDesc+nl+"std-out="+stdOut+nl+"std-err="+stdErr,
								errorFile, 
								Charsets.UTF_8);
					} catch (IOException e) {
						logger.debug("Failed to write error file: "+errorFile+". "+e.getMessage());
					}
					// Failure returns before the post-run task, so it runs only after a zero exit
					// code.
					return false;

				} else {
					// After a zero exit, the check is repeated; if the images still do not count
					// as redundant, the converter made fewer than expected, so a marker is created
					// and the post-run task still runs.
					if(!_redundancyCheck.isRedundant()) {
						// Write a file identifying that we didn't generate as many images as we expected to.
						logger.debug("Image generation reported success, but we didn't generate all the images we expected.");
						try {
							lessImagesFile.createNewFile();
						} catch (IOException e) {
							logger.debug("Unable to create the 'generated-less-images' file: "+lessImagesFile.getAbsolutePath()+" "+e.getMessage());
						}
						
					}
				}
				
				// Everything went well - perform any post-job tasks.
				if(_postJobTask != null) {
					_postJobTask.run();
				}
				
			} catch (InterruptedException ie) {
				logger.debug("[Archiving] pc-pdl-to-image call interrupted, abandoning");
				try {
					String nl = SystemUtils.LINE_SEPARATOR;
					Files.write(
							"command="+Joiner.on(' ').join(this._command)+nl+"error=interrupted exeption:"+ie.getMessage(),
							errorFile, 
							Charsets.UTF_8);
				} catch (IOException e) {
					logger.debug("Failed to write error file: "+errorFile+". "+e.getMessage());
				}
				// The interrupt flag is restored after it is caught, so the pool thread still sees
				// the interruption.
				Thread.currentThread().interrupt();
				return false;

			} catch (IOException ioe) {
				logger.error("[Archiving] Error calling pc-pdl-to-image: " + ioe.getMessage(), ioe);
				try {
					String nl = SystemUtils.LINE_SEPARATOR;
					Files.write(
							"command="+Joiner.on(' ').join(this._command)+nl+"error=io exeption: "+ioe.getMessage(),
							errorFile, 
							Charsets.UTF_8);
				} catch (IOException e) {
					logger.debug("Failed to write error file: "+errorFile+". "+e.getMessage());
				}
				return false;
			}
			// Reports run time (start to now) and queue wait (creation to start) for successful
			// runs only.
			if (logger.isDebugEnabled()) {
				long now = System.currentTimeMillis();
				logger.debug(new StringBuilder().append("[Archiving] Successfully completed image generation. Run time: ")
						.append(now - startRunTime)
						.append("ms, Time waiting in queue: ")
						.append(startRunTime - this._createTime).append("ms, ").append("Command: ")
						.append(Joiner.on(' ').join(_command)).toString());
			}
			return true;
		}
	}

	/**
	 * Built once, on first use, with core and maximum size both equal to the configured limit,
	 * raised to at least 1; later config changes do not resize it. Synchronized so that concurrent
	 * first calls build only one pool.
	 */
	protected synchronized ListeningExecutorService getImageCreationServiceInteractive() {
		if (_imageCreationServiceInteractive == null) { 
			int maxPoolSize = Math.max(1, getConfigManager().getInteger("archiving.images.creator.interactive.max-concurrent"));

			_imageCreationServiceInteractive = MoreExecutors.listeningDecorator(new PriorityExecutor(maxPoolSize, maxPoolSize,
					THREAD_KEEPALIVE_SECS, TimeUnit.SECONDS, "archive-image-gen-i-")); 
			
		}
		return _imageCreationServiceInteractive;
	}

	/**
	 * Same as the interactive pool but uses its own size setting and thread-name prefix, so batch
	 * work cannot take interactive threads.
	 */
	protected synchronized ListeningExecutorService getImageCreationServiceNonInteractive() {
		if (_imageCreationServiceNonInteractive == null) { 
			int maxPoolSize = Math.max(1, getConfigManager().getInteger("archiving.images.creator.non-interactive.max-concurrent"));

			_imageCreationServiceNonInteractive = MoreExecutors.listeningDecorator(new PriorityExecutor(maxPoolSize, maxPoolSize,
					THREAD_KEEPALIVE_SECS, TimeUnit.SECONDS, "archive-image-gen-ni-")); 
			
		}
		return _imageCreationServiceNonInteractive;
	}

	/**
	 * A blank value, "DEFAULT" in any case, or an unparsable number yields the default, which is
	 * returned unclamped. A parsed value is raised to minValue; for example, "5" for the base
	 * timeout becomes 10.
	 */
	private double getConfigDoubleWithDefault(String name, double defaultValue, double minValue) {
		String s = getConfigManager().getString(name);
		if(StringUtils.isBlank(s) || s.equalsIgnoreCase("DEFAULT")) {
			return defaultValue;
		}
		try {
			return Math.max(minValue, Double.parseDouble(s));

		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}
	
	/**
	 * The map is empty only when the check returns null, which happens on interruption or an I/O
	 * failure. A nonzero exit still parses whatever stdout was produced.
	 */
	public Map<PdlType,PdlTypeStatus> getPdlTypeStatus() {
		String output = runPdlToImageCheck();
		if(output == null) {
			return Collections.emptyMap();
		}
		Map<PdlType,PdlTypeStatus> status = parsePdlToImageCheckOutput(output);
		if(logger.isDebugEnabled()) {
			logger.debug("[Archiving] Updated pdl-to-image PDL support status: "+status);
		}
		return status;
	}

	@CheckForNull
	private static String runPdlToImageCheck() {
		logger.debug("[Archiving] Updating PDL converter status...");
		String output = null;
		String[] command = new String[]{getPdlToImageBinPath(), "-v"};
		try {
			final StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();
			final StringBufferLineHandler stderrHandler = new StringBufferLineHandler();
			int exitCode = ProcessUtils.exec(command, 
					new ProcessUtils.LineStreamHandler(null, stdoutHandler, stderrHandler, Charsets.UTF_8));
			output = stdoutHandler.getStringBuffer().toString().trim();
			if(exitCode == 0) {
				logger.debug("[Archiving] PDL converter status output: "+output);
			} else {
				logger.error("[Archiving] Error running `pdl-to-image -v`, exit code: "+exitCode+", stdout: "+output+", stderr: "+stderrHandler.getStringBuffer().toString().trim());
			}
			
		} catch (InterruptedException ie) {
			logger.debug("[Archiving] pdl-to-image -v call interrupted, abandoning");
			Thread.currentThread().interrupt();
		} catch (IOException ioe) {
			logger.debug("[Archiving] Error calling `pdl-to-image -v`: "+ioe.getMessage());
		}
		
		return output;
	}
	
	/**
	 * Each usable line has exactly three pipe-separated fields, shaped like name=flag|path|info;
	 * empty fields are kept. Found is true only when the flag is exactly "Y". Unknown names are
	 * logged and skipped, and lines with another field count are ignored. A later line for the
	 * same type overwrites an earlier one, and the result is sorted by PdlType's natural ordering.
	 */
	private static Map<PdlType,PdlTypeStatus> parsePdlToImageCheckOutput(String output) {
		Map<PdlType,PdlTypeStatus> ret = Maps.newTreeMap();
		// Accepts CRLF, LF or bare CR line endings.
		String[] lines = output.split("\r?\n|\r");
		for(String line : lines) {
			String[] fields = StringUtils.splitPreserveAllTokens(line, "|");
			if(fields.length == 3) {
				String typeDisplayName = StringUtils.substringBefore(fields[0], "=");
				PdlType type = PdlType.valueOfDisplayName(typeDisplayName);
				if(type == null) {
					logger.warn("Unknown PDL type: "+typeDisplayName+" from: "+line);
				} else {
					boolean found = StringUtils.substringAfter(fields[0], "=").equals("Y");
					String path = fields[1];
					String info = fields[2];
					PdlTypeStatus status = new PdlTypeStatus(found, path, info);
					ret.put(type, status);
				}
			}
		}
		return ret;
	}

	public ConfigManager getConfigManager() {
		return _configManager;
	}

	/**
	 * Injection point for the configuration source.
	 */
	public void setConfigManager(ConfigManager configManager) {
		this._configManager = configManager;
	}
}
