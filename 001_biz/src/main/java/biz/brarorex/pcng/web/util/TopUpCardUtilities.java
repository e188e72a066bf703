/*
 * Applies a top-up card to a user account through TopUpCardManager and turns the outcome into a
 * localized result object. performTopUp rejects blank input before calling the manager, then maps
 * the returned enum to a resource key through a static table. getMessage loads that key from the
 * TopUpCardUse resource bundle under the web application's WEB-INF directory and fills it with
 * MessageFormat. The HttpServletRequest is used only to reach the servlet context for that lookup.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.service.TopUpCardManager;

import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopUpCardUtilities
{
  private static final Logger logger = LoggerFactory.getLogger(TopUpCardUtilities.class);

  private final HttpServletRequest req;
  private final TopUpCardManager topUpCardManager;

  /**
   * Enum-to-bundle-key table; a response with no entry here falls back to the UNKNOWN_ERROR key in
   * performTopUp, so a new enum constant needs its own line below to get its own message.
   */
  private static final Map<TopUpCardManager.CardUseReponseEnum, String> responseMessageKeys = new HashMap<>();
  static
  {
    responseMessageKeys.put(TopUpCardManager.CardUseReponseEnum.INVALID_CARD_NUMBER, "INVALID_CARD_NUMBER");
    responseMessageKeys.put(TopUpCardManager.CardUseReponseEnum.CARD_HAS_EXPIRED, "CARD_HAS_EXPIRED");
    responseMessageKeys.put(TopUpCardManager.CardUseReponseEnum.CARD_IS_USED, "CARD_IS_USED");
    responseMessageKeys.put(TopUpCardManager.CardUseReponseEnum.UNKNOWN_USER, "UNKNOWN_USER_NAME");
    responseMessageKeys.put(TopUpCardManager.CardUseReponseEnum.SUCCESS, "SUCCESS_MESSAGE");
  }

  @Autowired
  public TopUpCardUtilities(HttpServletRequest req, TopUpCardManager topUpCardManager)
  {
    this.req = req;
    this.topUpCardManager = topUpCardManager;
  }

  public TopUpCardResult performTopUp(@Nullable final String userName,
                                      @Nullable final String cardNumber,
                                      final Locale locale)
  {
    // The checks run in this order, so a call with both fields blank reports the unknown-user
    // message, and the manager is never invoked for blank input.
    if (StringUtils.isBlank(userName))
    {
      logger.debug("Username was not supplied");
      return new TopUpCardResult(userName,
                                 cardNumber,
                                 false,
                                 getMessage(TopUpCardManager.CardUseReponseEnum.UNKNOWN_USER, locale));
    }

    if (StringUtils.isBlank(cardNumber))
    {
      logger.debug("No card number displayed");
      return new TopUpCardResult(userName,
                                 cardNumber,
                                 false,
                                 getMessage(TopUpCardManager.CardUseReponseEnum.INVALID_CARD_NUMBER, locale));
    }

    TopUpCardManager.CardUseReponseEnum response = this.topUpCardManager.useTopUpCard(userName, cardNumber);
    logger.debug("TopUpCardManager.useTopUpCard returned: {}", response.getName());

    // Messages come from the web-app's TopUpCardUse_[locale] resource bundle, read with a plain java ResourceBundle
    if (responseMessageKeys.containsKey(response))
    {
      return new TopUpCardResult(userName,
                                 cardNumber,
                                 response == TopUpCardManager.CardUseReponseEnum.SUCCESS,
                                 getMessage(response, locale));
    }
    else
    {
      logger.error("Unknown card state received from TopUpCardManager.userTopUpCard: {}", response);
      return new TopUpCardResult(userName, cardNumber, false, getMessage("UNKNOWN_ERROR", locale));
    }
  }

  /**
   * Immutable outcome handed back to the page; user name and card number echo the input as given,
   * so they may be null or blank on failure.
   */
  public static class TopUpCardResult
  {
    @Nullable
    private final String userName;
    @Nullable
    private final String cardNumber;
    private final boolean wasSuccessful;
    private final String message;

    public TopUpCardResult(@Nullable final String userName,
                           @Nullable final String cardNumber,
                           final boolean wasSuccessful,
                           final String message)
    {
      this.userName = userName;
      this.cardNumber = cardNumber;
      this.wasSuccessful = wasSuccessful;
      this.message = message;
    }

    @Nullable
    public String getUserName()
    {
      return this.userName;
    }

    @Nullable
    public String getCardNumber()
    {
      return this.cardNumber;
    }

    public boolean wasSuccessful()
    {
      return this.wasSuccessful;
    }

    public String getMessage()
    {
      return this.message;
    }
  }

  /**
   * Looks up the message for the given card use response.
   *
   * @param cardUseReponseEnum
   * @param locale
   * @return usable message
   */
  public String getMessage(final TopUpCardManager.CardUseReponseEnum cardUseReponseEnum,
                           final Locale locale,
                           Object... params)
  {
    // Translates the enum through the key table, then defers to the string-key overload.
    return getMessage(responseMessageKeys.get(cardUseReponseEnum), locale, params);
  }

  public String getMessage(final String key,
                           final Locale locale,
                           Object... params)
  {
    try
    {
      // Resolves /WEB-INF/ through the servlet context and builds a class loader over it on each
      // call. ResourceBundle.getBundle then finds TopUpCardUse properties files there, with the
      // usual locale fallback.
      URL[] urls = new URL[]{req.getServletContext()
                                .getResource("/WEB-INF/")};
      ClassLoader loader = new URLClassLoader(urls);
      ResourceBundle bundle = ResourceBundle.getBundle("TopUpCardUse",
                                                       locale,
                                                       loader);
      // MessageFormat replaces {0}, {1} and so on with params; a pattern "Added {0}" with param 5
      // becomes "Added 5". A missing bundle or key throws MissingResourceException, which is not
      // caught here.
      return MessageFormat.format(bundle.getString(key), params);
    }
    catch (MalformedURLException e)
    {
      // Only a failure while building the URL is turned into this fixed text result.
      return "MalformedURLException Thrown";
    }
  }
}
