/*
 * Declares an enum with two constants, RUN_ONCE and FAIL, in declaration order.
 */
package biz.brarorex.pcng.delivery;

public enum HandlerMessages {
	RUN_ONCE,
	FAIL
}
