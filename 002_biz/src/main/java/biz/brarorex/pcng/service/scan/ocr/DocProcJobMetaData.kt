package biz.brarorex.pcng.service.scan.ocr

/*******************
 Submission Priorities
 */

/**
 * To manage priorities we consider a linear term and a power term
 */
private const val PRIORITY_LINEAR_SENSITIVITY = 50.0
private const val PRIORITY_POWER_SENSITIVITY = -0.5


/********************
 Auditing related constants
 */
/**
 * Coefficient applied to the waiting time of a job
 */
private const val JOB_WAITING_COEFFICIENT = 5
/**
 * Maximum number of retries
 */
private const val MAX_RETRY_TIMES = 5
