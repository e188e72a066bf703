package com.papercut.server.lang.service;

/**
 * Thrown when no held print job exists for the given job id.
 */
public class PrintJobMissingServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public PrintJobMissingServiceException(String jobId) {
        super("Print job not found: " + jobId);
    }
}
