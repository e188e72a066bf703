package org.apache.tapestry.util.io

/**
 * The maximum depth that the serialization will traverse on an object.
 */
private const val SERIALIZATION_MAX_DEPTH: Long = 10

/**
 * The maximum number of bytes we are prepared to handle.
 */
private const val SERIALIZATION_MAX_BYTES: Long = 100 * 1024
