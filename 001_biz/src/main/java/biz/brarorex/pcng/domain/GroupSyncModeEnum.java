/*
 * Defines three group sync modes as named constants on the LocalizedEnum base, with lookup by
 * name, listing and iteration delegated to that base.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class GroupSyncModeEnum extends LocalizedEnum {
	public static final GroupSyncModeEnum ALWAYS = new GroupSyncModeEnum("ALWAYS");
	public static final GroupSyncModeEnum WHEN_AVAILABLE = new GroupSyncModeEnum("WHEN_AVAILABLE");
	public static final GroupSyncModeEnum NEVER = new GroupSyncModeEnum("NEVER");

	private static final long serialVersionUID = 1L;

	protected GroupSyncModeEnum(String name) {
		super(name);
	}

	public static GroupSyncModeEnum getEnum(String scheme) {
		// If the base lookup returns null for an unmatched name, the method returns ALWAYS
		// instead.
		return Objects.requireNonNullElse((GroupSyncModeEnum) getEnum(GroupSyncModeEnum.class, scheme), ALWAYS);
	}

	public static List<GroupSyncModeEnum> getEnumList() {
		return getEnumList(GroupSyncModeEnum.class);
	}

	public static Iterator<GroupSyncModeEnum> iterator() {
		return iterator(GroupSyncModeEnum.class);
	}

}
