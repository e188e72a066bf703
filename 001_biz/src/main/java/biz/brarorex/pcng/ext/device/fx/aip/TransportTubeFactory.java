/*
 * Gives the JAX-WS client a transport pipe that handles a few attachment-carrying operations
 * itself and leaves every other request to the standard HTTP pipe. process decides for each
 * packet. For a handled packet, send opens an HttpURLConnection configured from the request's
 * invocation properties and writes a multipart/related body by hand, with the SOAP envelope as the
 * root part. It can also copy request and response bytes into dump buffers, then checks the HTTP
 * status and decodes the reply with the context's codec.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.BaseEncoding;
import com.sun.istack.NotNull;
import com.sun.istack.Nullable;
import com.sun.xml.ws.api.message.Attachment;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.ClientTubeAssemblerContext;
import com.sun.xml.ws.api.pipe.ContentType;
import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.ws.resources.ClientMessages;
import com.sun.xml.ws.transport.Headers;
import com.sun.xml.ws.util.ByteArrayBuffer;
import com.sun.xml.ws.util.RuntimeVersion;

import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.soap.SOAPBinding;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for a HttpTransportPipe that sends requests of selected operations with attachments
 * as multipart/related messages.
 */
public class TransportTubeFactory extends com.sun.xml.ws.api.pipe.TransportTubeFactory {
	
	private static final Logger logger = LoggerFactory.getLogger(TransportTubeFactory.class);

	@Override
	public Tube doCreate(@NotNull ClientTubeAssemblerContext context) {
		return new HttpTransportPipe(context);
	}

	static class HttpTransportPipe extends com.sun.xml.ws.transport.http.client.HttpTransportPipe {

		static final String SOAPACTION = "SOAPAction";
		static final String ACCEPT = "Accept";
		static final String CONTENT_TYPE = "Content-Type";
		static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
		static final String CONTENT_DISPOSITION = "Content-Disposition";
		static final String CONTENT_ID = "Content-Id";
		static final String CRLF = "\r\n"; // line separator
		
		/**
		 * Used as the Content-Id of the first body part and as the start parameter of the
		 * Content-Type header. Both must carry the same value so the receiver finds the SOAP
		 * envelope as the root part.
		 */
		static final String SOAP_PART_ID = "<soap-message>";
		
		static final Integer BINARY_TRANSFER_CHUNK_SIZE = 8 * 1024;
		
		static final String USER_AGENT = RuntimeVersion.VERSION.toString();

		/**
		 * The {@link ClientTubeAssemblerContext} that this pipe is part of.
		 * Used to get the codec and the binding.
		 */
		private final ClientTubeAssemblerContext _context;

		private static class HttpClientVerifier implements HostnameVerifier {
			@Override
			public boolean verify(String s, SSLSession sslSession) {
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
			}
		}

		public HttpTransportPipe(ClientTubeAssemblerContext context) {
			super(context.getCodec(), context.getBinding());
			this._context = context;
		}

		/**
		 * WebServiceException passes through unchanged. The IOException and XMLStreamException
		 * that send declares, and any other exception, are wrapped, so callers only ever see
		 * WebServiceException.
		 */
		@Override
		public Packet process(Packet request) {
			if (isProcessable(request)) {
				try {
					return send(request);
				} catch (WebServiceException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new WebServiceException(ex);
				}
			} else {
				return super.process(request);
			}
		}

		/**
		 * Both conditions must hold: the message has at least one attachment, and the local name
		 * of its payload element exactly matches one of the three listed operations. A
		 * StoreCsvFiles call with no attachments therefore goes through the standard pipe.
		 */
		private static boolean isProcessable(Packet request) {
			if (!request.getMessage().getAttachments().isEmpty()) {
				return ImmutableList.of("StoreCsvFiles", "AddXCPPlugin", "SetXCPPlugin").contains(
						request.getMessage().getPayloadLocalPart());
			}
			return false;
		}

