/*
 * Enumerates the two server roles, PRIMARY and SITE, with no behaviour.
 */
package biz.brarorex.pcng.boot;

public enum ServerType {
  PRIMARY, SITE
}
