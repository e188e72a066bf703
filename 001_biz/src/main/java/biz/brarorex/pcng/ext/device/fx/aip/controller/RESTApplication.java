/*
 * Registers the device web UI's resource classes with the Jakarta REST runtime, together with
 * Jersey's JSP MVC feature so that handlers can forward to JSP views. The runtime calls getClasses
 * and instantiates each listed class, so a handler left out of this set receives no requests
 * through this application.
 */
package biz.brarorex.pcng.ext.device.fx.aip.controller;

import biz.brarorex.pcng.ext.device.fx.controller.AccountByCode;
import biz.brarorex.pcng.ext.device.fx.controller.AccountList;
import biz.brarorex.pcng.ext.device.fx.controller.AccountSelection;
import biz.brarorex.pcng.ext.device.fx.controller.AssociateCard;
import biz.brarorex.pcng.ext.device.fx.controller.CancelJob;
import biz.brarorex.pcng.ext.device.fx.controller.Config;
import biz.brarorex.pcng.ext.device.fx.controller.Init;
import biz.brarorex.pcng.ext.device.fx.controller.LogFiles;
import biz.brarorex.pcng.ext.device.fx.controller.LogTime;
import biz.brarorex.pcng.ext.device.fx.controller.Login;
import biz.brarorex.pcng.ext.device.fx.controller.LoginIdNumber;
import biz.brarorex.pcng.ext.device.fx.controller.LoginOk;
import biz.brarorex.pcng.ext.device.fx.controller.LoginUsername;
import biz.brarorex.pcng.ext.device.fx.controller.PrintJob;
import biz.brarorex.pcng.ext.device.fx.controller.PrintRelease;
import biz.brarorex.pcng.ext.device.fx.controller.ReleaseAll;
import biz.brarorex.pcng.ext.device.fx.controller.ReleaseJob;
import biz.brarorex.pcng.ext.device.fx.controller.ReleaseJobList;
import biz.brarorex.pcng.ext.device.fx.controller.SelectAccount;
import biz.brarorex.pcng.ext.device.fx.controller.SetAccountDetails;
import biz.brarorex.pcng.ext.device.fx.controller.SetPin;
import biz.brarorex.pcng.ext.device.fx.controller.Start;
import biz.brarorex.pcng.ext.device.fx.controller.UseCopier;

import jakarta.ws.rs.core.Application;

import java.util.Set;

import org.glassfish.jersey.server.mvc.jsp.JspMvcFeature;

public class RESTApplication extends Application {

  @Override
  public Set<Class<?>> getClasses() {
    // Set.of builds an immutable set and throws IllegalArgumentException on a duplicate element,
    // so each class may appear only once. Its iteration order is unspecified, so the order of this
    // listing has no effect. JspMvcFeature is not a handler; it enables the JSP view forwarding
    // that the handlers use.
    return Set.of(
      AccountByCode.class,
      AccountList.class,
      AccountSelection.class,
      AssociateCard.class,
      CancelJob.class,
      Config.class,
      Init.class,
      Login.class,
      LoginIdNumber.class,
      LoginOk.class,
      LoginUsername.class,
      PrintJob.class,
      PrintRelease.class,
      ReleaseAll.class,
      ReleaseJob.class,
      ReleaseJobList.class,
      SelectAccount.class,
      SetAccountDetails.class,
      SetPin.class,
      Start.class,
      UseCopier.class,
      LogTime.class,
      LogFiles.class,
      JspMvcFeature.class
    );
  }

}
