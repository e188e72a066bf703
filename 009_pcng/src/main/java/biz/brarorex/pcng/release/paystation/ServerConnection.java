/*
 * Client for the server's external-device XML-RPC API over HTTPS. The constructor fixes the
 * endpoint URL. beginSession must run first to store the session id, and the caller sets the
 * device id through setDeviceId. Each API method builds a positional parameter Vector, usually
 * starting with those two ids, and passes it to execute. execute logs the call and turns every
 * failure into a ServerConnectionException. Subclasses add further calls the same way.
 */
package biz.brarorex.pcng.release.paystation;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public class ServerConnection
{
    /**
     * Built from getClass(), so log output is attributed to the subclass actually created.
     */
    private final Log                   logger                   = LogFactory.getLog(getClass());

    // device type is always
    private static final String         DEVICE_TYPE              = "PC_PAY";

    private static final String         DEFAULT_FUNCTIONS        = "VALUE_LOADER";                // our functions

    /**
     * Sent as the third parameter of beginSession.
     */
    private static final int            PROTOCOL_VERSION         = 1;

    // Clients wanting to access the API should always use this path.
    private static final String         RPC_PATH                 = "/rpc/extdevice/xmlrpc";

    // Methods names
    protected static final String       METHOD_PREFIX                                                  = "api.";

    private static final String         METHOD_ADD_CREDIT_TO_USER_WITH_DENOMINATIONS                   = METHOD_PREFIX
                                                                                                             + "addCreditToUserWithDenominations";

    private static final String         METHOD_BEGIN_ADD_CREDIT_TO_USER                                = METHOD_PREFIX
                                                                                                                 + "beginAddCreditToUser";

    private static final String         METHOD_BEGIN_SESSION                                           = METHOD_PREFIX
                                                                                                             + "beginSession";

    private static final String         METHOD_GET_ALL_DEVICE_CONFIG                                  = METHOD_PREFIX
                                                                                                             + "getAllDeviceConfig";

    private static final String         METHOD_GET_ALL_GLOBAL_CONFIG                                  = METHOD_PREFIX
                                                                                                             + "getAllGlobalConfig";

    private static final String         METHOD_GET_USER_DETAILS                                        = METHOD_PREFIX
                                                                                                             + "getUserDetails";

    private static final String         METHOD_REGISTER_DEVICE                                         = METHOD_PREFIX
                                                                                                             + "registerDevice";

    private static final String         METHOD_CALL_PLUGIN                                              = METHOD_PREFIX
                                                                                                        + "callPlugin";

    /**
     * Apache XML-RPC client which handles the actual communication
     * with the server.
     */
    private final XmlRpcClient          _xmlRpcClient;

    // set after login
    private volatile String             _sessionId;

    /**
     * Volatile, like _sessionId, so a value set on one thread is seen by others making calls. It
     * stays null until setDeviceId is called, and every call that sends it passes null until then.
     */
    private volatile String             _deviceId;

    public ServerConnection(String serverHostName, int sslPort)
    {
        URL url = null;
        try
        {
            // Only host and port vary; the scheme is always https and the path is always RPC_PATH.
            url = new URL("https", serverHostName, sslPort, RPC_PATH);
        }
        catch (MalformedURLException e)
        {
            // A malformed URL is reported with the same ServerConnectionException type that
            // execute throws.
            throw new biz.brarorex.pcng.release.ServerConnection.ServerConnectionException("Invalid URL.", e);
        }

        // These XmlRpc settings are static, so they apply to every XML-RPC client in the process,
        // not just this one.
        XmlRpc.setKeepAlive(true);
        XmlRpc.setDefaultInputEncoding("UTF8");
        XmlRpc.setEncoding("UTF8");
        _xmlRpcClient = new XmlRpcClient(url);
        logger.debug("Creating pay station server connection to: " + url);
    }

    /**
     * Begins a session using the given vendor id and authentication details
     * 
     * @throws biz.brarorex.pcng.release.ServerConnection.ServerConnectionException
     */
    public void beginSession(String vendorId, String authDetails)
    {
        // Overwrites any earlier session id with the server's reply, so a new session replaces the
        // old one for all later calls.
        setSessionId(beginSessionInternal(vendorId, authDetails));
    }

    private String beginSessionInternal(String vendorId, String authDetails)
    {
        // build up the params
        final Vector<Object> params = new Vector<Object>();
        params.add(vendorId);
        params.add(authDetails);
        params.add(Integer.valueOf(PROTOCOL_VERSION));

        // call the method
        return ((String) execute(METHOD_BEGIN_SESSION, params));
    }

    /**
     * Registers this station under payStationName with the fixed device type and function list,
     * and needs a session first. Nothing from the reply is stored here, so callers must set the
     * device id themselves.
     */
    public Map<String, Object> registerDevice(String payStationName)
    {
        final Vector<Object> params = new Vector<Object>();
        params.add(getSessionId());
        params.add(payStationName);
        params.add(DEVICE_TYPE);
        params.add(DEFAULT_FUNCTIONS);
        return ((Map<String, Object>) execute(METHOD_REGISTER_DEVICE, params));
    }

    /**
     * Needs only the session id. Generic casts are not checked at runtime, so a reply with other
     * element types fails later, where it is read.
     */
    public Vector<Vector<Object>> getAllGlobalConfig()
    {

        final Vector<Object> params = new Vector<Object>();
        params.add(getSessionId());
        return ((Vector<Vector<Object>>) execute(METHOD_GET_ALL_GLOBAL_CONFIG,
                                                 params));
    }

    /**
     * Like getAllGlobalConfig but for this device, so the device id must already be set.
     */
    public Vector<Vector<Object>> getAllDeviceConfig()
    {

        final Vector<Object> params = new Vector<Object>();
        params.add(getSessionId());
        params.add(getDeviceId());
        return ((Vector<Vector<Object>>) execute(METHOD_GET_ALL_DEVICE_CONFIG,
                                                 params));
    }

    public Hashtable<String, Object> beginAddCreditToUser(String userName)
    {

        final Vector<Object> params = new Vector<Object>();
        params.add(getSessionId());
        params.add(getDeviceId());
        params.add(userName);
        return ((Hashtable<String, Object>) execute(METHOD_BEGIN_ADD_CREDIT_TO_USER,
                                                    params));
    }

    /**
     * Denominations are passed through as given; a null comment is sent as an empty string, while
     * userName is sent untrimmed.
     */
    public boolean addCreditToUserWithDenominations(String userName,
                                                    Vector<Vector<Object>> denominations,
                                                    String comment)
    {

        final Vector<Object> params = new Vector<Object>();
        params.add(getSessionId());
        params.add(getDeviceId());
        params.add(userName);
        params.add(denominations);
        params.add(StringUtils.trimToEmpty(comment));
        return ((Boolean) execute(METHOD_ADD_CREDIT_TO_USER_WITH_DENOMINATIONS,
                                  params)).booleanValue();
    }

    /**
     * The reply is cast to Hashtable outside execute, so a different reply type raises
     * ClassCastException rather than ServerConnectionException.
     */
    public Hashtable<String, Object> getUserDetails(String userName)
    {
        final Vector<Object> params = new Vector<Object>();
        params.add(getSessionId());
        params.add(getDeviceId());
        params.add(userName);
        params.add(Integer.valueOf(1));
        return ((Hashtable<String, Object>) execute(METHOD_GET_USER_DETAILS,
                                                    params));
    }

    public Map<String, Object> callPlugin(String extDevicePluginId,
                                          Hashtable<String, Object> args)
    {
        final Vector<Object> params = new Vector<Object>();
        params.add(getSessionId());
        params.add(getDeviceId());
        params.add(extDevicePluginId);
        params.add(args);
        // The same applies here: the reply must be a Hashtable, and any other type fails outside
        // execute's error mapping.
        final Map<String, Object> result = (Hashtable<String, Object>) execute(METHOD_CALL_PLUGIN,
                                                                               params);
        return result;
    }

    /**
     * Executes the specified method with given params. 
     * 
     * @throws biz.brarorex.pcng.release.ServerConnection.ServerConnectionException if the call fails.
     */
    @SuppressWarnings("unchecked")
    protected Object execute(String method, final Vector<Object> params)
    {
        // Runs one synchronous XML-RPC call and maps every failure to ServerConnectionException.
        // Call details and timing are logged only at debug level.
        try
        {
            final long startTime = System.currentTimeMillis();

            if (this.logger.isDebugEnabled())
            {
                this.logger.debug("Calling method: " + method + "(" + params
                        + ")");
            }

            final Object result = this._xmlRpcClient.execute(method, params);

            if (this.logger.isDebugEnabled())
            {
                this.logger.debug("Call to method: "
                        + method
                        + " took "
                        + (System.currentTimeMillis() - startTime)
                        + " ms.");
            }

            // A server error can come back as a returned XmlRpcException object rather than a
            // thrown one; rethrowing it sends both kinds through the same catch block.
            if (result instanceof XmlRpcException)
            {
                throw (XmlRpcException) result;
            }

            return result;
        }
        catch (final XmlRpcException e)
        {
            // error returned from server
            this.logger.debug(e.getMessage(), e);
            // Server errors keep both their message and their cause.
            throw new biz.brarorex.pcng.release.ServerConnection.ServerConnectionException(e.getMessage(), e);
        }
        catch (final ConnectException ce)
        {
            this.logger.debug(ce.getMessage());
            // A connection failure uses the constructor with the leading true flag and drops the
            // original exception as cause, unlike the other two paths.
            throw new biz.brarorex.pcng.release.ServerConnection.ServerConnectionException(true,
                                                "Problem communicating with server: "
                                                        + ce.getMessage());
        }
        catch (final Exception e)
        {
            // Everything else, including other I/O errors, is wrapped with its cause.
            this.logger.debug(e.getMessage(), e);
            throw new biz.brarorex.pcng.release.ServerConnection.ServerConnectionException("Problem communicating with server: "
                                                        + e.getMessage(), e);
        }
    }

    public String getSessionId()
    {
        return _sessionId;
    }

    public void setSessionId(String sessionId)
    {
        _sessionId = sessionId;
    }

    public String getDeviceId()
    {
        return _deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        _deviceId = deviceId;
    }

}
