/*
 * Registers, updates, lists and deletes custom UI entries in a device's SOAP registration service
 * over HTTPS. Each operation builds a request, attaches a security header made from the given
 * username and password, and sends it through a port that getProxy creates on every call from the
 * bundled WSDL, aimed at this instance's host on port 443. register brings the device in line with
 * a desired checksum. It reads the existing entry and updates it when the checksums differ, or
 * puts a new entry when none is found. Update and delete send the device's current checksum back
 * with the request.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.xerox.webservices.office.cuiregistration._1.BrowserNotSupportedException_Exception;
import com.xerox.webservices.office.cuiregistration._1.CUIRegistrationPort;
import com.xerox.webservices.office.cuiregistration._1.CUIRegistrationService;
import com.xerox.webservices.office.cuiregistration._1.ChecksumResponse;
import com.xerox.webservices.office.cuiregistration._1.DeleteRegistrationRequest;
import com.xerox.webservices.office.cuiregistration._1.FailedAuthentication_Exception;
import com.xerox.webservices.office.cuiregistration._1.FailedNoAuthenticationProvided_Exception;
import com.xerox.webservices.office.cuiregistration._1.GetInterfaceVersionRequest;
import com.xerox.webservices.office.cuiregistration._1.GetRegistrationRequest;
import com.xerox.webservices.office.cuiregistration._1.GetRegistrationResponse;
import com.xerox.webservices.office.cuiregistration._1.IPLockoutException_Exception;
import com.xerox.webservices.office.cuiregistration._1.InterfaceVersion;
import com.xerox.webservices.office.cuiregistration._1.InternalServerError_Exception;
import com.xerox.webservices.office.cuiregistration._1.InvalidArgumentException_Exception;
import com.xerox.webservices.office.cuiregistration._1.InvalidChecksumException_Exception;
import com.xerox.webservices.office.cuiregistration._1.InvalidStateException_Exception;
import com.xerox.webservices.office.cuiregistration._1.ListRegistrationsRequest;
import com.xerox.webservices.office.cuiregistration._1.ListRegistrationsResponse;
import com.xerox.webservices.office.cuiregistration._1.ListRegistrationsResponseElement;
import com.xerox.webservices.office.cuiregistration._1.PutRegistrationRequest;
import com.xerox.webservices.office.cuiregistration._1.Registration;
import com.xerox.webservices.office.cuiregistration._1.RegistrationExistsException_Exception;
import com.xerox.webservices.office.cuiregistration._1.RegistrationNotFoundException_Exception;
import com.xerox.webservices.office.cuiregistration._1.RegistryFullException_Exception;
import com.xerox.webservices.office.cuiregistration._1.UnsupportedArgumentException_Exception;
import com.xerox.webservices.office.cuiregistration._1.UpdateRegistrationRequest;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType;

public class UIRegistrationSoapOutbound {
	private static final Log logger = LogFactory.getLog(UIRegistrationSoapOutbound.class);
	
	/**
	 * Host name or address of the device, fixed for the life of the instance and used only to
	 * build the endpoint URL.
	 */
	private final String _hostName;
	
	public UIRegistrationSoapOutbound(String hostName)
	{
		_hostName = hostName;
	}
	
	public String getInterfaceVersion()
	{
		if (logger.isDebugEnabled()) {
			logger.debug("getInterfaceVersion - Device: " + _hostName);
		}
		
		// The version parts are joined with dots, so major 2, minor 1 and revision 0 give "2.1.0".
		InterfaceVersion r = getProxy().getInterfaceVersion(new GetInterfaceVersionRequest());
		return r.getMajorVersion() + "." + r.getMinorVersion() + "." + r.getRevision();
	}
	
	public static String getVendorName()
	{
		return StringUtils.left( ApplicationInfo.getInstance().getCopyrightOwner(), 30 );
	}
	
	/**
	 * Returns the checksum the device holds for the entry after the call, so the caller can pass
	 * it back next time. When the existing entry already matches, nothing is written and the input
	 * checksum is returned as is.
	 */
	public int register(int checksum, String name, String description, String descriptionUrl, String iconUrl, String appUrl, String username, String password) throws InvalidArgumentException_Exception, RegistrationExistsException_Exception, RegistryFullException_Exception, UnsupportedArgumentException_Exception, BrowserNotSupportedException_Exception, FailedAuthentication_Exception, FailedNoAuthenticationProvided_Exception, InvalidStateException_Exception, InvalidChecksumException_Exception, IPLockoutException_Exception, InternalServerError_Exception {

		int newChecksum = checksum;
		
		try {
			GetRegistrationResponse resp = getRegistration( name, username, password );
			
			// The update must carry the checksum the device reported, not the desired one, because
			// the request is checked against the entry's current state.
			if (checksum != resp.getChecksum())
			{
				logger.debug( "Checksum mismatch when registering app: " + appUrl + " desired checksum: " + checksum + " response checksum: " +resp.getChecksum() + " so doing update registration" );
				
				// do an update Registration since the item exists but has a different checksum
				newChecksum = updateRegistration(name, description, descriptionUrl, iconUrl, appUrl, resp.getChecksum(), username, password);
				
				logger.debug( "Successfully updated app registration: " + appUrl  );
			}
		} catch (RegistrationNotFoundException_Exception rnfe) {
			// No entry with this name exists yet, so a fresh one is created and its new checksum
			// returned.
			logger.debug( "Registration not found and so putting new registration: " + appUrl );
			
			newChecksum = putRegistration(name, description, descriptionUrl, iconUrl, appUrl, username, password);
			
			logger.debug( "Successfully put new registration1: " + appUrl  );

		} catch (SOAPFaultException sfe) {
			// This catch covers the whole try block, so a SOAP fault from either the lookup or the
			// update leads to a put of a new entry.
			logger.debug( "Registration received SOAP fault, now do a put registration: " + appUrl );
			
			newChecksum = putRegistration(name, description, descriptionUrl, iconUrl, appUrl, username, password );
			
			logger.debug( "Successfully put new registration2: " + appUrl  );
		}
		
		return newChecksum;
	}
	
	/**
	 * Builds an enabled, non-native entry stamped with the vendor name and returns the checksum
	 * the device assigns to it.
	 */
	public int putRegistration(String name, String description, String descriptionUrl, String iconUrl, String appUrl, String username, String password)
			throws InvalidArgumentException_Exception, RegistrationExistsException_Exception, RegistryFullException_Exception, UnsupportedArgumentException_Exception, BrowserNotSupportedException_Exception, FailedAuthentication_Exception, FailedNoAuthenticationProvided_Exception, IPLockoutException_Exception, InternalServerError_Exception {
		
		Registration reg = new Registration();
		reg.setName( name );
		reg.setDescription( description );
		reg.setDescriptionUrl( descriptionUrl );
		reg.setIsDisabled( false );
		reg.setIsNative( false );
		reg.setSmallIconUrl(iconUrl);
		reg.setUrl( appUrl );
		reg.setVendorName(getVendorName());
		
		PutRegistrationRequest req = new PutRegistrationRequest();
		req.setEntry(reg);
		
		SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
		
		ChecksumResponse resp = getProxy().putRegistration(req, security);
		return resp.getChecksum();
	}
	
	/**
	 * Sends the same fields as putRegistration plus the checksum of the existing entry. The method
	 * declares InvalidChecksumException for the case where that checksum is not accepted.
	 */
	public int updateRegistration(String name, String description, String descriptionUrl, String iconUrl, String appUrl, int checksum, String username, String password)
			throws InvalidArgumentException_Exception, RegistrationNotFoundException_Exception, UnsupportedArgumentException_Exception, BrowserNotSupportedException_Exception, FailedAuthentication_Exception, FailedNoAuthenticationProvided_Exception, IPLockoutException_Exception, InternalServerError_Exception, InvalidStateException_Exception, InvalidChecksumException_Exception {
		
		Registration reg = new Registration();
		reg.setName( name );
		reg.setDescription( description );
		reg.setDescriptionUrl( descriptionUrl );
		reg.setIsDisabled( false );
		reg.setIsNative( false );
		reg.setSmallIconUrl( iconUrl );
		reg.setUrl( appUrl );
		reg.setVendorName(getVendorName());
		
		UpdateRegistrationRequest req = new UpdateRegistrationRequest();
		req.setEntry(reg);
		req.setChecksum( checksum );
		
		SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
		
		ChecksumResponse resp = getProxy().updateRegistration(req, security);
		return resp.getChecksum();
	}
	
	/**
	 * Returns only the entry names, in the order the response lists them, or an empty list when
	 * the response has no elements.
	 */
	public List<String> listRegistrations( String username, String password ) throws InternalServerError_Exception
	{
		ListRegistrationsRequest req = new ListRegistrationsRequest();
		SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
		
		ListRegistrationsResponse resp = getProxy().listRegistrations(req,security);
		List<String> result = new ArrayList<String>();
		
		for (ListRegistrationsResponseElement element: resp.getElement()) {
			result.add( element.getName() );
		}
		
		return result;
	}
	
	/**
	 * Throws RegistrationNotFoundException when the name is unknown; register and
	 * deleteRegistration branch on that exception.
	 */
	private GetRegistrationResponse getRegistration(String name, String username, String password) throws RegistrationNotFoundException_Exception, InternalServerError_Exception
	{
		GetRegistrationRequest req = new GetRegistrationRequest();
		req.setName( name );
		
		SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
		
		GetRegistrationResponse resp = getProxy().getRegistration(req, security);
		return resp;
	}
	
	/**
	 * Reads the entry first because the delete request must carry its current checksum. A missing
	 * entry, a rejected checksum or a SOAP fault is swallowed, so deleting an entry that is absent
	 * returns normally.
	 */
	public void deleteRegistration( String name, String username, String password )  throws InvalidArgumentException_Exception, InvalidStateException_Exception, FailedAuthentication_Exception, FailedNoAuthenticationProvided_Exception, IPLockoutException_Exception, InternalServerError_Exception
	{
		try
		{
			GetRegistrationResponse resp = getRegistration( name, username, password );
			
			DeleteRegistrationRequest req = new DeleteRegistrationRequest();
			req.setChecksum( resp.getChecksum() );
			req.setName(name);
			
			SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
			
			getProxy().deleteRegistration(req, security);
		} catch (RegistrationNotFoundException_Exception rnfe) {
		} catch (InvalidChecksumException_Exception ice) {
		} catch (SOAPFaultException sfe) {
		}
	}
	
	/**
	 * Builds a new service and port on every call, with nothing cached. The endpoint address set
	 * here overrides the address in the bundled WSDL.
	 */
	private CUIRegistrationPort getProxy()
	{
		java.net.URL url;
		try {
			// Turns the checked MalformedURLException into the unchecked ServiceException so
			// callers need not declare it.
			url = new java.net.URL( "https", _hostName, 443, "/webservices/office/cuiregistration/1");
		} catch (MalformedURLException e) {
			throw new ServiceException( e.getMessage(), e );
		}

		java.net.URL wsdlURL = CUIRegistrationService.class.getResource( "CUIRegistration.wsdl" );
        CUIRegistrationService ss = new CUIRegistrationService( 
        		wsdlURL,  
                new QName("http://www.xerox.com/webservices/office/cuiregistration/1", "CUIRegistrationService"));
                    
        com.xerox.webservices.office.cuiregistration._1.CUIRegistrationPort port = ss.getCUIRegistration();
        
        Map<String,Object> requestContext = ((BindingProvider)port).getRequestContext();
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString() );
        // Timeouts are in milliseconds: 10 seconds to connect and 30 seconds for a response. The
        // property names are specific to the JAX-WS reference implementation.
        requestContext.put("com.sun.xml.ws.connect.timeout", 10000);
        requestContext.put("com.sun.xml.ws.request.timeout", 30000);
                
        return port;
	}
}