		/*
		 * Sends the request as a multipart/related message: the SOAP envelope is the first part,
		 * followed by each attachment as a binary part.
		 */
		private Packet send(final Packet request) throws IOException, XMLStreamException {
			// The static content type may be null. The helpers below all accept null and fall back
			// to a generated boundary, a built Content-Type and the packet's own SOAPAction.
			ContentType contentType = _context.getCodec().getStaticContentType(request);
			// The boundary is fixed before any header is written, because the same string must
			// appear in the Content-Type header and in every delimiter line of the body.
			String boundary = getMultipartBoundary(contentType);

			HttpURLConnection connection = createConnection(request);
			
			if (_context.getBinding() instanceof SOAPBinding) {
				String soapAction = getSoapAction(request, contentType);
				connection.setRequestProperty(SOAPACTION, soapAction);
			}
			connection.setRequestProperty(CONTENT_TYPE, getContentType(boundary, contentType));

			String acceptHeader = getAcceptHeader(contentType);
			if (acceptHeader != null) {
				connection.setRequestProperty(ACCEPT, acceptHeader);
			}

			final String charset = "UTF-8";
			OutputStream output = null;
			ByteArrayBuffer dumpBuffer = new ByteArrayBuffer();

			// PrintWriter autoflush acts only on println, printf and format, never on append. The
			// explicit flushes below are therefore what keep character data ahead of the raw bytes
			// written to output. Both resources are closed, writer first, before the response is
			// read, which also writes a gzip stream's trailer.
			try (OutputStream os = getOutputStream(connection, dumpBuffer);
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, charset), true)) {
				output = os;

				String soapPayload = getSoapPayload(request);

				// With boundary B, the root part is: --B, Content-Type: text/xml; charset=UTF-8,
				// Content-Id: <soap-message>, an empty line, then the envelope. Each of these
				// lines ends with CRLF.
				writer.append("--").append(boundary).append(CRLF);
				writer.append(CONTENT_TYPE).append(": ")
						.append("text/xml").append("; charset=")
						.append(charset).append(CRLF);
				writer.append(CONTENT_ID).append(": ").append(SOAP_PART_ID)
						.append(CRLF);
				writer.append(CRLF);
				// Note: there is a blank line between the headers and the
				// data. That is...
				// Header\r\n Content-ID\r\n <blank space>\r\n SOAP data\r\n
				try (BufferedReader reader = new BufferedReader(
						new StringReader(soapPayload))) {
					String line = null;
					// readLine drops whatever line terminator the serialized XML used, so every
					// line, including the last, is written out again with CRLF. The final CRLF
					// separates the envelope from the next delimiter.
					while ((line = reader.readLine()) != null) {
						writer.append(line).append(CRLF);
					}
				}
				writer.flush();

				for (Attachment attachment : request.getMessage()
						.getAttachments()) {
					writer.append("--").append(boundary).append(CRLF);
					// The attachment's content id is wrapped in angle brackets. Every part gets
					// the same fixed filename.
					writer.append(CONTENT_ID).append(": <")
							.append(attachment.getContentId()).append(">")
							.append(CRLF);
					writer.append(CONTENT_TYPE).append(": ")
							.append(attachment.getContentType()).append(CRLF);
					writer.append(CONTENT_TRANSFER_ENCODING).append(": ")
							.append("binary").append(CRLF);
					writer.append(CONTENT_DISPOSITION).append(": ")
							.append("attachment; filename=")
							.append("\"soap-attachment\"").append(CRLF);
					writer.append(CRLF).flush();

					InputStream input = attachment.asInputStream();
					try {
						byte[] buffer = new byte[BINARY_TRANSFER_CHUNK_SIZE];
						int len;
						while ((len = input.read(buffer)) > 0) {
							output.write(buffer, 0, len);
						}
						output.flush();
					} finally {
						IOUtils.closeQuietly(input);
					}

					writer.append(CRLF).flush();
				}
				writer.append("--").append(boundary).append("--")
						.append(CRLF);
			}

			// dump is a static flag shared with the standard pipe. The tee sits above any gzip
			// stream, so the dump shows the uncompressed body.
			if (dump) {
				dump(dumpBuffer, "HTTP request - " + request.endpointAddress, getRequestHeaders(request));
			}

			// getOutputStream above already opened the connection, and connect has no effect on an
			// open one. The status is then read by getResponseCode.
			connection.connect();

			int responseCode = connection.getResponseCode();
			String responseMessage = connection.getResponseMessage();
			logger.debug("{} {} returned: {} {}", connection.getRequestMethod(), connection.getURL(), responseCode,
					responseMessage);

			dumpBuffer = new ByteArrayBuffer();

			InputStream response = getInputStream(connection, dumpBuffer);

			// When dumping, the whole response is first read through the tee into memory and the
			// network stream is closed. The codec then reads the same bytes back from the buffer.
			if (dump) {
				if (response != null) {
					response.transferTo(OutputStream.nullOutputStream());
					response.close();
					response = dumpBuffer.newInputStream();
				}
				dump(dumpBuffer, "HTTP response - " + request.endpointAddress + " - " + responseCode, connection
						.getHeaderFields());
			}

