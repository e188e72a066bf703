/*
 * Turns an HTTP request from a Brother device into a typed SerioEvent. The request parameters are
 * flattened first. A GET stops there with an "unknown" event, while a POST body is read, trimmed
 * to its XML and parsed into a DOM. The SerioEvent root's first child names the event, and one
 * branch per event name pulls its fields through shared helpers: getChildElement, getKeyValueList
 * and parseErrorInfo, plus parsers for user logs, job logs and database reads. Missing required
 * elements raise BrotherParseException, and unrecognised event names yield null.
 */
package biz.brarorex.pcng.ext.device.brother;

import com.papercut.server.lang.helper.XMLSerializer;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to convert a request object for the Brother into a SerioEvent with event specific data.
 */
final public class SerioParser {

	private static final Logger logger = LoggerFactory
			.getLogger(SerioParser.class);

	/**
	 * The class holds only static methods, so the private constructor stops anyone creating an
	 * instance.
	 */
	private SerioParser() {
	}
	
	/**
	 * Top level parse which takes in the servlet request and creates a matching device event.
	 * Each request type will result in a different event type
	 * 
	 * @param request
	 * @return SerioEvent
	 * @throws Exception
	 */
	public static SerioEvent convertRequestToEvent(HttpServletRequest request) throws Exception {

		// Basic event that we populate with common fields
		Map<String, String> params = normalizeParameterValues(request.getParameterMap());

		// The parameters are read before this check, so a GET event still carries every query
		// parameter, joined as normalizeParameterValues describes.
		if ("GET".equalsIgnoreCase(request.getMethod())) {
			// If a GET then just return the basic event with no specific type of event
			return new SerioEvent(params, "unknown");
		}

		// The body is read as text through the request reader, and extractXML then strips anything
		// before the XML declaration or after the closing SerioEvent tag, so the parser only sees
		// one document.
		String data = extractData(request);
		logger.debug("request data = {}", data);
		// Extract the XML out of the data
		data = extractXML(data);
		logger.debug("request xml data = {}", data);
		Document doc = XMLSerializer.parseXML(data);
		logger.debug("document = {}", XMLSerializer.documentToString(doc));
		Element root = doc.getDocumentElement();
		
		// The tag check ignores case, so a root of "serioevent" is accepted; any other root aborts
		// the whole request.
		if (!"SerioEvent".equalsIgnoreCase(root.getTagName())) {
			String msg = "Received an event from the brother that was not a SerioEvent: " + root.getTagName();
			throw new BrotherParseException(msg);
		}
		
		String serioVersion = root.getAttribute("version");
		
		// This takes the first child node, not the first child element, so the event element must
		// follow the root's opening tag with no text, whitespace or comment in between, or the
		// instanceof check below throws.
		Node child = root.getFirstChild();
		
		if (!(child instanceof Element)) {
			String msg = "child is not an element";
			throw new BrotherParseException(msg);
		}
		
		Element childElement = (Element)child;
		
		String eventName = childElement.getNodeName();
		
		// Event names are matched ignoring case, but the child lookups below go through
		// getChildElement, which needs the exact case, such as "UserId" and "LaunchArguments".
		if ("LaunchReqReceived".equalsIgnoreCase(eventName)) {
			
			// Launch request
			EventLaunchReq launchReq = new EventLaunchReq(params, serioVersion);
			// The request will have the userId and optional cardid
			Element userId = getChildElement(childElement, "UserId");
			
			if (userId == null) {
				// If no userid then throw an exception
				String msg = "Userid is missing";
				throw new BrotherParseException(msg);
			}
			
			String userIdStr = userId.getTextContent();
			
			// Populate the user id
			launchReq.setUserId(userIdStr);

			Element launchArgs = getChildElement(childElement, "LaunchArguments");
			
			if (launchArgs == null) {
				// There should have been a arguments for the launch
				String msg = "LaunchReqReceived is missing LaunchArguments";
				throw new BrotherParseException(msg);
			}
			
			List<EventKeyValue> list = getKeyValueList(launchArgs);
			
			// Only the first key/value pair is examined; any pairs after it are neither checked
			// nor used. An empty LaunchArguments element is allowed and leaves the card value
			// unset.
			if (!list.isEmpty()) {
				// We have a list but lets make sure it is just a card id
				EventKeyValue keyValue = list.getFirst();
				
				if (!"CardID".equalsIgnoreCase(keyValue.getKey())) {
					String msg = "LaunchReqReceived has keyvalues but not a cardid";
					throw new BrotherParseException(msg);
				}
				// Set the card id on the event.
				launchReq.setCardValue(keyValue.getValue());
			}
			
			return launchReq;
		}
		else if ("UserInput".equalsIgnoreCase(eventName)) {
			// User input
			EventUserInput userInput = new EventUserInput(params, serioVersion);
			
			//The user input event will contain optional key/value items and an error info.
			Element inputValues = getChildElement(childElement, "UserInputValues");
			
			if (inputValues == null) {
				// The input values element is required
				String msg = "User input event is missing values";
				throw new BrotherParseException(msg);
			}
			
			List<EventKeyValue> list = getKeyValueList(inputValues);
			
			// The list can be empty when UserInputValues has no complete KeyValueData entries, but
			// the ErrorInfo element read next is still required.
			userInput.setUserInput(list);

			int errorNum = parseErrorInfo(childElement);
			
			userInput.setErrorCode(errorNum);
			
			return userInput;
		} else if ("LockDone".equalsIgnoreCase(eventName)) {
			// Screen lock completed
			// We return an event with just the error code.
			int errorNum = parseErrorInfo(childElement);
			return new EventLockDone(params, serioVersion, errorNum);
		} else if ("LastUserLog".equalsIgnoreCase(eventName)) {
			// This holds the user activity (e.g. a print job)
			return parseLastUserLog(params, serioVersion, childElement); 
		} else if ("DbUpdateDone".equalsIgnoreCase(eventName)) {
			// DbUpdateDone, LockDone and JobDone carry nothing but the number from ErrorInfo, so a
			// missing or non-numeric ErrorInfo fails each of them.
			int errorNum = parseErrorInfo(childElement);
			return new DbUpdateDone(params, serioVersion, errorNum);
		} else if ("DbReadDone".equalsIgnoreCase(eventName)) {
			return parseDbReadDone(params, serioVersion, childElement); 
		} else if (eventName.equalsIgnoreCase("JobDone")) {
			int errorNum = parseErrorInfo(childElement);
			return new EventJobDone(params, serioVersion, errorNum);
		}
		// This event isnt handled.
		return null;
	}

