/*
 * Serves the SMTP notification settings stored in ConfigManager as JSON at an internal GET
 * endpoint. The handler first checks the notify.smtp.server key. When it is blank, the reply is an
 * empty settings object. Otherwise each notify.* key is read and passed to the settings
 * constructor, which turns the port text into an Optional and the mechanism into its name. Both
 * the mechanism and the OAuth credential come from the notify.smtp.is-oauth flag, which each
 * helper reads again on every call.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.impl.emailprinting.GmailUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EmailNotificationsSettingsController {

  private static final Logger logger = LoggerFactory.getLogger(EmailNotificationsSettingsController.class);
  public static final String PATH = "/internal/email-notifications-settings";

  private final ConfigManager configManager;

  @Autowired
  EmailNotificationsSettingsController(final ConfigManager configManager) {
    this.configManager = configManager;
  }

  /**
   * There are no getters, so Jackson serialises these package-private fields directly. The
   * no-argument form leaves every field null, or false for the boolean.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  private static class EmailNotificationsSettings {
    String host;
    Optional<Integer> port;
    String encryption;
    boolean rejectUntrustedCertificates;
    String username;
    String password;
    String email;
    String smtpMechanism;
    String oAuthCredential;

    EmailNotificationsSettings() {
    }

    EmailNotificationsSettings(final String host,
        final String port,
        final String encryption,
        final boolean rejectUntrustedCertificates,
        final String username,
        final String password,
        final String email,
        final SmtpMechanism smtpMech,
        final String OAuthCredential) {
      this.host = host;
      this.port = getPort(port);
      this.encryption = encryption;
      this.rejectUntrustedCertificates = rejectUntrustedCertificates;
      this.username = username;
      this.password = password;
      this.email = email;
      this.smtpMechanism = smtpMech.getName();
      this.oAuthCredential = OAuthCredential;
    }

    /**
     * Text that is not a number, including null (which parseInt also rejects with
     * NumberFormatException), is logged and gives an empty Optional. For example, "587" gives
     * Optional.of(587) and "smtp" gives empty.
     */
    private Optional<Integer> getPort(final String port) {
      Integer result;
      try {
        result = Integer.parseInt(port);
      } catch (final NumberFormatException e) {
        logger.warn("Port, {{}}, is not numerical!", port);
        result = null;
      }

      return Optional.ofNullable(result);
    }

  }

  /**
   * Holds two fixed instances on the commons-lang Enum base. The settings object reports their
   * getName value ("basic" or "oauth2") as smtpMechanism.
   */
  private static class SmtpMechanism extends org.apache.commons.lang.enums.Enum {

    protected static final SmtpMechanism BASIC = new SmtpMechanism("basic");
    protected static final SmtpMechanism OAUTH2 = new SmtpMechanism("oauth2");

    private SmtpMechanism(String name) {
      super(name);
    }
  }

  @GetMapping(path = PATH, produces = MediaType.APPLICATION_JSON_VALUE)
  public EmailNotificationsSettings getEmailNotificationsSettings() {
    // The server key is read twice: once for the blank check and once as the host value.
    return StringUtils.isBlank(configManager.getString("notify.smtp.server")) ?
        new EmailNotificationsSettings() :
        new EmailNotificationsSettings(configManager.getString("notify.smtp.server"),
            configManager.getString("notify.smtp.port"),
            configManager.getString("notify.smtp.encryption-method"),
            configManager.getBooleanWithDefault("notify.smtp.reject-untrusted-certificates", false),
            configManager.getString("notify.smtp.username"),
            configManager.getString("notify.smtp.password"),
            configManager.getString("notify.mail.from"),
            getSmtpTypeFromConfigs(),
            getOAuthCredential()
        );
  }

  private SmtpMechanism getSmtpTypeFromConfigs() {
    // A missing is-oauth key counts as false, so the mechanism defaults to BASIC.
    return configManager.getBoolean("notify.smtp.is-oauth", false) ?
        SmtpMechanism.OAUTH2 :
        SmtpMechanism.BASIC;
  }

  // Gmail servers use the Gmail SMTP token; any other OAuth server uses the stored Azure token.
  private String getOAuthCredential() {
    // With basic authentication the credential is an empty string, not null.
    if (SmtpMechanism.BASIC.equals(getSmtpTypeFromConfigs())) {
      return "";
    }

    final String server = configManager.getString("notify.smtp.server");
    if (StringUtils.isBlank(server)) {
      return "";
    }

    // The match is a lower-cased substring test, so any host containing gmail, such as
    // smtp.gmail.com, takes the Gmail branch.
    if (server.toLowerCase().contains("gmail")) {
      return GmailUtils.getSMTPOnlyAccessToken();
    }

    // An empty string is the default when no Azure token is stored.
    return this.configManager.getLongString("notify.smtp.azure-oauth-access-token", "");
  }
}
