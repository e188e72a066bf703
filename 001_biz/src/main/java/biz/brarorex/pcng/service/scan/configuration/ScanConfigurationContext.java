/*
 * Gathers the values a Handlebars template can use to name a scan job's output: a snapshot of the
 * user, the formatted creation date, the action label, the account name, the sanitised device name
 * and location, and a map of job field values. Both JobDefinition constructors delegate to the
 * primary one and then fill the field map. toContext wraps the finished object so that templates
 * can reach its getters and the map by name.
 */
package biz.brarorex.pcng.service.scan.configuration;

import biz.brarorex.pcng.service.JobDefinition;
import biz.brarorex.pcng.service.impl.IntegratedScanningFilenameSanitiser;
import biz.brarorex.pcng.util.Formatter;

import com.github.jknack.handlebars.Context;
import com.github.jknack.handlebars.ValueResolver;
import com.github.jknack.handlebars.context.JavaBeanValueResolver;
import com.github.jknack.handlebars.context.MapValueResolver;
import com.papercut.server.lang.User;
import com.papercut.server.lang.scan.ScanJobField;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScanConfigurationContext {

	private final User user;
	private final String date;
	private final String label;
	private final String account;
	private final String deviceName;
	private final String deviceLocation;
	/**
	 * Maps field id to value and is filled after the delegating constructor call; extra fields are
	 * applied last, so they replace a job field with the same id.
	 */
	private final Map<String, String> fields;

	public ScanConfigurationContext(final User user, final Date date, final String label,
			final String account, final String deviceName, final String deviceLocation) {

		// Copies the four user properties here, so later changes to the passed user do not show in
		// templates.
		this.user = new UserFacade(user);
		this.date = Formatter.formatDateTimeFilename(date);
		this.label = label;
		// Backslashes become hyphens, so an account written Dept\Sales becomes Dept-Sales.
		this.account = StringUtils.replace(account, "\\", "-");

		this.deviceName = IntegratedScanningFilenameSanitiser.sanitiseFilenameComponent(deviceName);
		this.deviceLocation = IntegratedScanningFilenameSanitiser.sanitiseFilenameComponent(deviceLocation);

		fields = new HashMap<>();
	}

	public ScanConfigurationContext(final User user, final JobDefinition jobDefinition) {

		this(user, jobDefinition.getCreatedDate(), jobDefinition.getScanActionLabel(),
				jobDefinition.getAccountName(), jobDefinition.getDeviceName(),
				jobDefinition.getDeviceLocation());

		// Collectors.toMap throws IllegalStateException if two job fields share an id, and
		// NullPointerException if a value is null.
		fields.putAll(jobDefinition.getJobFields().stream()
				.collect(Collectors.toMap(ScanJobField::getId, ScanJobField::getValue)));
	}

	public ScanConfigurationContext(final User user, final JobDefinition jobDefinition,
			Map<String, String> extraFields) {

		this(user, jobDefinition.getCreatedDate(), jobDefinition.getScanActionLabel(),
				jobDefinition.getAccountName(), jobDefinition.getDeviceName(),
				jobDefinition.getDeviceLocation());

		fields.putAll(jobDefinition.getJobFields().stream()
				.collect(Collectors.toMap(ScanJobField::getId, ScanJobField::getValue)));

		fields.putAll(extraFields);
	}

	public User getUser() {
		return user;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public String getDate() {
		return date;
	}

	public String getLabel() {
		return label;
	}

	public String getAccount() {
		return account;
	}

	/**
	 * The underscore in the getter name makes the bean resolver expose this as device_name, and
	 * the next getter as device_location.
	 */
	public String getDevice_name() {
		return deviceName;
	}

	public String getDevice_location() {
		return deviceLocation;
	}

	public Context toContext() {

		// The bean resolver is listed first, so a name is looked up as a getter on this object
		// before any map lookup is tried.
		return Context.newBuilder(this)
				.resolver(new ValueResolver[] {
						JavaBeanValueResolver.INSTANCE,
						MapValueResolver.INSTANCE
				})
				.build();
	}
	
	/**
	 * Shallow copy that callers can change without touching the live map returned by getFields.
	 */
	public Map<String,String> getFieldsCopy() {
		return new HashMap<>(fields);
	}

	/**
	 * Template-facing user that holds only plain strings; toString returns the user name, so a
	 * bare user reference renders that name.
	 */
	private static final class UserFacade implements User {

		private final String userName;
		private final String fullName;
		private final String email;
		private final String homeDirectory;

		public UserFacade(final User user) {
			this.userName = user.getUserName();
			this.fullName = user.getFullName();
			this.email = user.getEmail();
			this.homeDirectory = user.getHomeDirectory();
		}

		@Override
		public String getUserName() {
			return userName;
		}

		@Override
		public String toString() {
			return userName;
		}

		@Override
		public String getFullName() {
			return fullName;
		}

		@Override
		public String getEmail() {
			return email;
		}

		public boolean isCardPin() {
			return false;
		}

		public @Nullable String getDecryptedCardPin() {
			return null;
		}

		@Override
		public @Nullable String getHomeDirectory() {
			return homeDirectory;
		}
	}
}
