/*
 * Exposes a few server settings from the ServerConfig singleton as a Spring bean named
 * serverConfigWrapperBean, so other components can read them through injection.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.server.ServerConfig;

import org.springframework.stereotype.Component;

@Component("serverConfigWrapperBean")
public class ServerConfigWrapperBean {

	/**
	 * Fetched once when Spring builds the bean, and each getter delegates to this same instance.
	 */
	private final ServerConfig serverConfig = ServerConfig.getInstance();

	public ServerTypeEnum getServerType() {
		return serverConfig.getServerType();
	}

	public int getServerPort() {
		return serverConfig.getServerPort();
	}

	public int getPrintProviderRPCHandlerMaxThreads() {
		return serverConfig.getPrintProviderRPCHandlerMaxThreads();
	}

	public String getAdminUserName() {
		return serverConfig.getAdminUserName();
	}
}
