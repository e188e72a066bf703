package biz.brarorex.pcng.web.util;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter sets the xml version/encoding declaration of an xml response to the
 * declaration found in the request.
 */
public class FixXMLDeclarationFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(FixXMLDeclarationFilter.class);

	@Override
	public void destroy() {
		// do nothing
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// Here we use wrappers to catch the request data and response AND
		// rather than interfere with the buffering of the response.
		ApplicationRequestWrapper reqWrapper = new ApplicationRequestWrapper((HttpServletRequest) request);
		// The chain writes into the wrappers. This method then copies the captured output to the
		// real response itself.
		ApplicationResponseWrapper respWrapper = new ApplicationResponseWrapper((HttpServletResponse) response);

		// we do the usual chain to ensure the filter does not interfere
		// with anyone else until we are done
		chain.doFilter(reqWrapper, respWrapper);
		
		//the raw output stream
		OutputStream out = response.getOutputStream();
		
		// Only content types containing "text/xml" are rewritten. A null or any other content type
		// is passed through unchanged.
		String contentType = respWrapper.getContentType();
		if (contentType != null && contentType.contains("text/xml")) {

			CharArrayWriter caw = new CharArrayWriter();

			// Writer-mode output is copied unchanged; only stream-mode output has its declaration
			// replaced. In any other mode the buffer stays empty and a zero-length body is sent.
			if (respWrapper.getMode() == ApplicationResponseWrapper.MODE_WRITER) {
				logger.debug("{} does not support writer mode", FixXMLDeclarationFilter.class.getSimpleName());
				caw.write(respWrapper.toString());
			} else if (respWrapper.getMode() == ApplicationResponseWrapper.MODE_STREAM) {

				// Both bodies are decoded as UTF-8 whatever encoding the declaration names.
				String responseData = new String(respWrapper.getData(), StandardCharsets.UTF_8);
				String requestData = new String(reqWrapper.getData(), StandardCharsets.UTF_8);

				caw.write(fixXMLDecl(requestData, responseData));
			}

			// Content-Length is taken from the re-encoded bytes because swapping the declaration
			// can change the body length.
			byte[] bytes = caw.toString().getBytes(StandardCharsets.UTF_8);
			response.setContentLength(bytes.length);
			out.write(bytes);
		
		} else {
			//doesn't seem to be xml, do nothing
			if(respWrapper.getMode() == ApplicationResponseWrapper.MODE_WRITER) {
				new PrintStream(out, false, response.getCharacterEncoding()).print(respWrapper);
			} else {
				out.write(respWrapper.getData());
			}
		}
		
		//close the raw output stream
		out.close();
	}

	/**
	 * Matches a declaration only at the very start of the text, case-insensitively, ending at the
	 * first "?>". Leading whitespace means no match.
	 */
	private final Pattern _xmlDeclRegex = Pattern.compile("^(<\\?xml.*?\\?>)", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Gives the response the request's declaration. The response is returned unchanged if either
	 * side has no declaration or both are already equal.
	 */
	private String fixXMLDecl(String requestData, String responseData) {
		Matcher requestMatcher = _xmlDeclRegex.matcher(requestData);
		if(requestMatcher.find()) {
			String inputDecl = requestMatcher.group(1);
			
			Matcher responseMatcher = _xmlDeclRegex.matcher(responseData);
			if(responseMatcher.find()) {
				String outDecl = responseMatcher.group(1);
				
				if(!outDecl.equals(inputDecl)) {
					logger.debug("Changing xml declaration on response from: {} to {}", inputDecl, outDecl);
					
					// quoteReplacement keeps any "$" or "\" in the request's declaration literal.
					return responseMatcher.replaceFirst(Matcher.quoteReplacement(inputDecl));
				}
			}
		}		
		
		return responseData;
	}

	@Override
	public void init(FilterConfig filterConfig) {
		// do nothing
	}
}
