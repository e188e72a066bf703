/*
 * Provides the PayEx SOAP plumbing used by the helper classes. It builds client ports for the
 * PxClient, PxOrder and PxAgreement services, computes request hashes from concatenated parameters
 * plus the configured key, and turns the XML string PayEx returns into a flat map of element name
 * to text. The environment given at construction decides which WSDL service name every port binds
 * to, and the key stays fixed for the driver's lifetime. A typical call hashes its inputs with
 * getHash, passes that hash to an operation on a port, then feeds the returned string to
 * parseResponse.
 */
package biz.brarorex.pcng.ext.paymentgateway.payex;

import com.payex.external.pxagreement.PxAgreement;
import com.payex.external.pxagreement.PxAgreementSoap;
import com.payex.external.pxclient.PxClient;
import com.payex.external.pxclient.PxClientSoap;
import com.payex.external.pxorder.PxOrder;
import com.payex.external.pxorder.PxOrderSoap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import jakarta.xml.ws.Service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The responsibility of this class is straight forward - it's purely a driver
 * to get the data to and from PayEx.  It doesn't do things like
 * multiple attempts or transaction flow logic.
 *
 */
public class PayexSoapDriver
{
  /**
   * Selects the service name inside each bundled WSDL; only Test is checked explicitly, so
   * Production falls to the default branch of each port factory.
   */
  public enum PayexEnvironment
  {
    Test, Production
  };

  private static final Log logger = LogFactory.getLog(PayexSoapDriver.class);


  /**
   * Used only by getHash, where its bytes are digested after the data.
   */
  private final String _encryptionKey;
  private final PayexEnvironment _env;

  public PayexSoapDriver(String encryptionKey, PayexEnvironment environment)
  {
    _encryptionKey = encryptionKey;
    _env = environment;
  }

  /**
   * Loads pxclient.wsdl as a classpath resource next to the PxClient class and builds a new
   * Service and port on every call, so a caller that wants to reuse a port must keep the returned
   * instance.
   */
  public PxClientSoap getPxClient()
  {
    URL wsdlURL = PxClient.class.getResource("pxclient.wsdl");
    QName qname;

    switch (_env)
    {
      case Test:
        qname = new QName("http://external.payex.com/PxClient/", "PxClientTest");
        break;

      // Production, and any value other than Test, binds to the live service name.
      default:
        qname = new QName("http://external.payex.com/PxClient/", "PxClient");
        break;
    }

    Service svc = Service.create(wsdlURL, qname);

    return svc.getPort(PxClientSoap.class);
  }


  /**
   * Same steps as getPxClient, using pxorder.wsdl and the PxOrder service names.
   */
  public PxOrderSoap getPxOrder()
  {
    URL wsdlURL = PxOrder.class.getResource("pxorder.wsdl");
    QName qname;

    switch (_env)
    {
      case Test:
        qname = new QName("http://external.payex.com/PxOrder/", "PxOrderTest");
        break;

      default:
        qname = new QName("http://external.payex.com/PxOrder/", "PxOrder");
        break;
    }

    Service svc = Service.create(wsdlURL, qname);

    return svc.getPort(PxOrderSoap.class);
  }


  /**
   * Same steps as getPxClient, using pxagreement.wsdl and the PxAgreement service names.
   */
  public PxAgreementSoap getPxAgreement()
  {
    URL wsdlURL = PxAgreement.class.getResource("pxagreement.wsdl");
    QName qname;

    switch (_env)
    {
      case Test:
        qname = new QName("http://external.payex.com/PxAgreement/", "PxAgreementTest");
        break;

      default:
        qname = new QName("http://external.payex.com/PxAgreement/", "PxAgreement");
        break;
    }

    Service svc = Service.create(wsdlURL, qname);

    return svc.getPort(PxAgreementSoap.class);
  }


