/*
 * Backs a printer's advanced charging panel. The current charge type comes from a form-level
 * override when one is set, and otherwise from the printer's stored charge type. The is*Charging
 * flags compare that type with one enum constant each, so that at most one charging section
 * applies at a time. formSubmit checks edit rights according to whether the printer is an external
 * device, and its only effect here is a warning when the needed right is missing.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import javax.annotation.CheckForNull;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class PrinterDetailsAdvancedCharging extends BaseComponent {

	/**
	 * Built lazily on first use and kept for the life of the component instance.
	 */
	@CheckForNull
	private IPropertySelectionModel _chargeTypeModel;

	// + Dependencies
	public abstract PrinterManager getPrinterManager();

	// - Dependencies

	public abstract Printer getPrinter();

	public abstract void setPrinter(Printer printer);

	public IPropertySelectionModel getChargeTypeModel() {
		if (_chargeTypeModel == null) {
			// Built from the full charge type enum list, localized with the component's locale.
			_chargeTypeModel = new LocalizedEnumPropertySelectionModel(PrinterChargeTypeEnum.getEnumList(), getLocale());
		}
		return _chargeTypeModel;
	}

	public void formSubmit(IRequestCycle cycle) {
		// Check edit rights for the kind of device being edited.
		AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
		// External devices need CanEditDevices and other printers need CanEditPrinters.
		boolean canEdit = getPrinter().isExternalDevice() ? rights.hasAccessRight(AccessRight.CanEditDevices)
				: rights.hasAccessRight(AccessRight.CanEditPrinters);

		if (!canEdit) {
			getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
		}
	}

	/**
	 * The override wins whenever it is non-null. For example, an override of AREA on a printer
	 * stored as SIMPLE yields AREA, while a null override yields SIMPLE.
	 */
	public PrinterChargeTypeEnum getCurrentChargeType() {
		PrinterChargeTypeEnum chargeType = getChargeTypeOverride();

		if (chargeType == null) {
			chargeType = getPrinter().getChargeType();
		}

		return chargeType;
	}

	/**
	 * Writes only the form override and leaves the printer's stored charge type unchanged.
	 */
	public void setCurrentChargeType(PrinterChargeTypeEnum chargeType) {
		setChargeTypeOverride(chargeType);
	}

	public boolean isSimpleCharging() {
		return getCurrentChargeType() == PrinterChargeTypeEnum.SIMPLE;
	}

	public boolean isSizeTableCharging() {
		return getCurrentChargeType() == PrinterChargeTypeEnum.SIZE_TABLE;
	}

	public boolean isSizeCategoryCharging() {
		return getCurrentChargeType() == PrinterChargeTypeEnum.SIZE_CATEGORY;
	}

	public boolean isSizeDetailedCharging() {
		return getCurrentChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED;
	}

	/**
	 * This flag checks for SIZE_LENGTH.
	 */
	public boolean isLinearCharging() {
		return getCurrentChargeType() == PrinterChargeTypeEnum.SIZE_LENGTH;
	}

	// Charge type chosen on the form, taking precedence over the printer's stored one.
	@CheckForNull
	public abstract PrinterChargeTypeEnum getChargeTypeOverride();

	public abstract void setChargeTypeOverride(PrinterChargeTypeEnum chargeType);

	public boolean isAreaCharging() {
		return getCurrentChargeType() == PrinterChargeTypeEnum.AREA;
	}
}
