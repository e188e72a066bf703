/*
 * Declares a package-private class that has no fields, constructors or methods.
 */
package biz.brarorex.pcng.reports;

class OgnlDataSource$1
{

}
