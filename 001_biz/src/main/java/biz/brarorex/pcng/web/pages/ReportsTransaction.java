/*
 * Abstract subtype of ReportsBase that adds no members of its own.
 */
package biz.brarorex.pcng.web.pages;

public abstract class ReportsTransaction extends ReportsBase {
}