	/**
	 * The element must have a direct ErrorInfo child with that exact case, and its text must be a
	 * whole decimal integer. "0" gives 0, while " 0 " or an empty text make Integer.parseInt throw
	 * NumberFormatException, which propagates to the caller.
	 */
	private static Integer parseErrorInfo(Element element) throws Exception {
		Element errorInfo = getChildElement(element, "ErrorInfo");
		
		if (errorInfo == null) {
			String msg = "User input event is missing error info";
			throw new BrotherParseException(msg);
		}
		
		return Integer.parseInt(errorInfo.getTextContent());
	}
	
	/**
	 * Unlike parseErrorInfo, this walks every direct child, so ErrorInfo and ReadResults are
	 * optional and matched ignoring case. If ErrorInfo appears more than once, the last one sets
	 * the error code.
	 */
	private static  DbReadDone parseDbReadDone(Map<String, String> normalizeParameterValues,
			String serioVersion, Element root) 
	{
		Integer errorInfo = null;
		
		DbReadDone dbReadDone = new DbReadDone(normalizeParameterValues, serioVersion);
		
		logger.debug("Parseing the DbReadDone event");
		NodeList children = root.getChildNodes();
		for (int i = 0 ; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			if (!(childNode instanceof Element)) {
				continue;
			}
			
			Element childElement = (Element)childNode;
			
			String name = childNode.getNodeName();
			
			if ("ErrorInfo".equalsIgnoreCase(name)) {
				// A non-numeric ErrorInfo throws NumberFormatException here and ends the whole
				// parse, even if ReadResults have already been added.
				errorInfo = Integer.parseInt(childElement.getTextContent());
				if (errorInfo != null) {
					dbReadDone.setErrorCode(errorInfo);
				}
			} 
			else if ("ReadResults".equalsIgnoreCase(name)) {
				parseDbReadResults(dbReadDone, childElement);
			}
		}
		
		return dbReadDone;
	}

	/**
	 * Only ReadResult children are handed on, in document order; other element names are skipped.
	 */
	private static void parseDbReadResults(DbReadDone dbReadDone, Element root) {
		NodeList children = root.getChildNodes();
		for (int i = 0 ; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			if (!(childNode instanceof Element)) {
				continue;
			}
			
			Element childElement = (Element)childNode;
			
			String name = childNode.getNodeName();
			
			if ("ReadResult".equalsIgnoreCase(name)) {
				parseDbResult(dbReadDone, childElement);
			}
		}
	}

