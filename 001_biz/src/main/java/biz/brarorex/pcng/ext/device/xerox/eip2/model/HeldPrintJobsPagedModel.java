/*
 * Result of one page of held print jobs. It holds the converted jobs for the page, the overall job
 * count and an optional error message.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.ext.device.HeldPrintJob;

import java.util.Collection;

import javax.annotation.Nullable;

public class HeldPrintJobsPagedModel {
	private final ImmutableCollection<SimpleHeldPrintJob> heldJobs;
	private final int totalJobs;
	/**
	 * The only mutable field; it stays null unless setErrorMsg is called.
	 */
	private String errorMsg;

	public HeldPrintJobsPagedModel(final Collection<HeldPrintJob> heldJobs, final int totalJobs) {
		// Each HeldPrintJob is wrapped in a SimpleHeldPrintJob and collected into an immutable
		// list. totalJobs is stored separately, so it can be larger than the number of jobs on
		// this page.
		this.heldJobs = heldJobs.stream().map(SimpleHeldPrintJob::new).collect(ImmutableList.toImmutableList());
		this.totalJobs = totalJobs;
	}

	public ImmutableCollection<SimpleHeldPrintJob> getHeldJobs() {
		return heldJobs;
	}

	public int getTotalJobs() {
		return totalJobs;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(@Nullable final String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
