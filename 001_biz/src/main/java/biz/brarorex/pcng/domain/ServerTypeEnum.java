package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import javax.annotation.Nullable;

public class ServerTypeEnum extends LocalizedEnum {

	/** Enum values */
	public static final ServerTypeEnum PRIMARY = new ServerTypeEnum("PRIMARY");
	public static final ServerTypeEnum SITE = new ServerTypeEnum("SITE");

	/** Object Serialized UID */
	private static final long serialVersionUID = 3484251720412781645L;

	protected ServerTypeEnum(final String serverTypeCode) {
		super(serverTypeCode);
	}

	/**
	 * Retrieves one of the server type enum types based on the serverTypeCode.
	 * 
	 * @param serverTypeCode
	 *            The server type enum code to retrieve
	 * @return The related server type enum matching the server type code
	 */
	@Nullable
	public static ServerTypeEnum getEnum(final String serverTypeCode) {
		return (ServerTypeEnum) LocalizedEnum.getEnum(ServerTypeEnum.class, serverTypeCode);
	}

	public boolean isPrimary() {
		return this == PRIMARY;
	}

	public boolean isSite() {
		return this == SITE;
	}
}