	/**
	 * If Key or Value repeats, the last one wins. A ReadResult with only one of the two is dropped
	 * without logging, because of the null check below.
	 */
	private static void parseDbResult(DbReadDone dbReadDone, Element root) {
		String key = null;
		String value = null;
		NodeList children = root.getChildNodes();
		for (int i = 0 ; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			if (!(childNode instanceof Element)) {
				continue;
			}
			
			Element childElement = (Element)childNode;
			
			String name = childNode.getNodeName();
			
			if ("Key".equalsIgnoreCase(name)) {
				key = childElement.getTextContent();
				logger.debug("Reading db key = {}", key);
			}
			else if ("Value".equalsIgnoreCase(name)) {
				value = childElement.getTextContent();
				logger.debug("Reading db value = {}", value);
			}
		}
		
		if (key != null && value != null) {
			dbReadDone.addKeyValue(key, value);
		}
	}

	/**
	 * The login and logout times start as the current time, so a log with no time elements, or
	 * with a time that cannot be parsed, reports the moment of parsing. errorInfo stays null and
	 * jobs stays null when ErrorInfo or JobLogs is absent.
	 */
	private static EventLastUserLog parseLastUserLog(Map<String, String> normalizeParameterValues,
			String serioVersion, Element root) 
	{
		logger.debug("Parsing the user log event");
		
		String userId = null;
		Date loginTime = new Date();
		Date logoutTime = new Date();
		Integer errorInfo = null;
		// A new formatter is built for each call, because SimpleDateFormat keeps parse state. The
		// pattern has no zone, so times are read in the server's default time zone. A
		// fractional-seconds suffix is ignored, since parse stops once the pattern is matched.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		ArrayList<JobLog> jobs = null;
		NodeList children = root.getChildNodes();
		for (int i = 0 ; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			if (!(childNode instanceof Element)) {
				continue;
			}
			
			Element childElement = (Element)childNode;
			
			String name = childNode.getNodeName();
			if ("ErrorInfo".equalsIgnoreCase(name)) {
				// This parseInt is outside any try block, so a non-numeric ErrorInfo fails the
				// whole event, unlike a bad time, which only falls back to now.
				errorInfo = Integer.parseInt(childElement.getTextContent());
			}
			else if ("UserId".equalsIgnoreCase(name)) {
				userId = childElement.getTextContent();
			}
			else if ("LoginTime".equalsIgnoreCase(name)) {
				String dateStr = childElement.getTextContent();
				try {
					loginTime = formatter.parse(dateStr);
				} catch (Exception e) {
					logger.debug("Failed to parse login time so ignore it and use time now: {}", dateStr);
					loginTime = new Date();
				}
			} 
			else if ("LogoutTime".equalsIgnoreCase(name)) {
				String dateStr = childElement.getTextContent();
				try {
					logoutTime = formatter.parse(dateStr);
				} catch (Exception e) {
					logger.debug("Failed to parse logout time so ignore it and use time now: {}", dateStr);
					logoutTime = new Date();
				}
			} 
			else if ("JobLogs".equalsIgnoreCase(name)) {
				// If JobLogs appears more than once, only the last one's jobs are kept.
				jobs = parseJobLog(childElement);
			} 
		}
		
		return new EventLastUserLog(normalizeParameterValues, serioVersion, userId, loginTime, logoutTime, errorInfo, jobs);
	}
	
	/**
	 * The func value is matched ignoring case. Copy and DirectPrint share the copy parser, so both
	 * become a CopyJobLog. Any other func value, or a JobLog with no func attribute (which reads
	 * as an empty string), is left out of the returned list.
	 */
	private static ArrayList<JobLog> parseJobLog(Element root) {
		// XML for the job log is simply 
		// <JobLog func="Copy/DirectPrint/ScanAndSend">
		// <LogItem attr="<characteristic>">
		
		ArrayList<JobLog> logs = new ArrayList<>();
		NodeList children = root.getChildNodes();
		for (int i = 0 ; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			if (!(childNode instanceof Element)) {
				continue;
			}
			
			Element childElement = (Element)childNode;
			
			String name = childNode.getNodeName();
			if ("JobLog".equalsIgnoreCase(name)) {
			
				String function = childElement.getAttribute("func");
			
				if ("Copy".equalsIgnoreCase(function) || "DirectPrint".equalsIgnoreCase(function)) {
					CopyJobLog copyJob = parseCopyJob(childElement);
					logs.add(copyJob);
				}
				else if ("ScanAndSend".equalsIgnoreCase(function)) {
					ScanJobLog scanJob = parseScanJob(childElement);
					logs.add(scanJob);
				}
			}
		}
		
		return logs;
	}
	
