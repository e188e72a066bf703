/*
 * Wraps the device's SOAP management ports (status/config, custom service CSV, XCP plugins,
 * exclusive control, service state, jobs and job logs) behind one object per device. The
 * constructor builds a port wrapper for each port from the same host and credentials, all on HTTPS
 * port 443. It then reads the device and product information once and rejects a device whose SSL
 * status check fails. Configuration reads and writes, job and job-log queries, and folder, service
 * and plugin listings run directly on this class without a session. Plugin, custom-service,
 * local-data and power operations live on ExclusiveSession, which holds a device exclusive context
 * and sends it as a SOAP header with each of its calls. withExclusiveSession creates such a
 * session through a retrying builder, runs a callback and closes the session in a finally block.
 * Two SOAP handlers add that header and give uploaded files the content IDs that the requests'
 * cid: references point at.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.SetupException;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Doubles;
import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.xml.ws.client.ClientTransportException;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;
import jakarta.xml.ws.soap.AddressingFeature;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import jp.co.fujixerox._2003._12.ssm.management.Fault;
import jp.co.fujixerox._2003._12.ssm.management.job.JobInfo;
import jp.co.fujixerox._2003._12.ssm.management.job.ObjectFactory;
import jp.co.fujixerox._2003._12.ssm.management.job.Respond;
import jp.co.fujixerox._2003._12.ssm.management.job.wsdl.JobManagement;
import jp.co.fujixerox._2003._12.ssm.management.job.wsdl.JobPortType;
import jp.co.fujixerox._2003._12.ssm.management.joblog.JobLogInfo;
import jp.co.fujixerox._2003._12.ssm.management.joblog.wsdl.JobLogManagement;
import jp.co.fujixerox._2003._12.ssm.management.joblog.wsdl.JobLogPortType;
import jp.co.fujixerox._2003._12.ssm.management.state.StateTypeEnum;
import jp.co.fujixerox._2003._12.ssm.management.state.wsdl.ServiceStateManagement;
import jp.co.fujixerox._2003._12.ssm.management.state.wsdl.ServiceStatePortType;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.Attribute;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.ConfigObject;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.SetAttributeResult;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.SetAttributeResultTypeEnum;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl.StatusConfigManagement;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl.StatusConfigPortType;
import jp.co.fujixerox._2007._07.ssm.management.csv.AddCsvResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.CreateCsvFolderResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.DeleteCsvFilesResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.DeleteCsvFolderResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.DeleteCsvResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvFolderResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.SetCsvResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.StoreCsvFiles;
import jp.co.fujixerox._2007._07.ssm.management.csv.StoreCsvFilesResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.wsdl.CsvManagement;
import jp.co.fujixerox._2007._07.ssm.management.csv.wsdl.CsvPortType;
import jp.co.fujixerox._2007._07.ssm.management.exclusion.ExclusiveContext;
import jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl.ExclusionPortType;
import jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl.ExclusiveControl;
import jp.co.fujixerox._2009._01.ssm.management.csv.DisplayMode;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTiming;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTimingEnum;
import jp.co.fujixerox._2009._06.ssm.management.csv.AuthInformation;
import jp.co.fujixerox._2009._06.ssm.management.csv.SendInformation;
import jp.co.fujixerox._2009._06.ssm.management.csv.ServiceAccessRule;
import jp.co.fujixerox._2010._06.ssm.management.csv.AreaEnum;
import jp.co.fujixerox._2010._06.ssm.management.csv.LocalDataIdentifier;
import jp.co.fujixerox._2011._01.ssm.management.xcp.AddXCPPlugin;
import jp.co.fujixerox._2011._01.ssm.management.xcp.AddXCPPluginResponse;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginFile;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation;
import jp.co.fujixerox._2011._01.ssm.management.xcp.SetXCPPlugin;
import jp.co.fujixerox._2011._01.ssm.management.xcp.SetXCPPluginResponse;
import jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.XCPPluginManagement;
import jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.XCPPluginPortType;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoapOutbound
{
  private static final Logger logger = LoggerFactory.getLogger(SoapOutbound.class);

  /**
   * Port 80 is used only by the anonymous, credential-free status/config constructor; every
   * wrapper the outer constructor builds targets HTTPS on 443 instead.
   */
  private static final int HTTP_PORT = 80;
  private static final int HTTPS_PORT = 443;

  /**
   * Copies of the constructor arguments kept for the getters and toString; each port wrapper was
   * handed its own host and credentials when it was built.
   */
  private final long _deviceID;
  private final String _deviceName;
  private final String _hostname;
  private final String _username;
  private final String _password;

  /**
   * Attempt count and pause between attempts, in seconds, handed to every ExclusiveSessionBuilder
   * this device creates; see build for how the count maps to attempts.
   */
  private final int _loginTries;
  private final int _loginTriesSleep;

  /**
   * One wrapper per SOAP port, built in the constructor before any device query runs.
   */
  private final FujiXeroxSoapStatusConfigService _statusConfigService;
  private final FujiXeroxSoapCsvService _csvService;
  private final FujiXeroxSoapXCPPluginService _xcpPluginService;
  private final FujiXeroxSoapExclusiveControlService _exclusionControlService;
  private final FujiXeroxSoapServiceStateManagement _serviceStateManagement;

  /**
   * Fetched once during construction and never refreshed, so the getters return that snapshot even
   * if the device changes later.
   */
  private final FujiXeroxDeviceInfo _deviceInfo;
  private final FujiXeroxProductInfo _productInfo;

  private final FujiXeroxSoapJobService _jobService;
  private final FujiXeroxSoapJobLogService _jobLogService;

  /**
   * Construction talks to the device: the device-info and product-info queries run here, so an
   * unreachable host or a failed SOAP call surfaces as a SetupException from the constructor and
   * no instance is created.
   */
  public SoapOutbound(
      final long deviceID,
      final String deviceName,
      final String hostname,
      final String username,
      final String password,
      int loginTries,
      int loginTriesSleep)
      throws SetupException
  {

    _statusConfigService = new FujiXeroxSoapStatusConfigService(hostname, username, password);
    _csvService = new FujiXeroxSoapCsvService(hostname, username, password);
    _xcpPluginService = new FujiXeroxSoapXCPPluginService(hostname, username, password);
    _exclusionControlService = new FujiXeroxSoapExclusiveControlService(hostname, username, password);
    _serviceStateManagement = new FujiXeroxSoapServiceStateManagement(hostname, username, password);

    _jobService = new FujiXeroxSoapJobService(hostname, username, password);
    _jobLogService = new FujiXeroxSoapJobLogService(hostname, username, password);

    _deviceName = deviceName;
    _deviceID = deviceID;
    _hostname = hostname;
    _username = username;
    _password = password;

    _loginTries = loginTries;
    _loginTriesSleep = loginTriesSleep;

    // toString reads only id, name and host, which are all assigned by this point, while the two
    // info fields are still null.
    logger.debug("Create device: {}", this);

    // The wrappers and _hostname must be set before these two calls, because both queries use
    // _statusConfigService and put _hostname into their error messages.
    _deviceInfo = getDeviceInformation();
    _productInfo = getProductInformation();

    logger.debug("Device info: {}", _deviceInfo);
    logger.debug("Product info: {}", _productInfo);

    // sslStatus judges the string the device reported; when it returns false the device is
    // rejected with a SetupException that names it.
    if (!FujiXeroxConstants.APIUtils.sslStatus(_deviceInfo.getSSLStatus()))
    {
      throw new SetupException("SSL is not enabled, please configure SSL on device: " + getDeviceName());
    }
  }

  public String getHostname()
  {
    return _hostname;
  }

  public String getUsername()
  {
    return _username;
  }

  public String getPassword()
  {
    return _password;
  }

  public String getDeviceName()
  {
    return _deviceName;
  }

  public long getDeviceID()
  {
    return _deviceID;
  }

  public FujiXeroxDeviceInfo getDeviceInfo()
  {
    return _deviceInfo;
  }

  public FujiXeroxProductInfo getProductInfo()
  {
    return _productInfo;
  }

  /**
   * Mutable holder for the root management object's attributes, filled from the device's attribute
   * list in getDeviceInformation.
   */
  public static class FujiXeroxDeviceInfo
  {
    String name;
    String vendor;
    String serviceIdentifier;
    String version;
    String sslStatus;
    int sslport;
    String sslKeyType;
    String ssmiVersion;
    String sjfiVersion;

    public String getName()
    {
      return name;
    }

    public void setName(String name)
    {
      this.name = name;
    }

    public String getVendor()
    {
      return vendor;
    }

    public void setVendor(String vendor)
    {
      this.vendor = vendor;
    }

    public String getServiceIdentifier()
    {
      return serviceIdentifier;
    }

    public void setServiceIdentifier(String serviceIdentifier)
    {
      this.serviceIdentifier = serviceIdentifier;
    }

    public String getVersion()
    {
      return version;
    }

    public void setVersion(String version)
    {
      this.version = version;
    }

    public String getSSLStatus()
    {
      return sslStatus;
    }

    public void setSSLStatus(String sslStatus)
    {
      this.sslStatus = sslStatus;
    }

    public int getSSLPort()
    {
      return sslport;
    }

    public void setSSLPort(int sslPort)
    {
      this.sslport = sslPort;
    }

    public String getSSLKeyType()
    {
      return sslKeyType;
    }

    public void setSSLKeyType(String sslKeyType)
    {
      this.sslKeyType = sslKeyType;
    }

    public String getSSMIVersion()
    {
      return ssmiVersion;
    }

    public void setSSMIVersion(String ssmiVersion)
    {
      this.ssmiVersion = ssmiVersion;
    }

    public String getSJFIVersion()
    {
      return sjfiVersion;
    }

    public void setSJFIVersion(String sjfiVersion)
    {
      this.sjfiVersion = sjfiVersion;
    }

    /**
     * serviceIdentifier is left out of the string; sslport is a primitive int, so omitNullValues
     * never drops it and it prints as 0 when the device sent no port.
     */
    @Override
    public String toString()
    {
      return MoreObjects
          .toStringHelper(getClass())
          .add("name", name)
          .add("vendor", vendor)
          .add("version", version)
          .add("SSLStatus", sslStatus)
          .add("SSLKeyType", sslKeyType)
          .add("SSLPort", sslport)
          .add("SSMIVersion", ssmiVersion)
          .add("SJFIVersion", sjfiVersion)
          .omitNullValues()
          .toString();
    }
  }

  /**
   * Maps only the first returned config object onto a new holder; getDeviceConfig has already
   * thrown on an empty response, so getFirst has an element to return.
   */
  FujiXeroxDeviceInfo getDeviceInformation()
      throws SetupException
  {
    List<ConfigObject> configObjects = getDeviceConfig("urn:fujixerox:names:ssm:1.0:management:root");

    FujiXeroxDeviceInfo info = new FujiXeroxDeviceInfo();
    FujiXeroxUtils.setProperties(info, configObjects.getFirst().getAttributes());

    return info;
  }

  /**
   * Sends one request for all the given config object names. The request list goes in through a
   * Holder, and the port replaces holder.value with the device's answer, so the returned list is
   * the response, not the request. With no names the request is empty. An empty response always
   * raises SetupException from inside the callback.
   */
  List<ConfigObject> getDeviceConfig(final String... names)
      throws SetupException
  {
    return _statusConfigService.callService(port -> {
      List<ConfigObject> objs = Lists.newArrayList();

      for (String name : names)
      {
        ConfigObject obj = new ConfigObject();
        obj.setName(name);

        objs.add(obj);
      }

      // getAttribute is an in/out call: the Holder carries the requested names in and the returned
      // objects out.
      Holder<List<ConfigObject>> holder = new Holder<>(objs);
      port.getAttribute(holder);

      if (holder.value.isEmpty())
      {
        throw new SetupException("No device info returned for device: " + _hostname);
      }

      return holder.value;
    });
  }

  /**
   * Passes the config objects to setAttribute and returns its result as is; its status can report
   * that a reboot is needed, which setAuthenticationMode checks.
   */
  SetAttributeResult setDeviceConfig(final List<ConfigObject> configs)
      throws SetupException
  {
    return _statusConfigService.callService(port -> port.setAttribute(configs));
  }

  /**
   * Properties of the account configuration object. The boxed Boolean and Integer fields stay null
   * until set, so a config built by hand, as in setAuthenticationMode, fills only the fields it
   * assigns.
   */
  public static class FujiXeroxAuthConfig
  {
    String _authenticationMode;
    String _auditronMode;
    String _userInformationLocation;
    String _userIDDisplayString;
    String _accountIDDisplayString;
    String _requiredAuthInfo;

    Boolean _passwordMode;
    Boolean _copyAuditron;
    Boolean _printAuditron;
    Boolean _scanAuditron;
    Boolean _faxAuditron;
    Boolean _userValidation;
    Boolean _noAccountUserPrint;
    Boolean _copyLimitedColorSupported;
    Boolean _printLimitedColorSupported;
    Boolean _passwordModeForAccessory;
    Boolean _useValidationServer;
    Boolean _remoteUserValidation;
    Boolean _caseInsensitiveUserID;

    Integer _passwordMinLength;

    public String getAuthenticationMode()
    {
      return _authenticationMode;
    }

    public String getAuditronMode()
    {
      return _auditronMode;
    }

    public void setAuthenticationMode(String authenticationMode)
    {
      this._authenticationMode = authenticationMode;
    }

    public void setAuditronMode(String auditronMode)
    {
      this._auditronMode = auditronMode;
    }

    public String getUserInformationLocation()
    {
      return _userInformationLocation;
    }

    public void setUserInformationLocation(String userInformationLocation)
    {
      this._userInformationLocation = userInformationLocation;
    }

    public String getUserIDDisplayString()
    {
      return _userIDDisplayString;
    }

    public void setUserIDDisplayString(String userIDDisplayString)
    {
      this._userIDDisplayString = userIDDisplayString;
    }

    public String getAccountIDDisplayString()
    {
      return _accountIDDisplayString;
    }

    public void setAccountIDDisplayString(String accountIDDisplayString)
    {
      this._accountIDDisplayString = accountIDDisplayString;
    }

    public String getRequiredAuthInfo()
    {
      return _requiredAuthInfo;
    }

    public void setRequiredAuthInfo(String requiredAuthInfo)
    {
      this._requiredAuthInfo = requiredAuthInfo;
    }

    public Boolean getPasswordMode()
    {
      return _passwordMode;
    }

    public void setPasswordMode(Boolean passwordMode)
    {
      this._passwordMode = passwordMode;
    }

    public Boolean getCopyAuditron()
    {
      return _copyAuditron;
    }

    public void setCopyAuditron(Boolean copyAuditron)
    {
      this._copyAuditron = copyAuditron;
    }

    public Boolean getPrintAuditron()
    {
      return _printAuditron;
    }

    public void setPrintAuditron(Boolean printAuditron)
    {
      this._printAuditron = printAuditron;
    }

    public Boolean getScanAuditron()
    {
      return _scanAuditron;
    }

    public void setScanAuditron(Boolean scanAuditron)
    {
      this._scanAuditron = scanAuditron;
    }

    public Boolean getUserValidation()
    {
      return _userValidation;
    }

    public void setUserValidation(Boolean userValidation)
    {
      this._userValidation = userValidation;
    }

    public Boolean getNoAccountUserPrint()
    {
      return _noAccountUserPrint;
    }

    public void setNoAccountUserPrint(Boolean noAccountUserPrint)
    {
      this._noAccountUserPrint = noAccountUserPrint;
    }

    public Boolean getCopyLimitedColorSupported()
    {
      return _copyLimitedColorSupported;
    }

    public void setCopyLimitedColorSupported(Boolean copyLimitedColorSupported)
    {
      this._copyLimitedColorSupported = copyLimitedColorSupported;
    }

    public Boolean getPrintLimitedColorSupported()
    {
      return _printLimitedColorSupported;
    }

    public void setPrintLimitedColorSupported(Boolean printLimitedColorSupported)
    {
      this._printLimitedColorSupported = printLimitedColorSupported;
    }

    public Boolean getPasswordModeForAccessory()
    {
      return _passwordModeForAccessory;
    }

    public void setPasswordModeForAccessory(Boolean passwordModeForAccessory)
    {
      this._passwordModeForAccessory = passwordModeForAccessory;
    }

    public Boolean getUseValidationServer()
    {
      return _useValidationServer;
    }

    public void setUseValidationServer(Boolean useValidationServer)
    {
      this._useValidationServer = useValidationServer;
    }

    public Boolean getRemoteUserValidation()
    {
      return _remoteUserValidation;
    }

    public void setRemoteUserValidation(Boolean remoteUserValidation)
    {
      this._remoteUserValidation = remoteUserValidation;
    }

    public Boolean getCaseInsensitiveUserID()
    {
      return _caseInsensitiveUserID;
    }

    public void setCaseInsensitiveUserID(Boolean caseInsensitiveUserID)
    {
      this._caseInsensitiveUserID = caseInsensitiveUserID;
    }

    public Integer getPasswordMinLength()
    {
      return _passwordMinLength;
    }

    public void setPasswordMinLength(Integer passwordMinLength)
    {
      this._passwordMinLength = passwordMinLength;
    }

    public Boolean getFAXAuditron()
    {
      return _faxAuditron;
    }

    public void setFAXAuditron(Boolean faxAuditron)
    {
      this._faxAuditron = faxAuditron;
    }

    /**
     * The reflection-based output lists every field, null ones included, prefixed with the short
     * class name.
     */
    @Override
    public String toString()
    {
      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }

  /**
   * Same read pattern as getDeviceInformation, but for the account configuration object; only the
   * first returned object's attributes are mapped.
   */
  FujiXeroxAuthConfig getDeviceAuthenticationConfig()
      throws SetupException
  {
    List<ConfigObject> configObjects = getDeviceConfig("urn:fujixerox:names:ssm:1.0:management:AccountConfiguration");

    FujiXeroxAuthConfig config = new FujiXeroxAuthConfig();
    FujiXeroxUtils.setProperties(config, configObjects.getFirst().getAttributes());

    return config;
  }

  /**
   * Wraps the attributes derived from config in one ConfigObject named for the account
   * configuration and writes it with setDeviceConfig as a single-element list.
   */
  SetAttributeResult setDeviceAuthenticationConfig(FujiXeroxAuthConfig config)
      throws SetupException
  {
    ConfigObject obj = new ConfigObject();
    obj.setName("urn:fujixerox:names:ssm:1.0:management:AccountConfiguration");

    List<Attribute> attrs = FujiXeroxUtils.getProperties(config);
    obj.getAttributes().addAll(attrs);

    return setDeviceConfig(Collections.singletonList(obj));
  }

  /** Poll the custom service folder until it is no longer updating. */
  public void waitForServiceFolder(final String serviceName)
      throws SetupException
  {
    FujiXeroxConstants.FolderState authFolderState;
    do
    {
      // Each pass makes one SOAP call, and there is no pause between passes.
      List<ListCsvFolderResponse.Folder> authFolder = listCsvFolder(serviceName);
      // A missing folder or an EMPTY state raises IllegalStateException from Preconditions, not
      // SetupException, so callers that catch only SetupException will not stop it.
      Preconditions.checkState(!authFolder.isEmpty(), "The folder for service: " + serviceName + " doesn't exist");

      // Only the first listed folder's state is checked; the loop ends as soon as that state is
      // neither UPDATING nor EMPTY.
      authFolderState = FujiXeroxConstants.APIUtils.getState(authFolder.getFirst());
      Preconditions.checkState(!authFolderState.equals(FujiXeroxConstants.FolderState.EMPTY),
          "Custom service folder empty after creation");
    }
    while (FujiXeroxConstants.FolderState.UPDATING.equals(authFolderState));
  }

  /**
   * Product attributes read once at construction; generationNumber keeps the raw string from the
   * device and is parsed only on demand.
   */
  public static class FujiXeroxProductInfo
  {
    String serialNumber;
    String productCode;
    String familyCode;
    String documentRawFormatVersion;
    String generationNumber;
    String providerAssetNumber;
    String customerAssetNumber;

    public String getSerialNumber()
    {
      return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
      this.serialNumber = serialNumber;
    }

    public String getProductCode()
    {
      return productCode;
    }

    public void setProductCode(String productCode)
    {
      this.productCode = productCode;
    }

    public String getFamilyCode()
    {
      return familyCode;
    }

    public void setFamilyCode(String familyCode)
    {
      this.familyCode = familyCode;
    }

    public String getDocumentRawFormatVersion()
    {
      return documentRawFormatVersion;
    }

    public void setDocumentRawFormatVersion(String documentRawFormatVersion)
    {
      this.documentRawFormatVersion = documentRawFormatVersion;
    }

    public String getGenerationNumber()
    {
      return generationNumber;
    }

    public void setGenerationNumber(String generationNumber)
    {
      this.generationNumber = generationNumber;
    }

    public String getProviderAssetNumber()
    {
      return providerAssetNumber;
    }

    public void setProviderAssetNumber(String providerAssetNumber)
    {
      this.providerAssetNumber = providerAssetNumber;
    }

    public String getCustomerAssetNumber()
    {
      return customerAssetNumber;
    }

    public void setCustomerAssetNumber(String customerAssetNumber)
    {
      this.customerAssetNumber = customerAssetNumber;
    }

    /**
     * Parses generationNumber as a double and falls back to 9 for a null or unparseable value; for
     * example "11" gives 11.0, while "abc" or null gives 9.0.
     */
    public Double getDeviceGenerationNumber()
    {
      String generationNumber = getGenerationNumber();
      return MoreObjects.firstNonNull(generationNumber == null ? null : Doubles.tryParse(generationNumber), 9d);
    }

    /**
     * Return a flag specifying whether the device supports installation and
     * management of XCP Plugins.
     * 
     * @return true if XCP Plugin management is supported on this device
     */
    boolean isPluginManagementSupported()
    {
      // Generation 10 or above counts as supported, so the fallback of 9 means unsupported; for
      // example "10.0" passes and "9.5" does not.
      return Doubles.compare(getDeviceGenerationNumber(), 10) >= 0;
    }

    /**
     * Prints only product code, family code, generation and serial number; the raw format version
     * and both asset numbers are left out.
     */
    @Override
    public String toString()
    {
      return MoreObjects
          .toStringHelper(getClass())
          .add("ProductCode", productCode)
          .add("FamilyCode", familyCode)
          .add("GenerationNumber", generationNumber)
          .add("SerialNumber", serialNumber)
          .omitNullValues()
          .toString();
    }
  }

  /**
   * Same in/out getAttribute pattern as getDeviceConfig, for the product information object alone.
   * The request is an immutable singleton list, and the port replaces it through holder.value.
   * Only the first returned object is mapped.
   */
  FujiXeroxProductInfo getProductInformation()
      throws SetupException
  {
    return _statusConfigService.callService(port -> {
      ConfigObject obj = new ConfigObject();
      obj.setName("urn:fujixerox:names:ssm:1.0:management:productInformation");

      Holder<List<ConfigObject>> holder = new Holder<>(Collections.singletonList(obj));
      port.getAttribute(holder);

      if (holder.value.isEmpty())
      {
        throw new SetupException("No product info returned for device: " + _hostname);
      }

      FujiXeroxProductInfo info = new FujiXeroxProductInfo();
      FujiXeroxUtils.setProperties(info, holder.value.getFirst().getAttributes());
      return info;
    });
  }

  /** Get the active job list in device memory. */
  public JobTracking.FujiXeroxJobList getJobListInMemory()
      throws SetupException
  {
    logger.debug("Get job list from memory.");
    return _jobService.callService(port -> {
      // No filter or response options are passed, so every argument is null.
      List<JobInfo> jobInfoList = port.getJobList(null, null, null, null, null, null, null, null);
      return new JobTracking.FujiXeroxJobList(jobInfoList);
    });
  }

  /** Get the active job list in device memory, including DeviceJobInfo. */
  public JobTracking.FujiXeroxJobList getJobDeviceInfoListInMemory()
      throws SetupException
  {
    return _jobService.callService(port -> {
      Respond respond = new Respond();
      // For DeviceJobInfo set to null
      respond.getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations().add(
          new ObjectFactory().createJobInfoDeviceJobInformation(null));

      // Respond goes in the sixth position, the slot left null in getJobListInMemory; every other
      // argument stays null.
      List<JobInfo> jobInfoList = port.getJobList(null, null, null, null, null, respond, null, null);
      return new JobTracking.FujiXeroxJobList(jobInfoList);
    });
  }

  /** Get the job with the specified ID from device memory. */
  @Nullable
  private JobTracking.FujiXeroxJob getJobInMemory(final String jobId)
      throws SetupException
  {
    logger.debug("Find job {} in device memory", jobId);
    return _jobService.callService(port -> {
      // The job ID goes in the fourth argument. An empty result means the job is not in memory,
      // and null is returned rather than an exception.
      List<JobInfo> jobInfoList = port.getJobList(null, null, null, jobId, null, null, null, null);

      if (jobInfoList.isEmpty())
      {
        return null;
      }

      // If several jobs come back, only the first is wrapped.
      return new JobTracking.FujiXeroxJob(jobInfoList.getFirst());
    });
  }

  /** Get the job with the specified ID from continuous job log. */
  @Nullable
  public JobTracking.FujiXeroxJob getJob(final String jobId)
      throws SetupException
  {
    // Device memory is checked first. The log files are read only when the job is not found there,
    // one SOAP call per file, from the newest log number down to the oldest. The search stops at the first
    // match.
    JobTracking.FujiXeroxJob returnJob = getJobInMemory(jobId);

    if (returnJob == null)
    {
      logger.debug("Job {} not in device memory, find in device logs.", jobId);

      // The log range is read once, before the scan starts.
      JobTracking.FujiXeroxJobLogInfo jobLogInfo = getJobLogInfo();

      // Iterate from newest to oldest, stop once we find the job
      for (int i = jobLogInfo.getNewestLogNumber(); i >= jobLogInfo.getOldestLogNumber() && returnJob == null; i--)
      {

        // Each pass is one SOAP call for one log file. With no match, every file from newest to
        // oldest is read and null is returned; for example, newest 7 and oldest 3 cost five calls.
        // A newest number below the oldest reads no file.
        JobTracking.FujiXeroxJobList jobList = getJobLog(i);

        for (JobTracking.FujiXeroxJob job : jobList.getJobList().values())
        {
          if (jobId.equals(job.getJobId()))
          {
            logger.debug("Found job {} in log no {}", jobId, i);

            returnJob = job;
            // break leaves only the inner loop; the outer loop's returnJob == null condition then
            // ends the file scan.
            break;
          }
        }
      }
    }

    return returnJob;
  }

  /** Get the job logs information such as e.g. newest and oldest log numbers. */
  public JobTracking.FujiXeroxJobLogInfo getJobLogInfo()
      throws SetupException
  {
    return _jobLogService.callService(port -> {
      JobLogInfo jobLogInfo = port.getJobLogInfo();
      // intValue keeps only the low 32 bits of each BigInteger, so log numbers are expected to fit
      // in an int.
      return new JobTracking.FujiXeroxJobLogInfo(jobLogInfo.getNewestLogNumber().intValue(), jobLogInfo.getOldestLogNumber().intValue());
    });
  }

  /** Get the contents of a job log file */
  public JobTracking.FujiXeroxJobList getJobLog(final int jobLogNumber)
      throws SetupException
  {
    logger.debug("Get job log {}", jobLogNumber);

    return _jobLogService.callService(port -> {
      // The int log number is widened to BigInteger for the port; each log file becomes its own
      // job list.
      List<JobInfo> jobInfoList = port.getJobLog(BigInteger.valueOf(jobLogNumber));
      return new JobTracking.FujiXeroxJobList(jobInfoList);
    });
  }

  /**
   * Get the unique job log identifier for current job log. The current job log
   * consists of live job list information (in device memory) and latest log
   * file on the device.
   *
   * We determine the last log number from the job log information (i.e.
   * JobLogInfo.getNewestLogNumber) and the last job ID from the job list (i.e.
   * JobList.getJobList().lastKey()).
   */
  public JobTracking.FujiXeroxJobLogStatus getJobLogStatus()
      throws SetupException
  {
    JobTracking.FujiXeroxJobLogInfo jobLogInfo = getJobLogInfo();

    // Uses the memory list that includes device job information, not the plain one.
    JobTracking.FujiXeroxJobList jobList = getJobDeviceInfoListInMemory();

    // When memory holds no jobs, the newest log file takes its place. A negative newest number
    // skips that read: with -1 the empty list stays as it is.
    if (jobList.getJobList().isEmpty() && jobLogInfo.getNewestLogNumber() >= 0)
    {
      jobList = getJobLog(jobLogInfo.getNewestLogNumber());
    }

    JobTracking.FujiXeroxJobLogStatus status;
    // An empty list, from memory or from the fallback log, gives a status built with no arguments.
    // Otherwise the sorted job map's lastKey, the highest job ID in its ordering, is paired with
    // the newest log number.
    if (jobList.getJobList().isEmpty())
    {
      status = new JobTracking.FujiXeroxJobLogStatus();
    }
    else
    {
      status = new JobTracking.FujiXeroxJobLogStatus(jobList.getJobList().lastKey(), jobLogInfo.getNewestLogNumber());
    }
    return status;
  }

  /**
   * Get a complete list of all jobs that are present in device memory and disk
   * log that have not yet been processed either completely or partially.
   *
   * If a log number is specified then that log has been processed partially or
   * completely. If a job ID is specified along with the log number then only
   * jobs in the log that follow the job will be returned.
   *
   * @param lastLogNo
   *          the log number of the last log file fully/partially processed
   * @param lastJobNo
   *          the job ID of the last job log processed
   * @return the job log list to process in this job logging run
   * @throws SetupException
   */
  public JobTracking.FujiXeroxJobLogList getJobLogList(@Nullable Integer lastLogNo, @Nullable String lastJobNo)
      throws SetupException
  {
    logger.debug("getJobLogList: lastLogNo={}, lastJobNo={}", lastLogNo, lastJobNo);

    JobTracking.FujiXeroxJobLogInfo jobLogInfo = getJobLogInfo();
    // The newest log number is read once, before any file is fetched, and handed to the result
    // list with lastJobNo.
    JobTracking.FujiXeroxJobLogList jobLogList = new JobTracking.FujiXeroxJobLogList(jobLogInfo.getNewestLogNumber(), lastJobNo);

    // Both values present means a resumed run, both absent a first run; exactly one present throws
    // SetupException before any log is read.
    int startLogNo;
    if (lastLogNo != null && lastJobNo != null)
    {
      // We processed some of the log. Start from the next log.
      startLogNo = lastLogNo + 1;
    }
    else if (lastLogNo == null && lastJobNo == null)
    {
      // Log never processed. Start from the oldest log.
      startLogNo = jobLogInfo.getOldestLogNumber();
    }
    else
    {
      throw new SetupException("Missing last log number. Can not retrieve jobs.");
    }

    // Reads every log from startLogNo to the newest inclusive, one call each. For example,
    // lastLogNo 5 with newest 7 reads logs 6 and 7, and a start above the newest reads none.
    for (int i = startLogNo; i <= jobLogInfo.getNewestLogNumber(); i++)
    {
      jobLogList.addJobLog(getJobLog(i));
    }

    // Finally poll in memory job log after getting latest device job log.
    jobLogList.addJobLog(getJobListInMemory());

    return jobLogList;
  }

  /**
   * Changes the device's service state inside an exclusive session with a 120-second expiry and
   * job restriction on; waitSeconds is passed to the device call unchanged. For power off, reboot
   * and shutdown, close skips the release call and its one-second pause.
   */
  public void operateService(final StateTypeEnum state, final int waitSeconds)
      throws SetupException
  {
    boolean shuttingDown = EnumSet.of(StateTypeEnum.POWER_OFF, StateTypeEnum.REBOOT, StateTypeEnum.SHUTDOWN).contains(state);
    // Session release not required for power off, reboot or shutdown operation
    withExclusiveSession(session -> {
      session.operateService(state, waitSeconds);
      return null;
    }, 120, true, !shuttingDown);
  }

  /**
   * Writes a fresh account configuration with six fields set: authentication mode Custom or Off,
   * auditron mode Off, print auditron false, and copy, scan and fax auditron following the flag.
   * For example, false gives mode Off with all four auditron flags false. Returns true only when
   * the device reports NEED_REBOOT; any other status gives false.
   */
  public boolean setAuthenticationMode(boolean enableCustomLogin)
      throws SetupException
  {
    FujiXeroxAuthConfig config = new FujiXeroxAuthConfig();
    config.setAuthenticationMode(enableCustomLogin ? "Custom" : "Off");
    config.setAuditronMode("Off");
    config.setCopyAuditron(enableCustomLogin);
    config.setPrintAuditron(false);
    config.setScanAuditron(enableCustomLogin);
    config.setFAXAuditron(enableCustomLogin);

    SetAttributeResult result = setDeviceAuthenticationConfig(config);

    logger.debug("set authentication mode, config={}, status={}", config, result.getStatus());

    return result.getStatus().equals(SetAttributeResultTypeEnum.NEED_REBOOT);
  }

  /**
   * Identifiers of the plugins getInstalledPlugins keeps, in the order the device listed them, as
   * an unmodifiable list.
   */
  List<String> getInstalledPluginIds()
      throws SetupException
  {
    return getInstalledPlugins()
        .stream()
        .map(PluginInformation::getIdentifier)
        .toList();
  }

  List<PluginInformation> getInstalledPlugins()
      throws SetupException
  {
    // Asks for all plugins with no identifier list and keeps those whose identifier starts with
    // this package's own prefix; StringUtils.startsWith treats a null identifier as no match.
    return getInstalledPluginsWithFilter(null, pi -> StringUtils.startsWith(pi.getIdentifier(), "biz.brarorex.pcng.ext.device.fx"));
  }

  /**
   * Fetches the plugins for pluginIds, where null sends no identifier list, and applies filter
   * locally; filter must not be null, because Stream.filter rejects it.
   */
  List<PluginInformation> getInstalledPluginsWithFilter(List<String> pluginIds, Predicate<PluginInformation> filter)
      throws SetupException
  {

    return getXcpPlugin(pluginIds)
        .stream()
        .filter(filter)
        .toList();
  }

  @Nullable
  List<PluginInformation> listPlugins()
      throws SetupException
  {
    // Callers must treat null as distinct from an empty list; any SetupException whose root cause
    // is some other type is rethrown unchanged.
    try
    {
      return getXcpPlugin(null);
    }
    catch (SetupException ex)
    {
      // A transport failure yields null instead of an error
      if (!(Throwables.getRootCause(ex) instanceof ClientTransportException))
      {
        throw ex;
      }
    }
    return null;
  }

  /**
   * Holds one exclusive context, created on the device by the constructor. Every port call made
   * through the session, other than creating and releasing the context, sends that context's
   * identifier and expiry as a SOAP header. withExclusiveSession closes the session in finally so
   * that the context is released when release is required.
   */
  class ExclusiveSession
  {
    private final ExclusiveContext _context;
    private final int _expireSeconds;
    private final boolean _jobRestriction;
    private final boolean _sessionReleaseRequired;
    private final int _delayPostCloseMillis;

    ExclusiveSession(int expireSeconds, boolean jobRestriction, boolean sessionReleaseRequired)
        throws SetupException
    {
      // The context is created first; if the device refuses, the constructor throws and no session
      // exists, which is the failure ExclusiveSessionBuilder retries on.
      _context = createExclusiveContext(expireSeconds, jobRestriction);
      _expireSeconds = expireSeconds;
      _jobRestriction = jobRestriction;
      _sessionReleaseRequired = sessionReleaseRequired;
      // Fixed one-second pause that close applies after a release.
      _delayPostCloseMillis = 1000;
    }

    public void close()
        throws SetupException
    {
      // Without a required release, close does nothing and the context stays on the device as it
      // is.
      if (_sessionReleaseRequired)
      {
        releaseExclusiveContext();
        // Pause for 1 second after releasing the session
        Uninterruptibles.sleepUninterruptibly(_delayPostCloseMillis, TimeUnit.MILLISECONDS);
      }
    }

    /**
     * Gives callbacks access to the enclosing device's own queries during a session.
     */
    public SoapOutbound getDevice()
    {
      return SoapOutbound.this;
    }

    /**
     * Create the exclusive context on the device to start the exclusive
     * session.
     * 
     * @return the created exclusive context
     * @throws SetupException
     */
    private ExclusiveContext createExclusiveContext(final int expireSeconds, final boolean jobRestriction)
        throws SetupException
    {
      // expireSeconds is sent as a BigInteger; the returned context carries the identifier and
      // expiry string used in every header of this session.
      return _exclusionControlService.callService(port -> port.createExclusiveContext(BigInteger.valueOf(expireSeconds), jobRestriction));
    }

    /**
     * Release the exclusive context of this session.
     * 
     * @throws SetupException
     */
    private void releaseExclusiveContext()
        throws SetupException
    {
      _exclusionControlService.callService(port -> {
        // Releases by identifier only, using the context created in the constructor.
        port.releaseExclusiveContext(_context.getIdentifier());
        return null;
      });
    }

    /**
     * Builds a new handler for each call, carrying an ExclusiveContext header element in the
     * exclusion namespace with prefix excls.
     */
    private AddSoapHeaderHandler exclusiveContextHeaderHandler(ExclusiveContext context)
    {
      return new AddSoapHeaderHandler("excls", //
          "ExclusiveContext", //
          "http://www.fujixerox.co.jp/2007/07/ssm/management/exclusion",
          getExclusiveContextAsMap(context));
    }

    private ImmutableMap<String, String> getExclusiveContextAsMap(ExclusiveContext context)
    {
      // Identifier comes before Expire. ImmutableMap keeps insertion order, and
      // AddSoapHeaderHandler copies it into a LinkedHashMap, so the header children appear in that
      // order. A null identifier or expiry makes the builder throw.
      return ImmutableMap.<String, String>builder()
          .put("Identifier", context.getIdentifier())
          .put("Expire", context.getExpire())
          .build();
    }

    public void operateService(final StateTypeEnum state, final int waitSeconds)
        throws SetupException
    {
      // The header handler is passed to callService as an extra handler for this call; waitSeconds
      // becomes the first, BigInteger argument.
      _serviceStateManagement.callService(port -> {
        port.operateService(BigInteger.valueOf(waitSeconds), state);
        return null;
      }, exclusiveContextHeaderHandler(_context));
    }

    public boolean stopXcpPlugin(final String identifier)
        throws SetupException
    {
      // The port's checked Fault cannot leave the callback, so it is wrapped in
      // WebServiceException; the device's boolean result is returned as is.
      return _xcpPluginService.callService(port -> {
        try
        {
          return port.stopXCPPlugin(identifier);
        }
        catch (jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault e)
        {
          throw new WebServiceException(e);
        }
      }, exclusiveContextHeaderHandler(_context));
    }

    public boolean startXcpPlugin(final String identifier)
        throws SetupException
    {
      // Same wrapping as stopXcpPlugin, with the start operation.
      return _xcpPluginService.callService(port -> {
        try
        {
          return port.startXCPPlugin(identifier);
        }
        catch (jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault e)
        {
          throw new WebServiceException(e);
        }
      }, exclusiveContextHeaderHandler(_context));
    }

    /**
     * Install the plugin on the device.
     */
    public AddXCPPluginResponse addXcpPlugin(final String pluginFileName)
        throws SetupException
    {

      // The whole plugin file is read into memory before the call; an unreadable path surfaces as
      // SetupException naming the file.
      try (InputStream inputStream = new FileInputStream(pluginFileName))
      {
        // Content ID "1" links the request's cid:1 href to the attachment, because
        // AddAttachmentContentIdHandler gives the first outgoing attachment this ID.
        final String attachmentContentId = "1";

        final byte[] pluginFile = IOUtils.toByteArray(inputStream);

        // Both handlers apply to this call only: one adds the exclusive-context header, the other
        // sets content IDs on the outgoing attachments.
        Handler<?>[] handlers = new Handler<?>[] {
            exclusiveContextHeaderHandler(_context),
            new AddAttachmentContentIdHandler(Collections.singletonList(attachmentContentId)),
        };

        return _xcpPluginService.callService(port -> {
          try
          {
            AddXCPPlugin parameters = new AddXCPPlugin();

            PluginFile pf = new PluginFile();
            pf.setHref("cid:" + attachmentContentId);
            parameters.setPluginFile(pf);

            // The file bytes go as the second argument, next to the parameters that point at them
            // through the cid href.
            return port.addXCPPlugin(parameters, pluginFile);
          }
          catch (jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault e)
          {
            throw new WebServiceException(e);
          }
        }, handlers);
      }
      catch (IOException ex)
      {
        throw new SetupException("Couldn't read plugin: " + pluginFileName, ex);
      }
    }

    /**
     * Replace the plugin on the device with the given plugin file.
     */
    public SetXCPPluginResponse setXcpPlugin(final String pluginFileName)
        throws SetupException
    {

      // Mirrors addXcpPlugin step for step: same in-memory read, cid:1 attachment and handlers,
      // but built on SetXCPPlugin and port.setXCPPlugin.
      try (InputStream inputStream = new FileInputStream(pluginFileName))
      {
        final String attachmentContentId = "1";

        final byte[] pluginFile = IOUtils.toByteArray(inputStream);

        Handler<?>[] handlers = new Handler<?>[] {
            exclusiveContextHeaderHandler(_context),
            new AddAttachmentContentIdHandler(Collections.singletonList(attachmentContentId)),
        };

        return _xcpPluginService.callService(port -> {
          try
          {
            SetXCPPlugin parameters = new SetXCPPlugin();

            PluginFile pf = new PluginFile();
            pf.setHref("cid:" + attachmentContentId);
            parameters.setPluginFile(pf);

            return port.setXCPPlugin(parameters, pluginFile);
          }
          catch (jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault e)
          {
            throw new WebServiceException(e);
          }
        }, handlers);
      }
      catch (IOException ex)
      {
        throw new SetupException("Couldn't read plugin: " + pluginFileName, ex);
      }
    }

    /**
     * Uninstall the plugin with the specified identifier.
     */
    public void deleteXcpPlugin(final String identifier)
        throws SetupException
    {
      // The callback returns null because the port call has no result; a Fault is wrapped in the
      // same way as the other plugin calls.
      _xcpPluginService.callService(port -> {
        try
        {
          port.deleteXCPPlugin(identifier);
          return null;
        }
        catch (jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault e)
        {
          throw new WebServiceException(e);
        }
      }, exclusiveContextHeaderHandler(_context));
    }

    /**
     * Store the custom service files.
     */
    public StoreCsvFilesResponse storeCsvFiles(
        final String folderName,
        final boolean override,
        final String customServicePath)
        throws SetupException
    {

      // Reads the whole package into memory and uploads it as an attachment referenced by cid:1,
      // the same scheme as the plugin uploads; override is passed through to the device.
      try (FileInputStream inputStream = new FileInputStream(customServicePath))
      {
        final byte[] csvFile = IOUtils.toByteArray(inputStream);
        final String attachmentContentId = "1";

        Handler<?>[] handlers = new Handler<?>[] {
            exclusiveContextHeaderHandler(_context),
            new AddAttachmentContentIdHandler(Collections.singletonList(attachmentContentId)),
        };

        return _csvService.callService(port -> {
          StoreCsvFiles parameters = new StoreCsvFiles();
          parameters.setFolderName(folderName);
          parameters.setOverride(override);

          StoreCsvFiles.File csvFileInfo = new StoreCsvFiles.File();
          csvFileInfo.setHref("cid:" + attachmentContentId);
          parameters.setFile(csvFileInfo);

          return port.storeCsvFiles(parameters, csvFile);
        }, handlers);
      }
      catch (IOException e)
      {
        throw new SetupException("Couldn't read custom service package: " + customServicePath, e);
      }
    }

    /** Add the service configuration information to the Device Service. */
    public AddCsvResponse addCsv(
        final String name,
        final String description,
        final String vendorName,
        final String smallIconUrl,
        final String largeIconUrl,
        final String url,
        final String descriptionUrl,
        final @Nullable String index,
        final @Nullable StartTiming startTiming,
        final @Nullable DisplayMode displayMode,
        final @Nullable AuthInformation authInformation,
        final @Nullable SendInformation sendInformation,
        final @Nullable Boolean sendAuthorizedRight,
        final @Nullable ServiceAccessRule serviceAccessRule,
        final @Nullable Integer functionCode)
        throws SetupException
    {

      // The fourth, ninth and tenth port arguments are always sent as null and have no counterpart
      // among this method's parameters. The port's return is discarded and a new empty
      // AddCsvResponse is returned, so nothing from the device reaches the caller.
      return _csvService.callService(port -> {
        port.addCsv(
            name,
            description,
            vendorName,
            null,
            smallIconUrl,
            largeIconUrl,
            url,
            descriptionUrl,
            null,
            null,
            index,
            startTiming,
            displayMode,
            authInformation,
            sendInformation,
            sendAuthorizedRight,
            serviceAccessRule,
            functionCode);

        return new AddCsvResponse();
      }, exclusiveContextHeaderHandler(_context));
    }

    /** Reconfigure a Device Service's service configuration information. */
    public SetCsvResponse setCsv(
        final String name,
        final String description,
        final String vendorName,
        final String smallIconUrl,
        final String largeIconUrl,
        final String url,
        final String descriptionUrl,
        final @Nullable StartTiming startTiming,
        final @Nullable DisplayMode displayMode,
        final @Nullable AuthInformation authInformation,
        final @Nullable SendInformation sendInformation,
        final @Nullable Boolean sendAuthorizedRight,
        final @Nullable ServiceAccessRule serviceAccessRule,
        final @Nullable Integer functionCode)
        throws SetupException
    {

      // Same argument layout as addCsv, minus index; the fourth, ninth and tenth arguments are
      // null, and the response is created locally.
      return _csvService.callService(port -> {
        port.setCsv(
            name,
            description,
            vendorName,
            null,
            smallIconUrl,
            largeIconUrl,
            url,
            descriptionUrl,
            null,
            null,
            startTiming,
            displayMode,
            authInformation,
            sendInformation,
            sendAuthorizedRight,
            serviceAccessRule,
            functionCode);

        return new SetCsvResponse();
      }, exclusiveContextHeaderHandler(_context));
    }

    /** Delete a Device Service's configuration information. */
    public DeleteCsvResponse deleteCsv(final String serviceName)
        throws SetupException
    {

      // The response object is created here, not taken from the device; a failure reaches the
      // caller only as an exception.
      return _csvService.callService(port -> {
        port.deleteCsv(serviceName);
        return new DeleteCsvResponse();
      }, exclusiveContextHeaderHandler(_context));
    }

    /** Delete all files in the Device Service folder. */
    public DeleteCsvFilesResponse deleteCsvFiles(final String folderName)
        throws SetupException
    {

      // Same pattern as deleteCsv: the header handler is attached and an empty response is created
      // locally.
      return _csvService.callService(port -> {
        port.deleteCsvFiles(folderName);
        return new DeleteCsvFilesResponse();
      }, exclusiveContextHeaderHandler(_context));
    }

    /** Creates the Device Service Folder. */
    public CreateCsvFolderResponse createCsvFolder(final String folderName)
        throws SetupException
    {

      // Same pattern as deleteCsv, for folder creation.
      return _csvService.callService(port -> {
        port.createCsvFolder(folderName);
        return new CreateCsvFolderResponse();
      }, exclusiveContextHeaderHandler(_context));
    }

    /** Delete the Device Service Folder. */
    public DeleteCsvFolderResponse deleteCsvFolder(final String folderName, final boolean force)
        throws SetupException
    {

      // force is passed through unchanged; the response is created locally.
      return _csvService.callService(port -> {
        port.deleteCsvFolder(folderName, force);
        return new DeleteCsvFolderResponse();
      }, exclusiveContextHeaderHandler(_context));
    }

    /**
     * Store a value on the device under the given ID.
     *
     * @param id
     *          the identifier of the stored value
     * @param storeHDD
     *          TRUE: store in HDD, FALSE: store in NVRAM
     * @param data
     *          the value to store
     */
    public void setCsvLocalData(final String id, final boolean storeHDD, final byte[] data)
        throws SetupException
    {

      _csvService.callService(port -> {
        // true selects the HDD area and false NVRAM, and the area is part of the identifier, so
        // reading or deleting has to use the same storeHDD value that was used when storing.
        AreaEnum area = storeHDD ? AreaEnum.HDD : AreaEnum.NVRAM;

        LocalDataIdentifier dataIdentifier = new LocalDataIdentifier();
        dataIdentifier.setValue(id);
        dataIdentifier.setArea(area);

        port.setCsvLocalData(dataIdentifier, data);

        return null;
      }, exclusiveContextHeaderHandler(_context));
    }

    /**
     * Remove the value stored on the device under the given ID.
     *
     * @param id
     *          the identifier of the stored value
     * @param storeHDD
     *          TRUE: stored in HDD, FALSE: stored in NVRAM
     */
    public void deleteCsvLocalData(final String id, final boolean storeHDD)
        throws SetupException
    {

      _csvService.callService(port -> {
        // Same id-and-area identifier as setCsvLocalData.
        AreaEnum area = storeHDD ? AreaEnum.HDD : AreaEnum.NVRAM;

        LocalDataIdentifier dataIdentifier = new LocalDataIdentifier();
        dataIdentifier.setValue(id);
        dataIdentifier.setArea(area);

        port.deleteCsvLocalData(dataIdentifier);
        return null;
      }, exclusiveContextHeaderHandler(_context));
    }

    /**
     * Read the value stored on the device under the given ID.
     *
     * @param id
     *          the identifier of the stored value
     * @param storeHDD
     *          TRUE: stored in HDD, FALSE: stored in NVRAM
     */
    public byte[] getCsvLocalData(final String id, final boolean storeHDD)
        throws SetupException
    {

      ByteArrayInputStream data = _csvService.callService(port -> {
        AreaEnum area = storeHDD ? AreaEnum.HDD : AreaEnum.NVRAM;

        LocalDataIdentifier dataIdentifier = new LocalDataIdentifier();
        dataIdentifier.setValue(id);
        dataIdentifier.setArea(area);

        // The bytes from the port are wrapped in a stream inside the callback and copied back to a
        // new array outside it; a null result from the port would make the ByteArrayInputStream
        // constructor throw.
        return new ByteArrayInputStream(port.getCsvLocalData(dataIdentifier));
      }, exclusiveContextHeaderHandler(_context));

      try
      {
        return IOUtils.toByteArray(data);
      }
      catch (IOException e)
      {
        // The IOException is wrapped without a message of its own.
        throw new SetupException(e);
      }
    }

    /** Register the custom service. */
    public void registerService(
        final String serviceName,
        final String serviceDescription,
        final boolean newInstall,
        boolean statusBar,
        boolean toolBar)
        throws SetupException
    {

      String customServiceUri = "http://localhost/cs/".concat(serviceName);

      final String smallIconUrl = customServiceUri + "/info/smallicon.png";
      final String largeIconUrl = customServiceUri + "/info/largeicon.png";
      final String url = customServiceUri + "/index.html";
      final String descriptionUrl = customServiceUri + "/info/csinfo.xml";

      StartTiming startTiming = new StartTiming();
      // Only this one service name gets the AUTHENTICATION and OPENING start timings; for every
      // other name an empty StartTiming object is still sent.
      if (serviceName.equals("PaperCut_Auth"))
      {
        startTiming.getTimings().addAll(EnumSet.of(StartTimingEnum.AUTHENTICATION, StartTimingEnum.OPENING));
      }

      DisplayMode displayMode = new DisplayMode();
      displayMode.setStatusBar(statusBar);
      displayMode.setToolBar(toolBar);

      // These options are always null, so no auth, send, authorization-right, access-rule or
      // function-code settings are sent.
      AuthInformation authInfo = null;
      SendInformation sendInfo = null;
      Boolean sendAuthzRight = null;
      ServiceAccessRule serviceAccessRule = null;
      Integer funcCode = null;

      try
      {
        // newInstall chooses between adding a new service configuration and reconfiguring an
        // existing one; only the add path takes an index, and it is null.
        if (newInstall)
        {
          String index = null;

          // The vendor name is a fixed string, the same in both branches.
          addCsv(
              serviceName,
              serviceDescription,
              "Acme Print Solutions",
              smallIconUrl,
              largeIconUrl,
              url,
              descriptionUrl,
              index,
              startTiming,
              displayMode,
              authInfo,
              sendInfo,
              sendAuthzRight,
              serviceAccessRule,
              funcCode);
        }
        else
        {
          setCsv(
              serviceName,
              serviceDescription,
              "Acme Print Solutions",
              smallIconUrl,
              largeIconUrl,
              url,
              descriptionUrl,
              startTiming,
              displayMode,
              authInfo,
              sendInfo,
              sendAuthzRight,
              serviceAccessRule,
              funcCode);
        }
      }
      catch (SetupException ex)
      {
        // The rethrown exception keeps only the inner message text and the root cause, dropping
        // any wrappers in between; its prefix mentions authentication whatever the service name
        // is.
        throw new SetupException("Failed to register authentication service: " + ex.getMessage(), Throwables.getRootCause(ex));
      }
    }

    @Override
    public String toString()
    {
      // Combines the enclosing device's id and name with this context's identifier and expiry.
      return MoreObjects
          .toStringHelper(getClass())
          .add("_deviceID", _deviceID)
          .add("_deviceName", _deviceName)
          .add("_identifier", _context.getIdentifier())
          .add("_expire", _context.getExpire())
          .omitNullValues()
          .toString();
    }

    public int getExpireSeconds()
    {
      return _expireSeconds;
    }

    public boolean isJobRestriction()
    {
      return _jobRestriction;
    }
  }

  /**
   * Callback that withExclusiveSession runs with the open session; a SetupException it throws
   * propagates after the session is closed.
   */
  interface ExclusiveSessionCallable<T>
  {
    T call(ExclusiveSession session) throws SetupException;
  }

  /**
   * Shorthand that always asks close to release the context.
   */
  public <T> T withExclusiveSession(final ExclusiveSessionCallable<T> callable, final int expireSeconds, final boolean jobRestriction)
      throws SetupException
  {
    return withExclusiveSession(callable, expireSeconds, jobRestriction, true);
  }

  public <T> T withExclusiveSession(
      final ExclusiveSessionCallable<T> callable,
      final int expireSeconds,
      final boolean jobRestriction,
      final boolean sessionReleaseRequired)
      throws SetupException
  {

    // The builder receives this device's try count and pause, replacing its defaults. If every
    // attempt fails, no session exists, the exception propagates and close is never reached.
    final ExclusiveSession session = ExclusiveSessionBuilder
        .builder(this)
        .expireSeconds(expireSeconds)
        .jobRestriction(jobRestriction)
        .setSessionReleaseRequired(sessionReleaseRequired)
        .setLoginTries(_loginTries)
        .setLoginTriesSleep(_loginTriesSleep)
        .build();
    try
    {

      return callable.call(session);
    }
    finally
    {
      // close runs on success and on failure; if close itself throws, that exception replaces any
      // thrown by the callback.
      session.close();
    }
  }

  /**
   * Collects the session options and creates an ExclusiveSession, retrying the creation when it
   * throws SetupException.
   */
  static class ExclusiveSessionBuilder
  {
    /**
     * Defaults used only until setLoginTries and setLoginTriesSleep are called; the pause is in
     * seconds.
     */
    private static final int DEFAULT_EXCLUSIVE_LOCK_RETRIES = 10;
    private static final int DEFAULT_EXCLUSIVE_LOCK_RETRY_SLEEP = 5;

    private final SoapOutbound _device;

    private int _expireSeconds;
    private boolean _jobRestriction;
    private boolean _sessionReleaseRequired;
    private int _loginTries;
    private int _loginTriesSleep;

    public static ExclusiveSessionBuilder builder(SoapOutbound device)
    {
      return new ExclusiveSessionBuilder(device);
    }

    private ExclusiveSessionBuilder(SoapOutbound device)
    {
      // Release on close defaults to true; expireSeconds starts at 0 and jobRestriction at false
      // until they are set.
      this._sessionReleaseRequired = true;
      this._loginTries = DEFAULT_EXCLUSIVE_LOCK_RETRIES;
      this._loginTriesSleep = DEFAULT_EXCLUSIVE_LOCK_RETRY_SLEEP;
      _device = device;
    }

    public ExclusiveSessionBuilder expireSeconds(int expireSeconds)
    {
      this._expireSeconds = expireSeconds;
      return this;
    }

    public ExclusiveSessionBuilder jobRestriction(boolean jobRestriction)
    {
      this._jobRestriction = jobRestriction;
      return this;
    }

    public ExclusiveSessionBuilder setSessionReleaseRequired(boolean sessionReleaseRequired)
    {
      this._sessionReleaseRequired = sessionReleaseRequired;
      return this;
    }

    public int getLoginTries()
    {
      return _loginTries;
    }

    public ExclusiveSessionBuilder setLoginTries(int loginTries)
    {
      this._loginTries = loginTries;
      return this;
    }

    public int getLoginTriesSleep()
    {
      return _loginTriesSleep;
    }

    public ExclusiveSessionBuilder setLoginTriesSleep(int loginTriesSleep)
    {
      this._loginTriesSleep = loginTriesSleep;
      return this;
    }

    /**
     * With N tries the loop makes N-1 guarded attempts, sleeping after each failure, then one last
     * unguarded attempt whose SetupException reaches the caller. For example, tries 3 and sleep 5
     * give: attempt, fail, 5 s, attempt, fail, 5 s, final attempt. With tries of 1 or fewer the
     * loop is skipped and only the final attempt runs.
     */
    public ExclusiveSession build()
        throws SetupException
    {
      // Retry on locking issue
      for (int i = 0; i < (_loginTries - 1); i++)
      {
        try
        {
          // Create exclusive context to start exclusive session.
          ExclusiveSession session = _device.new ExclusiveSession(_expireSeconds, _jobRestriction, _sessionReleaseRequired);
          logger.debug("Start exclusive session: {}", session);

          return session;
        }
        catch (SetupException ex)
        {
          // Locked or device not ready
          // Sleep and try again [i]
          logger.debug("Device locked or not ready, sleep and try again {}/{}", i + 1, _loginTries);
          // sleepUninterruptibly keeps waiting through interrupts and restores the interrupt flag
          // afterward, so an interrupt does not cut a retry pause short.
          Uninterruptibles.sleepUninterruptibly(_loginTriesSleep, TimeUnit.SECONDS);
        }
      }
      // Last attempt
      return _device.new ExclusiveSession(_expireSeconds, _jobRestriction, _sessionReleaseRequired);
    }
  }

  /**
   * Every result arrives through a Holder: context, fault and folder list. A fault reported in the
   * response is passed to handleFault, and whatever that returns becomes the result. Otherwise the
   * folder list is returned; its Holder starts out null and holds whatever the port set.
   */
  public List<ListCsvFolderResponse.Folder> listCsvFolder(@Nullable final String folderName)
      throws SetupException
  {

    return _csvService.callService(port -> {
      Holder<String> context = new Holder<>();
      Holder<List<ListCsvFolderResponse.Folder>> folderHolder = new Holder<>();
      Holder<Fault> faultHolder = new Holder<>();

      port.listCsvFolder(
          null,
          folderName,
          context,
          faultHolder,
          folderHolder);

      if (faultHolder.value != null)
      {
        return FujiXeroxConstants.APIUtils.handleFault(faultHolder.value);
      }

      return folderHolder.value;
    });
  }

  public List<ListCsvResponse.Service> listCsv(@Nullable final String name)
      throws SetupException
  {

    // Same Holder and in-band fault pattern as listCsvFolder, for service entries selected by
    // name.
    return _csvService.callService(port -> {
      Holder<String> context = new Holder<>();
      Holder<List<ListCsvResponse.Service>> services = new Holder<>();
      Holder<Fault> fault = new Holder<>();

      port.listCsv(
          null,
          name,
          context,
          fault,
          services);

      if (fault.value != null)
      {
        return FujiXeroxConstants.APIUtils.handleFault(fault.value);
      }

      return services.value;
    });
  }

  /** Return the information of the installed XCP Plugin. */
  public List<PluginInformation> getXcpPlugin(@Nullable final List<String> identifiers)
      throws SetupException
  {
    // A null identifiers list is forwarded as is; the checked Fault is wrapped in
    // WebServiceException because the callback cannot throw it.
    return _xcpPluginService.callService(port -> {
      try
      {
        return port.getXCPPlugin(null, identifiers, null);
      }
      catch (jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault e)
      {
        throw new WebServiceException(e);
      }
    });
  }

  /**
   * Port wrapper for the CSV endpoint. The WSDL-backed service object is static, so it is built
   * once when the class loads and shared by every instance. Its instance initializer installs
   * HANDLER_RESOLVER. Each instance requests its own port, here with WS-Addressing disabled.
   */
  static class FujiXeroxSoapCsvService extends FujiXeroxSoapService<CsvPortType>
  {
    static final CsvManagement service =
        new CsvManagement(
            CsvManagement.class.getResource("/jp/co/fujixerox/WSDL/Csv.wsdl"),
            new QName("http://www.fujixerox.co.jp/2007/07/ssm/management/csv/wsdl", "CsvManagement"))
        {
          {
            setHandlerResolver(HANDLER_RESOLVER);
          }
        };

    FujiXeroxSoapCsvService(String hostname, String username, String password)
    {
      // The endpoint URI is built by getPortUri from https, the host, port 443 and the Csv
      // management path, and handed to the base class with the credentials.
      super(
          service.getCsvManagementPort(new AddressingFeature(false)),
          getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/Csv"),
          username,
          password);
    }
  }

  static class FujiXeroxSoapXCPPluginService extends FujiXeroxSoapService<XCPPluginPortType>
  {
    /**
     * Same static-service pattern as the CSV wrapper, but the port is requested without an
     * AddressingFeature argument.
     */
    static final XCPPluginManagement service =
        new XCPPluginManagement(
            XCPPluginManagement.class.getResource("/jp/co/fujixerox/WSDL/XCPPlugin.wsdl"),
            new QName("http://www.fujixerox.co.jp/2011/01/ssm/management/xcp/wsdl", "XCPPluginManagement"))
        {
          {
            setHandlerResolver(HANDLER_RESOLVER);
          }
        };

    FujiXeroxSoapXCPPluginService(String hostname, String username, String password)
    {
      super(
          service.getXCPPluginManagementPort(),
          getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/XCPPlugin"),
          username,
          password);
    }
  }

  static class FujiXeroxSoapStatusConfigService extends FujiXeroxSoapService<StatusConfigPortType>
  {
    /**
     * Two endpoints share one static service object. Both constructors request the port with
     * WS-Addressing disabled.
     */
    static final StatusConfigManagement service =
        new StatusConfigManagement(
            StatusConfigManagement.class.getResource("/jp/co/fujixerox/WSDL/StatusConfig.wsdl"),
            new QName("http://www.fujixerox.co.jp/2003/12/ssm/management/statusConfig/wsdl", "StatusConfigManagement"))
        {
          {
            setHandlerResolver(HANDLER_RESOLVER);
          }
        };

    /**
     * Targets the anonymous path over plain HTTP on port 80 and passes no credentials to the base
     * class.
     */
    FujiXeroxSoapStatusConfigService(String hostname)
    {
      super(
          service.getStatusConfigManagementPort(new AddressingFeature(false)),
          getPortUri("http", hostname, HTTP_PORT, "/ssm/Management/Anonymous/StatusConfig"));
    }

    /**
     * The authenticated HTTPS form, which the outer constructor uses.
     */
    FujiXeroxSoapStatusConfigService(String hostname, String username, String password)
    {
      super(
          service.getStatusConfigManagementPort(new AddressingFeature(false)),
          getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/StatusConfig"),
          username,
          password);
    }
  }

  static class FujiXeroxSoapExclusiveControlService extends FujiXeroxSoapService<ExclusionPortType>
  {
    /**
     * Same static-service pattern, but the WSDL resource is looked up through
     * ExclusionPortType.class rather than the service class.
     */
    static final ExclusiveControl service =
        new ExclusiveControl(
            ExclusionPortType.class.getResource("/jp/co/fujixerox/WSDL/Exclusion.wsdl"),
            new QName("http://www.fujixerox.co.jp/2007/07/ssm/management/exclusion/wsdl", "ExclusiveControl"))
        {
          {
            setHandlerResolver(HANDLER_RESOLVER);
          }
        };

    FujiXeroxSoapExclusiveControlService(String hostname, String username, String password)
    {
      super(
          service.getExclusiveControPort(),
          getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/Exclusion"),
          username,
          password);
    }
  }

  static class FujiXeroxSoapServiceStateManagement extends FujiXeroxSoapService<ServiceStatePortType>
  {
    /**
     * Same pattern as the exclusion wrapper, with the WSDL located through the port type class.
     */
    static final ServiceStateManagement service =
        new ServiceStateManagement(
            ServiceStatePortType.class.getResource("/jp/co/fujixerox/WSDL/ServiceState.wsdl"),
            new QName("http://www.fujixerox.co.jp/2003/12/ssm/management/state/wsdl", "ServiceStateManagement"))
        {
          {
            setHandlerResolver(HANDLER_RESOLVER);
          }
        };

    FujiXeroxSoapServiceStateManagement(String hostname, String username, String password)
    {
      super(
          service.getServiceStateManagementPort(),
          getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/ServiceState"),
          username,
          password);
    }
  }

  static class FujiXeroxSoapJobService extends FujiXeroxSoapService<JobPortType>
  {
    /**
     * Same pattern, serving the job list calls on the Job management path.
     */
    static final JobManagement service =
        new JobManagement(
            JobPortType.class.getResource("/jp/co/fujixerox/WSDL/Job.wsdl"),
            new QName("http://www.fujixerox.co.jp/2003/12/ssm/management/job/wsdl", "JobManagement"))
        {
          {
            setHandlerResolver(HANDLER_RESOLVER);
          }
        };

    FujiXeroxSoapJobService(String hostname, String username, String password)
    {
      super(
          service.getJobManagementPort(),
          getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/Job"),
          username,
          password);
    }
  }

  static class FujiXeroxSoapJobLogService extends FujiXeroxSoapService<JobLogPortType>
  {
    /**
     * Same pattern, serving the job log info and log file calls.
     */
    static final JobLogManagement service =
        new JobLogManagement(
            JobLogPortType.class.getResource("/jp/co/fujixerox/WSDL/JobLog.wsdl"),
            new QName("http://www.fujixerox.co.jp/2003/12/ssm/management/jobLog/wsdl", "JobLogManagement"))
        {
          {
            setHandlerResolver(HANDLER_RESOLVER);
          }
        };

    FujiXeroxSoapJobLogService(String hostname, String username, String password)
    {
      super(
          service.getJobLogManagementPort(),
          getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/JobLog"),
          username,
          password);
    }
  }

  /**
   * Outbound handler that gives the message's attachments content IDs in order: the first
   * attachment gets the first ID, and so on. Attachments beyond the list keep whatever ID they
   * had, and surplus IDs go unused. Inbound messages pass through untouched.
   */
  static final class AddAttachmentContentIdHandler implements SOAPHandler<SOAPMessageContext>
  {

    /**
     * Copied at construction; every caller in this class passes a single ID.
     */
    final List<String> _contentIds = Lists.newLinkedList();

    AddAttachmentContentIdHandler(List<String> contentIds)
    {
      this._contentIds.addAll(contentIds);
    }

    @Override
    public Set<QName> getHeaders()
    {
      // No header QNames are declared.
      return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context)
    {
      // Acts only on outbound messages, where MESSAGE_OUTBOUND_PROPERTY is TRUE.
      if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)))
      {
        SOAPMessage message = context.getMessage();

        // Adding attachments requires content IDs
        int i = 0;
        Iterator<?> it = message.getAttachments();
        while (it.hasNext())
        {
          AttachmentPart attachmentPart = (AttachmentPart) it.next();
          if (i < _contentIds.size())
          {
            String contentId = _contentIds.get(i);
            attachmentPart.setContentId(contentId);
          }
          i++;
        }

        try
        {
          // Now save message and attachments
          message.saveChanges();
        }
        catch (SOAPException e)
        {
          // A save failure returns false instead of throwing; in JAX-WS, false stops further
          // handler processing of this message.
          return false;
        }
      }

      return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context)
    {
      // Returning false stops the remaining handlers from processing the fault.
      return false;
    }

    @Override
    public void close(MessageContext context)
    {
    }
  }

  /**
   * Outbound handler that adds one header element, prefix:name in the given namespace, with a
   * child per map entry holding that entry's value as text. For the exclusive context this gives
   * an ExclusiveContext element with Identifier and Expire children.
   */
  static final class AddSoapHeaderHandler implements SOAPHandler<SOAPMessageContext>
  {

    /**
     * The LinkedHashMap keeps the caller's entry order for the child elements.
     */
    final Map<String, String> _headerValues = Maps.newLinkedHashMap();

    final String _headerName;
    final String _headerNamespace;
    final String _headerPrefix;

    AddSoapHeaderHandler(String headerPrefix, String headerName, String headerNamespace, Map<String, String> headerValues)
    {
      this._headerName = headerName;
      this._headerNamespace = headerNamespace;
      this._headerPrefix = headerPrefix;
      _headerValues.putAll(headerValues);
    }

    @Override
    public Set<QName> getHeaders()
    {
      return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context)
    {
      if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)))
      {

        try
        {
          final SOAPMessage msg = context.getMessage();
          final SOAPEnvelope envelope = msg.getSOAPPart().getEnvelope();
          // An existing header is reused, as SOAPEnvelope.addHeader throws SOAPException if the
          // envelope already has one. Any other SAAJ failure throws a WebServiceException instead
          // of adding the context.
          final SOAPHeader header = envelope.getHeader() != null ? envelope.getHeader() : envelope.addHeader();

          // The prefix and namespace are declared on this element; its children are added by local
          // name only.
          SOAPElement headerNode = header.addChildElement(_headerName, _headerPrefix, _headerNamespace);

          for (Map.Entry<String, String> entry : _headerValues.entrySet())
          {
            String headerValueText = entry.getValue();
            SOAPElement element = headerNode.addChildElement(entry.getKey());
            element.addTextNode(headerValueText);
          }

          // saveChanges commits the header edits to the message before it is sent.
          msg.saveChanges();
        }
        catch (SOAPException e)
        {
          throw new WebServiceException(e);
        }

      }

      return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext soapMessageContext)
    {
      return false;
    }

    @Override
    public void close(MessageContext context)
    {
    }
  }

  /**
   * Lists only id, name and host, leaving the credentials out of log output.
   */
  @Override
  public String toString()
  {
    return MoreObjects
        .toStringHelper(getClass())
        .add("_deviceID", _deviceID)
        .add("_deviceName", _deviceName)
        .add("_hostname", _hostname)
        .omitNullValues()
        .toString();
  }
}
