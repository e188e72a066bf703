/*
 * Internet reports tab page; its access rights and tabs come from ReportsBase.
 */
package biz.brarorex.pcng.web.pages;

public abstract class ReportsInternet extends ReportsBase {

}
