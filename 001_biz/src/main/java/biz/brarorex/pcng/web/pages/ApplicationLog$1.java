/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package biz.brarorex.pcng.web.pages;

class ApplicationLog$1 {
}
