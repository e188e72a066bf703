/*
 * Input orientation constants, each holding the exact device string it is written as, such as
 * HeadToTop.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

public enum STInputOrientationType
{
	PORTRAIT("Portrait"), LANDSCAPE("Landscape"), HEAD_TO_TOP("HeadToTop"), HEAD_TO_FEED("HeadToFeed");

	final String value;

	STInputOrientationType(String value) {
		this.value = value;
	}
}
