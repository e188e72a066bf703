package biz.brarorex.pcng.service.status

/**
 * An ID to be used for the plugin's ID
 */
const val REPORTER_ID = "job-ticketing"
