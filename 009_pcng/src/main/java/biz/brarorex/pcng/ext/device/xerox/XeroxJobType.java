/*
 * Maps device job type text to a category by case-insensitive match, tested in order, so
 * "scan-to-print" is a copy; null or unmatched text gives OTHER_JOB.
 */
package biz.brarorex.pcng.ext.device.xerox;

import org.apache.commons.lang.StringUtils;

public enum XeroxJobType {
	COPY_JOB,
	SCAN_JOB,
	FAX_JOB,
	OTHER_JOB;
	
	public static XeroxJobType convert(String jobTypeStr) {
		if ("Copy".equalsIgnoreCase(jobTypeStr) 
				|| "scan-to-print".equalsIgnoreCase(jobTypeStr) 
				|| "print-files".equalsIgnoreCase(jobTypeStr)
				|| "print".equalsIgnoreCase(jobTypeStr)) {
			return COPY_JOB;
		} else if ("store-files".equalsIgnoreCase(jobTypeStr)
				|| "email".equalsIgnoreCase(jobTypeStr) 
				|| StringUtils.containsIgnoreCase(jobTypeStr, "scan")) {
			return SCAN_JOB;
		} else if (StringUtils.containsIgnoreCase(jobTypeStr, "fax")) {
			return FAX_JOB;		
		} else {
			return OTHER_JOB;
		}
	}
}