			Packet reply = checkReply(request, response, responseCode, responseMessage);
			if (reply != null)
				return reply;

			// The reply starts without a message and is marked transport-secure only for an https
			// endpoint URL. The codec then fills it from the response stream, using the server's
			// Content-Type.
			reply = request.createClientResponse(null); // set the actual reply payload later
			reply.wasTransportSecure = "https".equalsIgnoreCase(request.endpointAddress.getURL().getProtocol());
			_context.getCodec().decode(response, connection.getContentType(), reply);
			return reply;
		}

		private static InputStream getInputStream(final HttpURLConnection connection, final ByteArrayBuffer dumpBuffer)
				throws IOException {
			return dump
						? new TeeInputStream(getInputStream(connection), dumpBuffer)
						: getInputStream(connection);
		}

		private static OutputStream getOutputStream(final HttpURLConnection connection,
				final ByteArrayBuffer dumpBuffer) throws IOException {
			return dump
						? new TeeOutputStream(getOutputStream(connection), dumpBuffer)
						: getOutputStream(connection);
		}

		@Nullable
		private static String getAcceptHeader(@Nullable ContentType contentType) {
			return Optional
					.ofNullable(contentType)
					.map(ContentType::getAcceptHeader)
					.orElse(null);
		}

		/**
		 * The codec's SOAPAction header is used if present, otherwise the packet's soapAction in
		 * double quotes. With no content type and a null soapAction, the result is two quote
		 * characters with nothing between them.
		 */
		static String getSoapAction(final Packet request, @Nullable final ContentType ct) {
			Supplier<String> defaultSoapAction = () -> "\"" + Strings.nullToEmpty(request.soapAction) + "\""; // SOAPAction value
				
			return Optional
					.ofNullable(ct)
					.map(ct1 -> Optional.ofNullable(ct1.getSOAPActionHeader()).orElseGet(defaultSoapAction))
					.orElseGet(defaultSoapAction);
		}

		/**
		 * Takes the boundary parameter from the codec's content type, otherwise generates one.
		 * Example: multipart/related; type="text/xml"; boundary="uuid:1" loses its spaces, is
		 * split on ; and yields uuid:1 once the prefix and surrounding quotes are stripped.
		 */
		static String getMultipartBoundary(@Nullable ContentType ct) {
			String contentType = getContentType(ct).orElse(null);
			String boundary = null;
			
			// A null content type makes both StringUtils calls return null, which becomes an empty
			// array, so the loop finds nothing.
			String[] contentTypeParams = Optional
					.ofNullable(StringUtils.split(StringUtils.remove(contentType, ' '), ';'))
					.orElse(new String[0]);

			for (String param : contentTypeParams) {
				if (StringUtils.startsWith(param, "boundary=")) {
					boundary = StringUtils.removeStart(param, "boundary=");
					boundary = StringUtils.removeStart(boundary, "\"");
					boundary = StringUtils.removeEnd(boundary, "\"");
					break;
				}
			}

			// The generated form appends the current time in hex. At 1000 ms past the epoch it
			// would be ------=MIME_BOUNDARY_3e8.
			boundary = Optional
					.ofNullable(boundary)
					.orElseGet(() -> "------=MIME_BOUNDARY_" + Long.toHexString(System.currentTimeMillis()));

			return boundary;
		}

		/**
		 * A Content-Type from the codec is used unchanged; otherwise one is built from the given
		 * boundary. With boundary X the result is multipart/related; type="text/xml";
		 * boundary="X"; start="<soap-message>", and the start parameter is appended in both cases.
		 */
		static String getContentType(final String boundary, @Nullable final ContentType contentType) {
			return getContentType(contentType)
					.orElseGet(() -> "multipart/related; type=\"text/xml\"; boundary=\"" + boundary + "\"")
					.concat("; start=\"" + SOAP_PART_ID + "\"");
		}

		private static Optional<String> getContentType(@Nullable ContentType contentType) {
			return Optional
					.ofNullable(contentType)
					.map(ContentType::getContentType);			
		}	

		/**
		 * Serializes the whole SOAP message into a string through a StAX writer from a newly
		 * obtained factory. The writer is closed even when serialization fails.
		 */
		static String getSoapPayload(final Packet request) throws XMLStreamException {
			StringWriter sw = new StringWriter();
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = factory.createXMLStreamWriter(sw);

			try {
				request.getMessage().writeTo(writer);
			} finally {
				writer.close();
			}

			return sw.toString();
		}
		
		static HttpURLConnection createConnection(final Packet request) throws IOException {
			URL url = new URL((String) request.get("jakarta.xml.ws.service.endpoint.address"));

			Map<String, List<String>> userHeaders = getRequestHeaders(request);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);

			String requestMethod = (String) request.invocationProperties.get("jakarta.xml.ws.http.request.method");
			String method = requestMethod != null ? requestMethod : "POST";
			connection.setRequestMethod(method);

			// Timeouts, in milliseconds, and the chunk size for streaming mode are applied only
			// when the matching property is present.
			Integer reqTimeout = (Integer) request.invocationProperties
					.get("com.sun.xml.ws.request.timeout");
			if (reqTimeout != null)
				connection.setReadTimeout(reqTimeout);
			Integer connectTimeout = (Integer) request.invocationProperties
					.get("com.sun.xml.ws.connect.timeout");
			if (connectTimeout != null)
				connection.setConnectTimeout(connectTimeout);
			Integer chunkSize = (Integer) request.invocationProperties
					.get("com.sun.xml.ws.transport.http.client.streaming.chunk.size");
			if (chunkSize != null)
				connection.setChunkedStreamingMode(chunkSize);
			String user = (String) request.invocationProperties
					.get("jakarta.xml.ws.security.auth.username");
			// Basic authentication needs both username and password. The headers are copied into a
			// new map first, so the Authorization entry is never added to the caller's own header
			// map.
			if (user != null) {
				String pw = (String) request.invocationProperties
						.get("jakarta.xml.ws.security.auth.password");
				if (pw != null) {
					Map<String, List<String>> copy = new Headers();
					if (userHeaders != null)
						copy.putAll(userHeaders);
					userHeaders = copy;
					userHeaders.put("Authorization",
							Collections.singletonList(basicAuthHeader(user, pw)));
				}
			}
			Map<String, List<String>> reqHeaders = new Headers();
			if (userHeaders != null)
				reqHeaders.putAll(userHeaders);
			// Only the first value of each header list is sent, and getFirst throws on an empty
			// list.
			for (Map.Entry<String, List<String>> entry : reqHeaders.entrySet()) {
				connection.addRequestProperty(entry.getKey(), entry.getValue().getFirst());
			}

			connection.addRequestProperty("User-Agent", USER_AGENT);

			if (connection instanceof HttpsURLConnection) {
				// if HostnameVerifier is set then it will override JAX-WS
				// HostnameVerficationProperty if set
				boolean verification = false;
				String verificationProperty = (String) request.invocationProperties
						.get("com.sun.xml.ws.client.http.HostnameVerificationProperty");
				// Only a value equal to true, ignoring case, installs the delegating verifier. Any
				// other value keeps the connection's default.
				if ((verificationProperty != null)
						&& ("true".equalsIgnoreCase(verificationProperty))) {
					verification = true;
				}
				if (verification) {
					((HttpsURLConnection) connection)
							.setHostnameVerifier(new HttpClientVerifier());
				}
				HostnameVerifier verifier = (HostnameVerifier) request.invocationProperties
						.get("com.sun.xml.ws.transport.https.client.hostname.verifier");
				if (verifier != null) {
					((HttpsURLConnection) connection).setHostnameVerifier(verifier);
				}
				SSLSocketFactory sslSocketFactory = (SSLSocketFactory) request.invocationProperties
						.get("com.sun.xml.ws.transport.https.client.SSLSocketFactory");
				if (sslSocketFactory != null) {
					((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
				}
			}
			return connection;
		}

		@SuppressWarnings("unchecked")
		private static Map<String, List<String>> getRequestHeaders(final Packet request) {
			return (Map<String, List<String>>) request.invocationProperties
					.get("jakarta.xml.ws.http.request.headers");
		}

		/**
		 * Joins the credentials with a colon, then encodes them as ISO-8859-1 and base64. User u
		 * and password p give u:p, bytes 75 3A 70, and Basic dTpw. Characters outside ISO-8859-1
		 * become ? before encoding.
		 */
		static String basicAuthHeader(final String username, final String password) {
			return "Basic "
					+ BaseEncoding
							.base64()
							.encode(Joiner.on(':')
									.join(username, password).getBytes(Charsets.ISO_8859_1));
		}
		
		/**
		 * @return response packet to the oneway request, or null if a reply is expected.
		 */
		@Nullable
		Packet checkReply(Packet request, InputStream response, int responseCode, String responseMessage) {
			// A status other than 202, with a reply expected or not stated, is two-way. A 202, or
			// a request marked as expecting no reply, takes the one-way path. For example, 200
			// with expectReply false is accepted as one-way with an empty response.
			if (responseCode != HttpURLConnection.HTTP_ACCEPTED && 
					(request.expectReply == null || request.expectReply)) {
				// two way
				checkStatusCode(response, responseCode, responseMessage);
				return null;
			} else {
				// one way
				checkStatusCodeOneway(response, responseCode, responseMessage);
				return request.createClientResponse(null);
			}
		}

		private void checkStatusCode(InputStream in, int statusCode, String statusMessage) {
			// Only SOAP bindings are checked. 200 and 500 pass, the latter because a SOAP fault
			// arrives with status 500 and is left to the codec. Any other status closes the stream
			// and throws.
			if (_context.getBinding() instanceof SOAPBinding) {
				if (statusCode != HttpURLConnection.HTTP_OK
						&& statusCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
					IOUtils.closeQuietly(in);
					throw new ClientTransportException(ClientMessages.localizableHTTP_STATUS_CODE(
							statusCode, statusMessage));
				}
			}
		}

		/**
		 * Checks the status code of a one-way exchange.
		 */
		private static void checkStatusCodeOneway(InputStream in, int statusCode,
				String statusMessage) {
			if (statusCode != HttpURLConnection.HTTP_ACCEPTED
					&& statusCode != HttpURLConnection.HTTP_OK) {
				IOUtils.closeQuietly(in);
				throw new ClientTransportException(ClientMessages.localizableHTTP_STATUS_CODE(
						statusCode, statusMessage));
			}
		}

		/**
		 * Returns the response stream, or the error stream if reading the response fails.
		 */
		@Nullable
		static InputStream readResponse(HttpURLConnection httpConnection) {
			InputStream is;
			// getInputStream throws for error statuses, so the error stream, which may be null, is
			// returned instead.
			try {
				is = httpConnection.getInputStream();
			} catch (IOException ioe) {
				is = httpConnection.getErrorStream();
			}

			if (is == null)
				return null;

			InputStream temp = is;
			// On close, any unread data is read to the end before the underlying stream is closed,
			// which lets the connection be reused. The flag makes a second close do nothing.
			return new FilterInputStream(temp) {
				boolean closed;

				@Override
				public void close() throws IOException {
					if (!closed) {
						closed = true;

						// drain any remaining data before closing
						byte[] buf = new byte[8192];
						while (temp.read(buf) != -1) {
							;
						}

						super.close();
					}
				}
			};
		}
		
		/**
		 * Gzip is applied when the first Content-Encoding request property contains gzip, for
		 * example one supplied through the caller's headers.
		 */
		static OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
			List<String> contentEncoding = connection.getRequestProperties()
					.get("Content-Encoding");
			OutputStream outputStream = connection.getOutputStream();
			if (contentEncoding != null && contentEncoding.getFirst().contains("gzip"))
				outputStream = new GZIPOutputStream(outputStream);
			return outputStream;
		}

		@Nullable
		static InputStream getInputStream(HttpURLConnection httpConnection) throws IOException {
			// Decompresses when the response Content-Encoding contains gzip. Any IOException,
			// including a bad gzip header, is rethrown as ClientTransportException carrying the
			// HTTP status.
			try {
				InputStream in = readResponse(httpConnection);
				if (in != null) {
					String contentEncoding = httpConnection.getContentEncoding();
					if (contentEncoding != null && contentEncoding.contains("gzip")) {
						in = new GZIPInputStream(in);
					}
				}
				return in;
			} catch (IOException e) {
				throw new ClientTransportException(ClientMessages.localizableHTTP_STATUS_CODE(
						httpConnection.getResponseCode(), httpConnection.getResponseMessage()), e);
			}
		}
		
		/**
		 * Reaches the standard pipe's dump method through reflection. If the method cannot be
		 * found or called, nothing is dumped.
		 */
		private void dump(ByteArrayBuffer buf, String caption, Map<String, List<String>> headers) {
			try {
				Method method = com.sun.xml.ws.transport.http.client.HttpTransportPipe.class.getDeclaredMethod("dump", 
						ByteArrayBuffer.class, String.class, Map.class);
				method.setAccessible(true);
				method.invoke(this, buf, caption, headers);
			} catch (
					NoSuchMethodException | 
					InvocationTargetException | 
					IllegalAccessException e) {
				// ignore
			}
		}
		
	}

}
