/*
 * Fetches the attributes of a device's root management object from a SOAP status service on the
 * local host and returns the XML envelope of the reply. getDeviceInfo builds the request and hands
 * it to sendSoapRequestSocket. That method writes a raw HTTP/1.1 POST over a socket, reads the
 * reply through XCPUtils.getString, and passes the text to parseSoapResponse, which checks the
 * status line and cuts out the XML. sendSoapRequest sends the same kind of request through
 * XCPUtils.httpPost and returns that result without parsing it.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DeviceInfoUtils {

    private final static Logger logger = LoggerFactory.getLogger(DeviceInfoUtils.class.getName());

    public static String getDeviceInfo() throws IOException {

        logger.info("Detecting device type...");

        // sendSoapRequestSocket reads only the host from this URL; the path and port it sends to
        // are fixed in that method.
        URL url = new URL("http://localhost/ssm/Management/Anonymous/StatusConfig");
        String soapAction =
                "http://www.fujixerox.co.jp/2003/12/ssm/management/statusConfig#GetAttribute";
    	String data =
    			"<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
    			"<SOAP-ENV:Envelope \n" + 
    			"   xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" \n" +
    			"   xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
    			"   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
    			"   <SOAP-ENV:Body>\n" +
    			"       <ns1:GetAttribute xmlns:ns1=\"http://www.fujixerox.co.jp/2003/12/ssm/management/statusConfig\">\n" +
    			"           <Object name=\"urn:fujixerox:names:ssm:1.0:management:root\"></Object>\n" +
    			"       </ns1:GetAttribute>\n" +
    			"   </SOAP-ENV:Body>\n" +
    			"</SOAP-ENV:Envelope>";
    	return sendSoapRequestSocket(url, soapAction, data);
    }

    static String sendSoapRequest(URL url, String soapAction, String soapReq) throws IOException {
        Map headers = new HashMap();
        headers.put("Content-type", "text/xml; charset=UTF-8");
        // The action URI is wrapped in double quotes, which is the SOAP 1.1 form of this header.
        headers.put("SOAPAction", "\"" + soapAction + "\"");

        return XCPUtils.httpPost(url, headers, soapReq);
    }

    static String sendSoapRequestSocket(URL url, String soapAction, String soapReq) throws IOException {
        StringBuilder str = new StringBuilder(1024);
        // The request path is fixed here rather than taken from the URL, so every call posts to
        // the status service.
        str.append("POST /ssm/Management/Anonymous/StatusConfig").append(" HTTP/1.1").append("\r\n");
        str.append("Host: ").append(url.getHost()).append("\r\n");
        str.append("SOAPAction: ").append("\"" + soapAction + "\"").append("\r\n");
        str.append("Content-Type: ").append("text/xml; charset=UTF-8").append("\r\n");
        str.append("Content-Length: ").append(soapReq.length()).append("\r\n");
        // The empty line ends the headers; the SOAP body follows directly.
        str.append("\r\n");
        str.append(soapReq);

        logger.info("HTTP Request:\n" + str.toString());
        // Port 80 is fixed, whatever port the URL names.
        Socket socket = new Socket(url.getHost(), 80);
        String response;
        try
        {
            OutputStream os = socket.getOutputStream();
            try {
                os.write(str.toString().getBytes("UTF-8"));
                // The reply is read before the output stream is closed, because closing a socket's
                // stream also closes the socket.
                response = XCPUtils.getString(socket.getInputStream());
                logger.info("HTTP Response:\n" + response);
			} finally {
        		os.close();
        	}
        } finally {
            // Closing in the finally block releases the socket even when the write or the read
            // throws.
            socket.close();
        }

        return parseSoapResponse(response);
    }

    private static String parseSoapResponse(String httpResp) {
        // find request status line
    	int statusIdx = httpResp.lastIndexOf("HTTP/1.1");
    	if (statusIdx < 0) throw new IllegalStateException("HTTP operation returned no response");
		// If no newline follows the status line, indexOf returns -1 and substring throws. trim
		// strips the trailing "\r".
		String httpStatus = httpResp.substring(statusIdx, httpResp.indexOf('\n', statusIdx)).trim();
		logger.info("HTTP Response Status: " + httpStatus);

        // Only a 200 status passes. A 204 or any other code raises an exception.
        if (!httpStatus.startsWith("HTTP/1.1 200")) {
            throw new IllegalStateException("HTTP operation returned error response: " + httpStatus);
        }

        int xmlStartIdx = httpResp.indexOf("<?xml");
        int xmlEndIdx = httpResp.lastIndexOf('>');
        if (xmlStartIdx < 0 || xmlEndIdx < 0) {
            throw new IllegalStateException("Invalid SOAP response");
        }

        // The result runs from the XML declaration to the last '>', which drops the headers before
        // it and any bytes after the closing tag.
        return httpResp.substring(xmlStartIdx, xmlEndIdx + 1);
    }

}
