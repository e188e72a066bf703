package com.papercut.server.lang;

/**
 * Names under which the web application registers its shared filters and servlets, so that
 * device integrations can map further URLs to them.
 */
public final class WebAppDefinitions {

    private WebAppDefinitions() {
    }

    public enum ServerFilters {
        /** Logs the requests and responses of device web services. */
        LOG_FILTER("LogFilter"),
        /** Corrects the character encoding declared by devices that send SOAP requests. */
        FIX_SOAP_ENCODING_FILTER("FixSOAPEncodingFilter"),
        /** Corrects the XML declaration of device SOAP requests. */
        FIX_XML_DECLARATION_FILTER("FixXMLDeclarationFilter");

        private final String filterName;

        ServerFilters(String filterName) {
            this.filterName = filterName;
        }

        public String getFilterName() {
            return filterName;
        }
    }

    public enum ServerServlets {
        /** Serves the SOAP web services configured in Spring. */
        SOAP_SPRING_SERVLET("SOAPSpringServlet");

        private final String servletName;

        ServerServlets(String servletName) {
            this.servletName = servletName;
        }

        public String getServletName() {
            return servletName;
        }
    }
}
