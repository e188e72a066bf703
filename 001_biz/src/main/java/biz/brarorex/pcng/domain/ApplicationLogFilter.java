/*
 * Holds a fixed set of application-log search criteria: server, level, date range and message
 * text, each of which may be null. It only stores and returns them and applies none of them
 * itself.
 */
package biz.brarorex.pcng.domain;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

public class ApplicationLogFilter implements Serializable {

	public ApplicationLogFilter(@Nullable String onServer, @Nullable ApplicationLogLevelEnum logLevel,
			@Nullable Date minDate, @Nullable Date maxDate, @Nullable String messageText) {
		// The Date arguments are kept as given, and the getters return the same objects. The
		// fields are final, but the dates themselves stay mutable.
		this.onServer = onServer;
		this.logLevel = logLevel;
		this.minDate = minDate;
		this.maxDate = maxDate;
		this.messageText = messageText;
	}

	/**
	 * @return the onServer
	 */
	@Nullable
	public String getOnServer() {
		return onServer;
	}

	/**
	 * @return the logLevel
	 */
	@Nullable
	public ApplicationLogLevelEnum getLogLevel() {
		return logLevel;
	}

	/**
	 * @return the minDate
	 */
	@Nullable
	public Date getMinDate() {
		return minDate;
	}

	/**
	 * @return the maxDate
	 */
	@Nullable
	public Date getMaxDate() {
		return maxDate;
	}

	/**
	 * @return the messageText
	 */
	@Nullable
	public String getMessageText() {
		return messageText;
	}

	private static final long serialVersionUID = 8379325888768261721L;
	private final String onServer;
	private final ApplicationLogLevelEnum logLevel;
	private final Date minDate;
	private final Date maxDate;
	private final String messageText;

}
