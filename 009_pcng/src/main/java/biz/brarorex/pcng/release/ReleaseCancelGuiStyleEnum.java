package biz.brarorex.pcng.release;

import java.util.List;

/**
 * Commons-lang enum with two styles, LINK and BUTTON. Instances are looked up by their name
 * string.
 */
public class ReleaseCancelGuiStyleEnum extends org.apache.commons.lang.enums.Enum {

	/** The 'LINK' style */
	public static final ReleaseCancelGuiStyleEnum LINK = new ReleaseCancelGuiStyleEnum("LINK");

	/** The 'BUTTON' style */
	public static final ReleaseCancelGuiStyleEnum BUTTON = new ReleaseCancelGuiStyleEnum("BUTTON");

	/**
	 * Protected constructor
	 */
	protected ReleaseCancelGuiStyleEnum(String name) {
		super(name);
	}

	/**
	 * Gets the enum by name
	 *
	 * @param name The name
	 * @return The enum instance
	 */
	public static ReleaseCancelGuiStyleEnum getEnum(String name) {
		// Returns null when no constant has the given name.
		return (ReleaseCancelGuiStyleEnum) getEnum(ReleaseCancelGuiStyleEnum.class, name);
	}

	/**
	 * Lists all the enums
	 *
	 * @return The List of enum instances
	 */
	@SuppressWarnings({"AssignmentToCollectionOrArrayFieldFromParameter"})
	public static List<ReleaseCancelGuiStyleEnum> getEnumList() {
		// Constants are listed in the order they are declared.
		return getEnumList(ReleaseCancelGuiStyleEnum.class);
	}
	
}
