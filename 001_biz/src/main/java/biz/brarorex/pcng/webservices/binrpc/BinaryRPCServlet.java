/*
 * Serves the binary RPC protocol over HTTP POST, using an RPCServer held by this servlet. init
 * applies the same hook and "extDeviceAPI" handler as the socket server, with the log,
 * authentication and device API beans set through the @Autowired setters. Each POST with the
 * octet-stream content type is decoded from the request body, executed once against that server
 * and written to the response. The client address is resolved through WebUtils and the config
 * manager.
 */
package biz.brarorex.pcng.webservices.binrpc;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.Serializer;
import biz.brarorex.binrpc.server.RPCServer;
import biz.brarorex.binrpc.server.RequestContext;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationXMLRPCAPI;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;

import org.springframework.beans.factory.annotation.Autowired;

public class BinaryRPCServlet extends AutoWiringHttpServlet {

  private static final long serialVersionUID = 8331051093930436908L;
  /**
   * One RPCServer per servlet instance, configured once in init and then shared by all requests.
   */
  private final RPCServer rpcServer = new RPCServer();
  private ApplicationLogManager logMgr;
  private AuthenticationManager authMgr;
  private ExtDeviceIntegrationXMLRPCAPI extDeviceApi;
  private ConfigManager configManager;

  @Override
  public void init() throws ServletException {
    super.init();
    // The hook keeps the authMgr and logMgr values passed here, so these fields must already be
    // set when init runs.
    BinaryRPCServer.configureServer(this.rpcServer, this.extDeviceApi, this.authMgr, this.logMgr);
  }

  @Autowired
  public void setLogMgr(ApplicationLogManager logMgr) {
    this.logMgr = logMgr;
  }

  @Autowired
  public void setAuthMgr(AuthenticationManager authMgr) {
    this.authMgr = authMgr;
  }

  @Autowired
  public void setExtDeviceApi(ExtDeviceIntegrationXMLRPCAPI extDeviceApi) {
    this.extDeviceApi = extDeviceApi;
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  @Override
  protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
      throws IOException {
    String contentType = req.getContentType();
    // The comparison is exact, so a null content type or one carrying parameters, such as a
    // charset suffix, is rejected with 415.
    if (!"application/octet-stream".equals(contentType)) {
      resp.sendError(415); // Unsupported Media Type
      return;
    }
    Serializer serializer = new Serializer(resp.getOutputStream());
    Deserializer deserializer = new Deserializer(req.getInputStream());
    // InetAddress.getByName can throw UnknownHostException, an IOException, which then propagates
    // out of doPost.
    RequestContext ctx = new RequestContext(InetAddress.getByName(WebUtils.getRemoteIP(req, configManager)));
    rpcServer.executeOnce(ctx, serializer, deserializer);
  }
}
