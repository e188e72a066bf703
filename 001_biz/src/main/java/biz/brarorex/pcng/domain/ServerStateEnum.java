package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import javax.annotation.Nullable;

public class ServerStateEnum extends LocalizedEnum {

	/** Enum values */
	public static final ServerStateEnum PRIMARY = new ServerStateEnum("PRIMARY");
	public static final ServerStateEnum INIT = new ServerStateEnum("INIT");
	public static final ServerStateEnum SYNCING = new ServerStateEnum("SYNCING");
	public static final ServerStateEnum PROXY = new ServerStateEnum("PROXY");
	public static final ServerStateEnum ONLINE = new ServerStateEnum("ONLINE");
	public static final ServerStateEnum OFFLINE = new ServerStateEnum("OFFLINE");

	/** Object Serialized UID */
	private static final long serialVersionUID = 2590311533279040180L;

	protected ServerStateEnum(final String serverStateCode) {
		super(serverStateCode);
	}

	/**
	 * Retrieves one of the server state enum types based on the serverStateCode.
	 * 
	 * @param serverStateCode
	 *            The server state enum code to retrieve
	 * @return The related server state type enum matching the server state code
	 */
	@Nullable
	public static ServerStateEnum getEnum(final String serverStateCode) {
		return (ServerStateEnum) LocalizedEnum.getEnum(ServerStateEnum.class, serverStateCode);
	}

	public boolean isPrimary() {
		return this == PRIMARY;
	}

	public boolean isSite() {
		return this != PRIMARY;
	}

	public boolean isSiteInit() {
		return this == INIT || this == SYNCING;
	}

	public boolean isSiteOffline() {
		return this == OFFLINE || this == INIT;
	}

	public boolean isSiteOnline() {
		return this == ONLINE || this == PROXY || this == SYNCING;
	}

	public boolean isSiteProxy() {
		return this == PROXY || this == SYNCING;
	}

}