  /**
   * Returns a 32-character lowercase hex MD5 of the data bytes followed by the key bytes, both
   * taken in the platform default charset; the helpers pass their request parameters concatenated
   * in call order.
   */
  public String getHash(String data)
  {
    StringBuffer sb = new StringBuffer();

    try
    {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(data.getBytes());

      // digest(byte[]) feeds the key into the digest before finishing it, so the result covers
      // data plus key, not the key alone.
      byte[] result = md5.digest(_encryptionKey.getBytes());

      for (int i = 0; i < result.length; i++)
      {
        // toHexString sign-extends negative bytes, so -102 gives "ffffff9a" and only the last two
        // characters "9a" are kept; 5 gives "5" and is padded to "05".
        String s = Integer.toHexString(result[i]);
        int length = s.length();
        if (length >= 2)
          sb.append(s.substring(length - 2, length));
        else
        {
          sb.append("0");
          sb.append(s);
        }
      }

      md5.reset();
    }
    catch (NoSuchAlgorithmException e)
    {
      // On this path nothing has been appended, so the method returns an empty string.
      e.printStackTrace();
    }

    return sb.toString();
  }

  /**
   * Keys that parseResponse always places in its result map; a value of "OK" under errorCode marks
   * success.
   */
  public static final String ERROR_CODE = "errorCode";
  public static final String ERROR_CODE_OK = "OK";
  public static final String ERROR_DESC = "description";

  /**
   * Returns element text keyed by tag name, for example <errorCode>OK</errorCode> yields
   * errorCode=OK; the map is flat, so a name that appears twice keeps only its last occurrence's
   * text.
   */
  public Map<String, String> parseResponse(String response)
  {
    final Map<String, String> resultmap = new HashMap<String, String>();

    if (response == null)
    {
      resultmap.put(ERROR_CODE, "Error_NoResponse");
      resultmap.put(ERROR_DESC, "No response received from Payex");
      return resultmap;
    }

    DefaultHandler handler = new DefaultHandler()
    {
      // Element whose text is being collected, and whether no text has been stored for it yet
      // since its start tag.
      String _currentElem = null;
      boolean _newElem = false;

      @java.lang.Override
      public void startElement(String uri, String localName, String qName, Attributes attributes)
      {
        _currentElem = qName;
        _newElem = true;
      }

      @java.lang.Override
      public void endElement(String uri, String localName, String qName)
      {
        // Clearing here means text that follows a child's end tag inside its parent is not
        // recorded.
        _currentElem = null;
      }

      @java.lang.Override
      public void characters(char[] ch, int start, int length)
      {
        if (_currentElem != null)
        {
          // SAX may split one text node across several characters calls, so later chunks are
          // appended, while the first chunk after a start tag replaces any value left by an
          // earlier element of the same name.
          String prev = _newElem ? null : resultmap.get(_currentElem);
          String chunk = new String(ch, start, length);
          resultmap.put(_currentElem, prev == null ? chunk : prev + chunk);
          _newElem = false;
        }
      }
    };

    try
    {
      XMLReader xr = XMLReaderFactory.createXMLReader();
      // Do not resolve external entities in the response
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xr.setContentHandler(handler);
      ByteArrayInputStream strm = new ByteArrayInputStream(response.getBytes());

      xr.parse(new InputSource(strm));
    }
    catch (IOException e)
    {
      logger.error("IOException on parsing Payex response: " + response + ", error: " + e.getMessage());
    }
    catch (SAXException e)
    {
      logger.error("SAXException on parsing Payex response: " + response + ", error: " + e.getMessage());
    }

    // Also covers parse failures and an empty errorCode element, which produces no characters
    // call; the description set here replaces any parsed one.
    if (!resultmap.containsKey(ERROR_CODE))
    {
      resultmap.put(ERROR_CODE, "Error_EmptyResponse");
      resultmap.put(ERROR_DESC, "Empty response received from Payex");
    }

    return resultmap;
  }
}
