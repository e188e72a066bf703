/*
 * Two compression compatibility levels, low and high, with no extra data or lookup.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

public enum STCompressionCompatibility
{
	LowCompatibility, HighCompatibility
}
