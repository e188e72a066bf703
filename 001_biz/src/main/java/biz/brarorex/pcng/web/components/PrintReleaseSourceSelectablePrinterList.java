/*
 * Builds the sorted list of release source printers that a user can tick, wrapping each printer
 * with selected and suggested flags. Each wrapper also records whether the printer's release
 * station mode is disabled. The inherited address matcher decides "suggested" against the
 * inherited target address. createSelectedList wraps domain printers as already selected.
 * isHasSelection tells whether any entry in the inherited selectable list is ticked.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.release.ReleaseMode;

import com.papercut.server.lang.DeviceType;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class PrintReleaseSourceSelectablePrinterList extends
		CategorizedSelectablePrinterList<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> {

	/**
	 * Each printer whose id is in currentlySelectedIds starts out selected. The result is sorted
	 * case-insensitively by display name.
	 */
	@Override
	public List<PrintReleaseSourceSelectablePrinter> getListOfSelectableIds(Stream<BasicPrinterWithAttributes> printers, Set<Long> currentlySelectedIds) {
		return printers
			.map(p -> new PrintReleaseSourceSelectablePrinter(p,
				currentlySelectedIds.contains(p.getId()),
				printerAddressMatcher.isMatchingToNetworkAddress(p, getTargetPrinterAddress())))
			.sorted(PrintReleaseSourceSelectablePrinter.BY_DISPLAY_NAME)
			.collect(Collectors.toList());
	}

	/**
	 * Returns false for an empty list, because anyMatch on an empty stream is false.
	 */
	public boolean isHasSelection() {
		return getSelectablePrinters().stream().anyMatch(PrintReleaseSourceSelectablePrinter::isSelected);
	}

	/**
	 * Every printer is wrapped as selected and not suggested, in input order, with no sorting.
	 */
	public static List<PrintReleaseSourceSelectablePrinter> createSelectedList(List<Printer> printers) {
		return printers.stream()
				.map(p -> new PrintReleaseSourceSelectablePrinter(p.toBasicPrinter(), true, false))
				.collect(Collectors.toList());
	}

	@SuppressWarnings("unused")
	public static class PrintReleaseSourceSelectablePrinter implements SelectableId {

		static final Comparator<PrintReleaseSourceSelectablePrinter> BY_DISPLAY_NAME =
			Comparator.nullsFirst(Comparator.comparing(PrintReleaseSourceSelectablePrinter::getDisplayName, String.CASE_INSENSITIVE_ORDER));

		private final long id;
		private final String displayName;
		private final boolean virtual;
		/**
		 * Holds true when the printer's release station mode equals ReleaseMode.DISABLED.
		 * isHoldRelease is simply its negation.
		 */
		private final boolean nonHoldRelease;
		private final boolean suggested;
		private final DeviceType deviceType;
		private boolean selected;
		private final BasicPrinterWithAttributes printer;

		public PrintReleaseSourceSelectablePrinter(final BasicPrinterWithAttributes printer,
												   final boolean selected,
												   final boolean suggested) {
			// Unlike the destination wrapper, this private constructor takes selected before
			// suggested, and nonHoldRelease after both. Passing them in the wrong order would swap
			// the flags silently.
			this(printer.getId(),
					printer.getDisplayName(),
					printer.isVirtualQueue(),
					selected,
					suggested,
					ReleaseMode.DISABLED.equals(printer.getReleaseStationMode()),
					printer.getDeviceType(),
					printer);
		}

		private PrintReleaseSourceSelectablePrinter(final long id,
													final String displayName,
													final boolean virtual,
													final boolean selected,
													final boolean suggested,
													final boolean nonHoldRelease,
													final DeviceType deviceType,
													final BasicPrinterWithAttributes printer) {
			this.id = id;
			this.displayName = displayName;
			this.virtual = virtual;
			this.nonHoldRelease = nonHoldRelease;
			this.suggested = suggested;
			this.deviceType = deviceType;
			this.selected = selected;
			this.printer = printer;
		}

		@Override
		public long getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public boolean isVirtual() {
			return virtual;
		}

		public boolean isNonHoldRelease() {
			return nonHoldRelease;
		}

		public boolean isHoldRelease() {
			return !nonHoldRelease;
		}

		public DeviceType getDeviceType() {
			return deviceType;
		}

		@Override
		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean isSuggested() {
			return suggested;
		}

		public BasicPrinterWithAttributes getPrinter() {
			return printer;
		}

		/**
		 * Identity rests on the id alone, the same rule hashCode applies.
		 */
		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof PrintReleaseSourceSelectablePrinter that)) {
				return false;
			}
			return id == that.id;
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}
	}
}