	/**
	 * Each LogItem is keyed by its attr value ignoring case, and items with unknown attr names are
	 * ignored. A field that never appears keeps its default: false, null or 0.
	 */
	private static ScanJobLog parseScanJob(Element root) {
		logger.debug("Parsing scan job");
		
		// XML should have boolean value for duplex scan, paper size, scan to, resolution, color, number of sent pages, job result and where scanned to
		
		boolean duplex = false;
		String paperSize = null;
		String scanTo = null;
		String resolution = null;
		String colorMode = null;
		String destination = null;
		int numSendPages = 0;
		int jobResult = 0;
		
		NodeList children = root.getChildNodes();
		for (int i = 0 ; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			if (!(childNode instanceof Element)) {
				continue;
			}
			
			Element childElement = (Element)childNode;
			
			String name = childNode.getNodeName();
			if ("LogItem".equalsIgnoreCase(name)) {
			
				String attribute = childElement.getAttribute("attr");
			
				if ("DuplexScanEnable".equalsIgnoreCase(attribute)) {
					String duplexStr = childElement.getTextContent();
					// Boolean.parseBoolean gives true only for "true" in any case; "1", "yes" or
					// an empty text all read as false.
					duplex = Boolean.parseBoolean(duplexStr);
				}
				else if ("DocSize".equalsIgnoreCase(attribute)) {
					paperSize = childElement.getTextContent();
				}
				else if ("NumSendPages".equalsIgnoreCase(attribute)) {
					String pagesStr = childElement.getTextContent();
					// The page count and JobResult texts must be plain integers, or
					// NumberFormatException aborts the entire request.
					numSendPages = Integer.parseInt(pagesStr);
				}
				else if ("ScanTo".equalsIgnoreCase(attribute)) {
					scanTo = childElement.getTextContent();
				}
				else if ("Resolution".equalsIgnoreCase(attribute)) {
					resolution = childElement.getTextContent();
				}
				else if ("ColorMode".equalsIgnoreCase(attribute)) {
					colorMode = childElement.getTextContent();
				}
				else if ("Destination".equalsIgnoreCase(attribute)) {
					destination = childElement.getTextContent();
				}
				else if ("JobResult".equalsIgnoreCase(attribute)) {
					String resultStr = childElement.getTextContent();
					jobResult = Integer.parseInt(resultStr);
				}
			}
		}
		return new ScanJobLog(duplex, paperSize, jobResult, scanTo, resolution, colorMode,
				numSendPages, destination);
	}
	
	/**
	 * The copy parser follows the same LogItem scheme as parseScanJob but reads a different set of
	 * attr names. Page counts default to 0, so a log with no NumMonoPages item reports zero mono
	 * pages.
	 */
	private static CopyJobLog parseCopyJob(Element root) {
		logger.debug("Parsing copy job");
		
		// XML should have boolean value for duplex print, paper size, number of color pages and number of mono pages
		// Start to parse and set default values
		boolean duplex = false;
		String paperSize = null;
		int numMonoPages = 0;
		int numColorPages = 0;
		int jobResult = 0;
		
		NodeList children = root.getChildNodes();
		for (int i = 0 ; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			if (!(childNode instanceof Element)) {
				continue;
			}
			
			Element childElement = (Element)childNode;
			
			String name = childNode.getNodeName();
			if ("LogItem".equalsIgnoreCase(name)) {
			
				String attribute = childElement.getAttribute("attr");
			
				if ("DuplexPrintEnable".equalsIgnoreCase(attribute)) {
					String duplexStr = childElement.getTextContent();
					duplex = Boolean.parseBoolean(duplexStr);
				}
				else if ("PaperSize".equalsIgnoreCase(attribute)) {
					paperSize = childElement.getTextContent();
				}
				else if ("NumMonoPages".equalsIgnoreCase(attribute)) {
					String pagesStr = childElement.getTextContent();
					numMonoPages = Integer.parseInt(pagesStr);
				}
				else if ("NumColorPages".equalsIgnoreCase(attribute)) {
					String pagesStr = childElement.getTextContent();
					numColorPages = Integer.parseInt(pagesStr);
				}
				else if ("JobResult".equalsIgnoreCase(attribute)) {
					String resultStr = childElement.getTextContent();
					jobResult = Integer.parseInt(resultStr);
				}
			}
		}
		
		// The mono and color counts are stored as reported; they are not added together here.
		return new CopyJobLog(duplex, paperSize, jobResult, numMonoPages, numColorPages);
	}

