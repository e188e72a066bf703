/*
 * Exposes external devices as a read-only REST resource that returns XML or JSON. Both GET
 * handlers load printers through the printer manager taken from the Spring web application
 * context, and `printerToDevice` turns each into a `Device`. That conversion also asks the device
 * integration API who is logged in at the printer and, if that user is found, attaches their
 * details. `DeviceList` wraps the result list so JAXB can write it as a `devices` root holding
 * `device` elements.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;

import com.sun.jersey.api.NotFoundException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path(DeviceResource.PATH)
public class DeviceResource {

  public static final String PATH = "/device/1";

  @Context
  UriInfo _uriInfo;

  @Context
  ServletContext _servletContext;

  @GET
  @Produces( { MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public List<Device> getDevices(@QueryParam("serialNumber") String serialNo, @QueryParam("type") String type) {
    // `DeviceList` is used instead of a plain list because JAXB cannot marshal a bare `List` as a
    // root element.
    DeviceList<Device> r = new DeviceList<Device>();

    final PrinterFilter f = new PrinterFilter();
    // Only external devices are searched; a null or blank `serialNo` goes straight into the
    // filter.
    f.setExtDevicesOnly(true);
    f.setSerialNumber(serialNo);
    // A blank type adds no type condition. Otherwise the stored form is matched: `type=copier`
    // filters on `EXT_copier`, and `printerToDevice` strips the prefix back to `copier`.
    if (StringUtils.isNotBlank(type)) {
      f.setDeviceTypeStr("EXT_" + type);
    }
    final List<Printer> l = getPrinterManager().findPrinters(f, null, false, -1, -1);

    for (Printer p : l) {
      final Device d = printerToDevice(p);
      r.add(d);
    }

    return r;
  }

  @GET
  @Produces( { MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  @Path("/{name}")
  public Device getDevice(@PathParam("name") String name) {
    // Jersey turns `NotFoundException` into an HTTP 404 response when no printer matches the name.
    final Printer p = getPrinterManager().getPrinter("device", name);
    if (p == null) {
      throw new NotFoundException("Device with name '" + name + "' does not exist.");
    }

    final Device d = printerToDevice(p);
    return d;
  }

  private Device printerToDevice(Printer p) {
    final String devType = StringUtils.removeStart(p.getDeviceType(), "EXT_");
    final Device d = new Device(p.getPrinterName(), devType, p.getSerialNumber(), null, getDeviceLink(p
        .getPrinterName()));

    // `loggedInUser` stays null when nobody is logged in or when the username is unknown to the
    // user manager.
    final String loggedInUsername = getExtDevIntAPI().getLoggedInUsername(p.getId());
    if (StringUtils.isNotBlank(loggedInUsername)) {
      final User u = getUserManager().getUser(loggedInUsername);
      if (u != null) {
        final DeviceUser du = new DeviceUser(u.getUserName(), u.getFullName(), u.getEmail(), u.getCardNumber(), u
            .getOffice(), u.getDepartment());
        d.loggedInUser = du;
      }
    }
    return d;
  }

  /**
   * The link is built from the request's base URI plus `PATH` and the name, so `lab1` gives
   * `<base>/device/1/lab1`.
   */
  private String getDeviceLink(String deviceName) {
    return _uriInfo.getBaseUriBuilder().path(DeviceResource.PATH).path(deviceName).build().toASCIIString();
  }

  /**
   * JAXB needs the public no-arg constructor; the private one is called only by the enclosing
   * resource.
   */
  @XmlRootElement()
  public static class Device {
    @XmlElement()
    public String name;

    @XmlElement()
    public String type;

    @XmlElement()
    public String serialNumber;

    @XmlElement()
    public DeviceUser loggedInUser;

    @XmlElement()
    public String link;

    public Device() {
    }

    private Device(String name, String type, String serialNumber, DeviceUser loggedInUser, String link) {
      this.name = name;
      this.type = type;
      // Blank serial numbers and links become null, so JAXB leaves those elements out.
      this.serialNumber = StringUtils.trimToNull(serialNumber);
      this.loggedInUser = loggedInUser;
      this.link = StringUtils.trimToNull(link);
    }
  }

  @XmlRootElement()
  public static class DeviceUser {
    @XmlElement()
    public String username;

    @XmlElement()
    public String fullName;

    @XmlElement()
    public String email;

    @XmlElement()
    public String cardNumber;

    @XmlElement()
    public String office;

    @XmlElement()
    public String department;

    public DeviceUser() {
    }

    public DeviceUser(String username, String fullName, String email, String cardNumber, String office,
        String department) {
      this.username = username;
      // The username is kept as given, while the other blank fields become null.
      this.fullName = StringUtils.trimToNull(fullName);
      this.email = StringUtils.trimToNull(email);
      this.cardNumber = StringUtils.trimToNull(cardNumber);
      this.office = StringUtils.trimToNull(office);
      this.department = StringUtils.trimToNull(department);
    }
  }

  @XmlRootElement(name = "devices")
  public static class DeviceList<T> extends ArrayList<T> {
    @XmlElement(name = "device", type = Device.class)
    public List<T> getDevices() {
      return this;
    }
  }

  /**
   * Each helper looks its bean up by name on every call rather than caching it.
   */
  private ExtDeviceIntegrationAPI getExtDevIntAPI() {
    final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    return (ExtDeviceIntegrationAPI) ctx.getBean("extDeviceIntegrationAPI");
  }

  private UserManager getUserManager() {
    final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    return (UserManager) ctx.getBean("userManager");
  }

  private PrinterManager getPrinterManager() {
    final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    return (PrinterManager) ctx.getBean("printerManager");
  }

}
