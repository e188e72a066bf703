package com.papercut.server.lang.ext.device;

/**
 * Base class for the details of a job done at a device, used for cost calculation and transaction logging.
 */
public abstract class JobDetails {

    /**
     * @return the number of pages of the job.
     */
    public abstract int getPages();
}
