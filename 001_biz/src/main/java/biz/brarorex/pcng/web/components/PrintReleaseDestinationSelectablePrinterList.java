/*
 * Builds the sorted list of release destination printers that a user can tick, wrapping each
 * printer with its selection state and a "suggested" flag. The inherited address matcher marks a
 * printer as suggested when it matches the inherited target printer address. A printer is marked
 * selected when its id is in the supplied id set. createSelectedList builds the same wrappers
 * straight from domain printers, with every entry selected. isAllSuggestedPrintersAlreadySelected
 * reads the inherited selectable list to tell whether the suggestions are already taken.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.DeviceType;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class PrintReleaseDestinationSelectablePrinterList extends
		CategorizedSelectablePrinterList<PrintReleaseDestinationSelectablePrinterList.PrintReleaseDestinationSelectablePrinter> {

	/**
	 * Sorts case-insensitively by display name, so names "b", "A" and "c" come out as A, b, c.
	 */
	@Override
	public List<PrintReleaseDestinationSelectablePrinter> getListOfSelectableIds(Stream<BasicPrinterWithAttributes> printers, Set<Long> currentlySelectedIds) {
		return printers
			.map(p -> new PrintReleaseDestinationSelectablePrinter(p,
				currentlySelectedIds.contains(p.getId()),
				printerAddressMatcher.isMatchingToNetworkAddress(p, getTargetPrinterAddress())))
			.sorted(PrintReleaseDestinationSelectablePrinter.BY_DISPLAY_NAME)
			.collect(Collectors.toList());
	}

	/**
	 * Every entry is selected and none is suggested. Input order is kept because, unlike
	 * getListOfSelectableIds, no sort is applied.
	 */
	public static List<PrintReleaseDestinationSelectablePrinter> createSelectedList(final List<Printer> printers) {
		return printers.stream()
			.map(Printer::toBasicPrinter)
			.map(p -> new PrintReleaseDestinationSelectablePrinter(p, true, false))
			.collect(Collectors.toList());
	}

	public boolean isAllSuggestedPrintersAlreadySelected() {
		final List<PrintReleaseDestinationSelectablePrinter> suggestedList = getSelectablePrinters().stream()
				.filter(PrintReleaseDestinationSelectablePrinter::isSuggested)
				.toList();

		// The isEmpty check is needed because allMatch on an empty stream is true. With no
		// suggested printers the method returns false rather than claiming all suggestions are
		// selected.
		return !suggestedList.isEmpty() && suggestedList.stream().allMatch(PrintReleaseDestinationSelectablePrinter::isSelected);
	}

	@SuppressWarnings("unused")
	public static class PrintReleaseDestinationSelectablePrinter implements SelectableId {

		/**
		 * nullsFirst orders null wrapper entries ahead of the others; non-null entries compare by
		 * display name ignoring case.
		 */
		static final Comparator<PrintReleaseDestinationSelectablePrinter> BY_DISPLAY_NAME =
			Comparator.nullsFirst(Comparator.comparing(PrintReleaseDestinationSelectablePrinter::getDisplayName, String.CASE_INSENSITIVE_ORDER));

		private final long id;
		private final String displayName;
		private final boolean virtual;
		private final boolean suggested;
		private final DeviceType deviceType;
		/**
		 * This is the only mutable field, so the selection can be toggled after the list is built
		 * while the printer data stays fixed.
		 */
		private boolean selected;
		private final BasicPrinterWithAttributes printer;

		public PrintReleaseDestinationSelectablePrinter(final BasicPrinterWithAttributes printer,
														final boolean selected,
														final boolean suggested) {
			// The argument order must match the private constructor: suggested comes before
			// deviceType, and selected comes after it.
			this(printer.getId(),
					printer.getDisplayName(),
					printer.isVirtualQueue(),
					suggested,
					printer.getDeviceType(),
					selected,
					printer);
		}

		private PrintReleaseDestinationSelectablePrinter(final long id,
														 final String displayName,
														 final boolean virtual,
														 final boolean suggested,
														 final DeviceType deviceType,
														 final boolean selected,
														 final BasicPrinterWithAttributes printer) {
			this.id = id;
			this.displayName = displayName;
			this.virtual = virtual;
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

		public boolean isSuggested() {
			return suggested;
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

		public BasicPrinterWithAttributes getPrinter() {
			return printer;
		}

		/**
		 * Equality and the hash in hashCode use only the printer id. Two wrappers of the same
		 * printer with different selection or suggestion flags are therefore equal and collapse to
		 * one entry in a Set.
		 */
		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof PrintReleaseDestinationSelectablePrinter that)) {
				return false;
			}
			return id == that.id;
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}

		@Override
		public String toString() {
			return ObjectUtils.createToStringBuilder(this)
					.append("id", this.id)
					.append("displayName", this.displayName)
					.append("virtual", this.virtual)
					.append("selected", this.selected)
					.append("suggested", this.suggested)
					.toString();
		}
	}
}