	/**
	 * Is only passed a parent element that should have a list of keyvaluedata child elements
	 * @param root
	 * @return List of EventKeyValue
	 */
	private static List<EventKeyValue> getKeyValueList(Element root) {
		List<EventKeyValue> list = new ArrayList<>();
		
		NodeList children = root.getChildNodes();
		for (int i = 0 ; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			// The name check is not case-sensitive and runs before the instanceof test, so a text
			// node never matches. The Key and Value lookups inside it are case-sensitive.
			if ("KeyValueData".equalsIgnoreCase(childNode.getNodeName())) {
				if (childNode instanceof Element childElement) {
					Element keyElement = getChildElement(childElement, "Key");

					// An incomplete pair is logged and skipped rather than rejected, so the
					// returned list keeps document order and holds only complete pairs.
					if (keyElement == null) {
						logger.error("Missing key in key value data");
						continue;
					}
					
					Element valueElement = getChildElement(childElement, "Value");
					
					if (valueElement == null) {
						logger.error("Missing value in key value data");
						continue;
					}
					
					
					EventKeyValue event = new EventKeyValue(keyElement.getTextContent(), valueElement.getTextContent());
					
					list.add(event);
				}
			}
		}
		
		return list;
	}

	/**
	 * Only direct children are searched, and names must match exactly, case included. The first
	 * match is returned, and null is returned when there is no match.
	 */
	private static Element getChildElement(Element node, String childName) {
		NodeList children = node.getChildNodes();
		for (int i = 0 ; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			if (!(childNode instanceof Element)) {
				continue;
			}
			
			Element childElement = (Element)childNode;
			
			if (childElement.getNodeName().equals(childName)) {
				return childElement;
			}
		}
		
		return null;
	}
	
	/**
     * Converts a Map&lt;String, String[]&gt; to a Map&lt;String, 
     * String&gt;.
     *
     * @param parameters the original Map&lt;String, String[]&gt;.
     *
     * @return a Map&lt;String, String&gt; representing the original
     *         Map&lt;String, String[]&gt;.
     */
    private static Map<String, String> normalizeParameterValues(Map<String, String[]> parameters) {
        // Each array of values is joined with commas, so a=1&a=2 becomes "a" -> "1,2". This loses
        // the difference between repeated parameters and a single value that contains a comma.
        Map<String, String> normalizedParameters = new HashMap<>(parameters.size());

        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            normalizedParameters.put(entry.getKey(), StringUtils.join(entry.getValue(), ","));
        }

        return normalizedParameters;
    }

    /**
     * Example: "junk<?xml version='1.0'?><SerioEvent>x</SerioEvent>tail" gives start 4 and end
     * just past "</SerioEvent>", so both "junk" and "tail" are dropped.
     */
    private static String extractXML(String requestStr) {
    	String startTag = "<?xml";
    	String endTag = "</SerioEvent>";
    	int start = requestStr.indexOf(startTag);
    	if (start < 0) {
    		// With no declaration, the search starts at the root tag. If neither tag is found,
    		// indexOf returns -1 and Math.max makes it 0, so the text is kept from its beginning.
    		start = Math.max(requestStr.indexOf("<SerioEvent"), 0);
    	}
    	logger.debug("start = {}", start);
    	// The search for the end tag begins at start, so a closing tag in text before the XML is
    	// not picked up.
    	int end = requestStr.indexOf(endTag, start);
    	logger.debug("end = {}", end);
    	// If no end tag is found, everything to the end of the text is kept, and the XML parser
    	// then decides whether it is well formed.
    	end = end < 0 ? requestStr.length() : end + endTag.length();
    	return requestStr.substring(start, end);
    }

	/**
	 * Lines are rejoined with "\n", so CRLF becomes LF and a trailing newline is always added. An
	 * IOException is rethrown unchecked.
	 */
	private static String extractData(HttpServletRequest request) {
		//read the request body
		try {
			// The reader decodes the body with the request's character encoding. For a
			// form-encoded POST, the container may already have used the body up when the
			// parameters were read at the top of convertRequestToEvent.
			BufferedReader reader = request.getReader();
			StringBuilder sb = new StringBuilder();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			    sb.append(line).append("\n");
			}
			reader.close();
			return sb.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
