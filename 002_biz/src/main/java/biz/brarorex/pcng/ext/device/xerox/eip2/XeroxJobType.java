package biz.brarorex.pcng.ext.device.xerox.eip2;

/**
 * Broad classification of Xerox job types into job type families
 */
public enum XeroxJobType {
	COPY_JOB,
	SCAN_JOB,
	FAX_JOB,
	OTHER_JOB;


	/**
	 * @param jobType the device job type name
	 * @return {@link XeroxJobType} nominal type
	 */
	public static XeroxJobType convert(final String jobType) {

		// Exact, case-sensitive matching. Null or any unlisted name becomes OTHER_JOB.
		if ("Copy".equals(jobType)
				|| "ScanToPrint".equals(jobType)
				|| "PrintFiles".equals(jobType)) {
			// ScanToPrint and PrintFiles count as copy jobs.
			return COPY_JOB;
		} else if ("WorkflowScanning".equals(jobType)
				|| "Email".equals(jobType)
				|| "StoreFiles".equals(jobType)) {
			return SCAN_JOB;
		} else if ("FaxSend".equals(jobType)
				|| "InternetFaxSend".equals(jobType)
				|| "EmbeddedFaxSend".equals(jobType)
				|| "ScanToFax".equals(jobType)
				|| "ScanToIfax".equals(jobType)) {
			// ScanToFax and ScanToIfax count as fax jobs, not scan jobs.
			return FAX_JOB;
		} else {
			return OTHER_JOB;
		}
	}
}
