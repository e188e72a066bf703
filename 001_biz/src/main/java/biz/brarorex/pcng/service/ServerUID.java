/*
 * Declares a single operation that yields a server's identifier as a string.
 */
package biz.brarorex.pcng.service;

@SuppressWarnings({ "ReturnOfNull", "ProhibitedExceptionDeclared" })
public interface ServerUID {

  String getUID();
}
