package biz.brarorex.pcng.web.components

/**
 * Exactly one of image or src is required, and srcset cannot be combined with hi-res.
 */
private val CONFLICT_SRC_MESSAGE = "Cannot provide both image and src parameter"
private val NO_SRC_MESSAGE = "Need to provide either image or src parameter"
private val CONFLICT_SRCSET_MESSAGE = "Cannot use srcset attribute along with hi-res"

// User agent fragments that identify Internet Explorer and early Edge versions
private val IE_USER_AGENT_FINGERPRINTS = listOf("MSIE", "Trident", "Edge/12", "Edge/13", "Edge/14", "Edge/15")
