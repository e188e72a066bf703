package biz.brarorex.pcng.ext.device.fx.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

@SuppressWarnings("unchecked")
public class Utils
{
    /**
     * Copies every entry of the "it" request attribute map into its own request attribute.
     */
    public static void unfoldIt(final HttpServletRequest request)
    {
        // Expects "it" to be set to a map with String keys; entries overwrite existing attributes
        // of the same name.
        for (Map.Entry<String, Object> attr : ((Map<String, Object>) request.getAttribute("it")).entrySet())
        {
            request.setAttribute(attr.getKey(), attr.getValue());
        }
    }
}
