/*
 * Holds the input-orientation strings written into a ticket's layout adjustment; the factory uses
 * only Portrait and Landscape.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

public enum STInputOrientationType {

    PORTRAIT("Portrait"),

    LANDSCAPE("Landscape"),

    HEAD_TO_TOP("HeadToTop"),

    HEAD_TO_FEED("HeadToFeed");

    final String value;

    STInputOrientationType(final String value) {
        this.value = value;
    }
}
