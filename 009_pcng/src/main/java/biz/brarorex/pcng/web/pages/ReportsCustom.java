/*
 * Custom reports tab page; all of its behaviour comes from ReportsBase.
 */
package biz.brarorex.pcng.web.pages;

public abstract class ReportsCustom extends ReportsBase {
}
