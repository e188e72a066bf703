/*
 * Form page that creates an external device from a chosen device type. On each render,
 * pageBeginRender resolves the selected type name into the device type property; when the type
 * actually changes, it resets the port, function checkboxes and release-station settings to that
 * type's defaults. createDevice handles the submit through a chain of checks: cancel, access
 * right, type, license limit, validation, functions, custom field, associated printers, name and
 * hostname uniqueness. Any failed check adds a message and returns early. Only once every check
 * passes does it create the device, store extra attributes on it, open the matching details page
 * and initialise the device. getDeviceTypeModel feeds the type drop-down whose value drives all of
 * this.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class DeviceCreate extends BasePaperCutPage implements PageRenderListener {

  private static final Log logger = LogFactory.getLog(DeviceCreate.class);

  public abstract ExtDeviceType getDeviceType();

  public abstract void setDeviceType(ExtDeviceType deviceType);

  public abstract String getDeviceName();

  public abstract String getDeviceHostName();

  public abstract Integer getDevicePort();

  public abstract void setDevicePort(Integer devicePort);

  public abstract String getDeviceLocation();

  public abstract String getDeviceTypeName();

  public abstract String getDeviceAdminUsername();

  public abstract String getDeviceAdminPassword();

  public abstract String getDeviceCustomField();

  public abstract String getSelectedButton();

  public abstract PrinterManager getPrinterManager();

  public abstract ExtDeviceManager getExtDeviceManager();

  public abstract ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI();

  public abstract boolean getDeviceEnableCopier();

  public abstract void setDeviceEnableCopier(boolean deviceEnableCopier);

  public abstract boolean getDeviceEnableScanner();

  public abstract void setDeviceEnableScanner(boolean deviceEnableScanner);

  public abstract boolean getDeviceEnableFax();

  public abstract void setDeviceEnableFax(boolean deviceEnableFax);

  public abstract boolean getDeviceEnableReleaseStation();

  public abstract void setDeviceEnableReleaseStation(boolean deviceEnableReleaseStation);

  public abstract List<SelectablePrinterList.SelectablePrinter> getAssociatedPrinters();

  public abstract void setAssociatedPrinters(
      List<SelectablePrinterList.SelectablePrinter> associatedPrinters);

  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanEditDevices);
  }

  public void pageBeginRender(PageEvent event) {
    // Runs only on the render pass, not while a submitted form is being rewound. As a result, the
    // type defaults below are applied when the page is drawn and do not reset values during
    // submission.
    if (!getRequestCycle().isRewinding()) {
      ExtDeviceType oldType = getDeviceType();

      ExtDeviceType type = getExtDeviceManager().getDeviceType(getDeviceTypeName());
      setDeviceType(type);

      if (type != null) {
        // Different instances with the same type string do not count as a change. Only a first
        // selection, or a switch to a different type string, resets the fields, so user edits
        // survive re-renders for the same type.
        if (type != oldType) {
          boolean typeChanged = false;
          if (oldType == null) {
            typeChanged = true;
          } else if (!type.getType().equals(oldType.getType())) {
            typeChanged = true;
          }

          if (typeChanged) {
            // If new type has network port, then default it to a suitable
            // value.
            if (type.hasNetworkPort()) {
              setDevicePort(type.getDefaultNetworkPort());
            }

            // configure device functions
            Set<ExtDeviceFunction> sf = type.getSupportedFunctions();
            // Each checkbox starts ticked exactly when the new type supports that function.
            setDeviceEnableCopier(sf.contains(ExtDeviceFunction.COPIER));
            setDeviceEnableScanner(sf.contains(ExtDeviceFunction.SCANNER));
            setDeviceEnableFax(sf.contains(ExtDeviceFunction.FAX));

            // configure device job release station
            setDeviceEnableReleaseStation(false);
            // Types supporting job release start with the release station off and an empty
            // associated-printer list.
            if (sf.contains(ExtDeviceFunction.RELEASE)) {
              setAssociatedPrinters(new ArrayList<SelectablePrinterList.SelectablePrinter>());
            }
          }
        }
      }
    }
  }

  public void createDevice(IRequestCycle cycle) {
    if ("CANCEL".equals(getSelectedButton())) {
      logger.debug("Cancel save");
      cycle.activate("DeviceList");
    } else {
      // The access right is checked again here, on submit, in addition to the page-level access
      // rights.
      if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Admin denied access create device.");
        }
        addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
        return;
      }


      ExtDeviceType type;
      if (StringUtils.isBlank(getDeviceTypeName())) {
        addErrorMessage(getMessages().getMessage("device-type-required"));
        return;
      } else {
        type = getExtDeviceManager().getDeviceType(getDeviceTypeName());
        // An unknown type name is reported by its raw name, and a type that disallows user
        // creation by its display name. Types listed only for display on the create screen also
        // end here.
        if (type == null || !type.isAllowUserCreation()) {
          String typeName = (type == null ? getDeviceTypeName() : type.getDisplayName());
          addWarningMessage(getMessages().format("device-cannot-be-created-by-user", typeName));
          return;
        } else if (getExtDeviceManager().isAtLicenseLimitForDeviceType(type)) {
          addWarningMessage(format("cannot-create-no-license", type.getDisplayName()));
          return;
        }
      }

      ValidationDelegate delegate =
          (ValidationDelegate) getBeans().getBean("delegate");
      // A submit that carries no button value only clears validation errors and creates nothing.
      // This happens after the type checks, so those messages can still appear.
      if (StringUtils.isBlank(getSelectedButton())) {
        delegate.clearErrors();
        return;
      } else if (delegate.getHasErrors()) {
        addErrorMessage(delegate.getFirstError().toString());
        return;
      }

      Set<ExtDeviceFunction> deviceFunctions = new HashSet<ExtDeviceFunction>();


      // A single-function type takes its one function regardless of the checkboxes. Otherwise the
      // ticked boxes are collected, and retainAll then drops any the type does not support. For
      // example, a type supporting COPIER and RELEASE with Copier and Scanner ticked gives
      // {COPIER}.
      if (type.getSupportedFunctions().size() == 1) {
        deviceFunctions.addAll(type.getSupportedFunctions());
      } else {
        if (getDeviceEnableCopier()) {
          deviceFunctions.add(ExtDeviceFunction.COPIER);
        }

        if (getDeviceEnableScanner()) {
          deviceFunctions.add(ExtDeviceFunction.SCANNER);
        }

        if (getDeviceEnableFax()) {
          deviceFunctions.add(ExtDeviceFunction.FAX);
        }

        if (getDeviceEnableReleaseStation()) {
          deviceFunctions.add(ExtDeviceFunction.RELEASE);
        }
      }

      deviceFunctions.retainAll(type.getSupportedFunctions());

      if (deviceFunctions.size() == 0) {
        addErrorMessage(getMessages().getMessage("select-function"));
        return;
      }

      // verify custom field is filled out
      if (type.getCustomField() != null) {
        if (StringUtils.isBlank(getDeviceCustomField())) {
          addErrorMessage(getMessages().format("field-required", type.getCustomField().getLabel(
              getLocale())));
          return;
        }
      }

      // verify associated printers selected
      List<Long> associatedPrinterIds = new ArrayList<Long>();
      // A release station must have at least one selected printer. Selections are read only when
      // RELEASE survived the filtering above.
      if (deviceFunctions.contains(ExtDeviceFunction.RELEASE)) {
        for (SelectablePrinterList.SelectablePrinter printer : getAssociatedPrinters()) {
          if (printer.isSelected()) {
            associatedPrinterIds.add(Long.valueOf(printer.getId()));
          }
        }
        if (associatedPrinterIds.size() == 0) {
          addErrorMessage(getMessage("no-assoc-printers-selected"));
          return;
        }
      }

      // trimToEmpty turns null into "", so the lookups and attributes below never receive null for
      // these four values.
      String devName = StringUtils.trimToEmpty(getDeviceName());
      String devHostName = StringUtils.trimToEmpty(getDeviceHostName());
      String devAdminUsername = StringUtils.trimToEmpty(getDeviceAdminUsername());
      String devAdminPassword = StringUtils.trimToEmpty(getDeviceAdminPassword());


      // Names must be unique among devices. Hostnames are checked next against the
      // "ext-device.hostname" attribute of existing external devices, and only the first clash is
      // named in the error.
      Printer p = getPrinterManager().getPrinter("device", devName);
      if (p != null) {
        addWarningMessage(getMessages().getMessage("non-unique-name"));
        return;
      }

      PrinterFilter f = new PrinterFilter();
      f.setExtDevicesOnly(true);
      f.setWithAttribute("ext-device.hostname", devHostName);
      List<Printer> result = getPrinterManager().findPrinters(f, null, false, 0, -1);
      if (result.size() > 0) {
        addErrorMessage(format("non-unique-hostname", devHostName,
            result.get(0).getDisplayName()));
        return;
      }


      p =
          getExtDeviceIntegrationAPI().createDeviceFromWebInterface(devName, devHostName,
              getDeviceLocation(), getDeviceTypeName(), deviceFunctions);

      // Admin credentials, the custom field and the port are stored as device attributes only when
      // the page's current type declares a need for them.
      if (getDeviceType().isNeedsAdminLogin()) {
        p.getAttributes().setString("ext-device.admin.username",
            devAdminUsername);
        p.getAttributes().setString("ext-device.admin.password",
            devAdminPassword);
      }

      // save custom field
      if (getDeviceType().getCustomField() != null) {
        p.getAttributes().setString(getDeviceType().getCustomField().getConfigName(),
            getDeviceCustomField());
      }

      if (getDeviceType().hasNetworkPort()) {
        p.getAttributes().setInteger("ext-device.port", getDevicePort());
      }

      if (associatedPrinterIds.size() > 0) {
        p.setExtDeviceAssociatedPrinterIds(associatedPrinterIds);
      }

      if (type.getCustomCreationMessageKey() != null) {
        addStatusMessage(Messages.getString(ExtDeviceType.class,
            type.getCustomCreationMessageKey(), new String[0]));
      }

      // VALUE_LOADER is never added from a checkbox, so it is present only when it is the type's
      // sole supported function. Such devices open on the device details page; all others open in
      // the printer editor.
      if (deviceFunctions.contains(ExtDeviceFunction.VALUE_LOADER)) {
        DeviceDetails page = (DeviceDetails) cycle.getPage("DeviceDetails");
        page.showDevice(p.getId());
      } else {
        PrinterDetails page = (PrinterDetails) cycle.getPage("PrinterDetails");
        page.editPrinter(p.getId(), 0);
      }

      getExtDeviceManager().initialiseDevice(p);
    }
  }

  public Set<ExtDeviceFunction> getSupportedFunctions() {
    // Returns an empty set before a type is chosen, so the template can test functions without a
    // null check.
    if (getDeviceType() == null) {
      return Collections.emptySet();
    }
    return getDeviceType().getSupportedFunctions();
  }

  public IPropertySelectionModel getDeviceTypeModel() {
    List<ExtDeviceType> l = new ArrayList<ExtDeviceType>();
    for (ExtDeviceType extDeviceType : ExtDeviceTypes.getTypes()) {
      // Lists types that users may create, plus those flagged only for display. createDevice still
      // rejects the latter.
      if (extDeviceType.isAllowUserCreation() || extDeviceType.isDisplayOnCreateScreen()) {
        l.add(extDeviceType);
      }
    }

    Collections.sort(l, new Comparator<ExtDeviceType>() {
      public int compare(ExtDeviceType o1, ExtDeviceType o2) {
        return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
      }
    });

    // Index 0 is a blank value and label, so choosing it leaves the type name blank and leads to
    // "device-type-required". Types follow in case-insensitive display-name order; for example,
    // two types give arrays of length 3.
    String[] values = new String[l.size() + 1];
    String[] labels = new String[l.size() + 1];
    values[0] = "";
    labels[0] = "";
    for (int i = 1; i < labels.length; i++) {
      ExtDeviceType t = l.get(i - 1);
      values[i] = t.getType();
      labels[i] = t.getDisplayName();
    }

    return new ValueAndLabelSelectionModel(values, labels);
  }
}
