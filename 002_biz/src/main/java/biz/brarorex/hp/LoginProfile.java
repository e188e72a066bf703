/*
 * Authentication agent for the printer's security framework: requestAuthentication runs one login
 * on the panel and reports the outcome through the subject and the callback. It first polls,
 * showing a status message, until another thread supplies a device session through
 * updateDeviceSession or release invalidates the agent. It then loads device config from the
 * server to choose a mode: auto login, stored card swipe, username/password, ID number, or
 * card-only waiting. A keyboard listener thread stores swiped card numbers in _swipedCardNo for
 * the next request to consume. The chosen flow fills a shared Hashtable whose status is mapped to
 * a result code and error text; on success, user attributes are fetched and set on the subject.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.hp.util.StringReference;
import biz.brarorex.hp.util.ValidFlag;

import hp.laserjet.GUID;
import hp.laserjet.localization.LanguageAttribute;
import hp.laserjet.localization.LanguageInfo;
import hp.laserjet.security.agent.AuthCallback;
import hp.laserjet.security.agent.BaseAuthAgent;
import hp.laserjet.security.agent.SecuritySubject;
import hp.laserjet.security.agent.prompt.PromptButton;
import hp.laserjet.security.agent.prompt.PromptField;
import hp.laserjet.security.agent.prompt.UserPrompt;
import hp.laserjet.security.services.AttrValue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class LoginProfile extends BaseAuthAgent {
  /**
   * Package-visible so IdNumberLogin and UsernameLogin log through the same logger.
   */
  static final Logger logger = Logger.getLogger(LoginProfile.class);

  /**
   * Must equal the id given to the extra button in UsernameLogin (101), so that button's return
   * value is recognised as a switch to ID login.
   */
  private static final int ID_NUMBER_BUTTON_ID = 101;
  /**
   * Seconds, per the 4H comment; used for the idle welcome prompts that wait for a user.
   */
  private static final int LOGIN_PROMPT_TIMEOUT = 4 * 60 * 60;   // 4H


  private final ApplicationInstance _applicationInstance;
  /**
   * Set by updateDeviceSession from another thread; requestAuthentication reads it only under this
   * object's monitor and then works on a local copy.
   */
  private DeviceSession _deviceSession;
  /**
   * Written by the keyboard listener thread; read and cleared together at the start of each
   * request, so a stored number is used by at most one request.
   */
  private String _swipedCardNo;
  /**
   * Message key and format parameters for the waiting screen; a null key shows the device-setup
   * text instead.
   */
  private String _statusMessageKey;
  private Object[] _statusMessageParameters;
  /**
   * Cleared by release, which ends the session wait loop in requestAuthentication.
   */
  private final ValidFlag _validFlag = new ValidFlag();

  LoginProfile(ApplicationInstance applicationInstance) {
    super(new GUID(0x7EEF9783, (short) 0x66B8, (short) 0x4030,
            (byte) 0xB5, (byte) 0xE4, (byte) 0x10, (byte) 0xEE, (byte) 0x0B, (byte) 0xD1, (byte) 0x67,
            (byte) 0xB6));

    _applicationInstance = applicationInstance;

    setName("PaperCut Device Login");
  }

  /**
   * requestAuthentication does not wait on the monitor; it re-reads this field after each
   * one-second status prompt, so a new session is picked up on the next pass.
   */
  synchronized void updateDeviceSession(DeviceSession deviceSession) {
    logger.debug("updateDeviceSession: " + deviceSession);
    _deviceSession = deviceSession;
    notifyAll();
  }

  /**
   * Key and parameters are set together under the lock, so the wait loop never formats one
   * update's key with another update's parameters.
   */
  synchronized void updateStatus(String statusMessageKey, Object[] statusMessageParameters) {
    _statusMessageKey = statusMessageKey;
    _statusMessageParameters = statusMessageParameters;
    notifyAll();
  }

  /**
   * After this, a request still waiting for a session leaves its loop and reports result 3.
   */
  synchronized void release() {
    _validFlag.release();
    notifyAll();
  }

  //
  //  from BaseAuthAgent
  //

  public void requestAuthentication(SecuritySubject subject, AuthCallback callback) {
    logger.debug("requestAuthentication: go");

    logger.debug("-- version=v31127");

    // Any exception below is thrown before setResult(localAuthResult) at the end of the try, so
    // failed flows keep this value.
    subject.setResult(2);  // default, unless set from the login result (below)

    try {
      // wait for usable device session ...

      DeviceSession tmpDeviceSession = null;
      // Copy under the lock; all later steps use the local copy, so a concurrent
      // updateDeviceSession cannot swap the session mid-login.
      synchronized (this) {
        tmpDeviceSession = _deviceSession;
      }
      // Each pass shows the status for one second and then re-reads the session. The loop ends
      // when a session exists or release has cleared the valid flag.
      while (_validFlag.isValid() && tmpDeviceSession == null) {
        // ... prompt for attention ...

        LanguageAttribute languageAttribute = LanguageInfo.getInstance().getLanguageAttribute(LanguageInfo.getInstance().getPrinterLanguageID());
        logger.debug("language=" + languageAttribute.getISOLanguageCode() + ", country=[not implemented]");
        // A configured locale override wins; otherwise the printer's language code with an empty
        // country is used.
        Locale locale = (_applicationInstance.getLocaleOverride() == null)
                ? new Locale(languageAttribute.getISOLanguageCode(), "") : _applicationInstance.getLocaleOverride();
        logger.debug("locale=" + locale.toString());

        String status;
        synchronized (this) {
          // With no key, the device-setup text is shown; otherwise the key, formatted with its
          // parameters, is wrapped in the statusMessage template.
          status = ((_statusMessageKey == null))
                  ? Message.getString(getClass(), locale, "LoginProfile.statusDeviceSetup", null)
                  : Message.getString(getClass(), locale, "LoginProfile.statusMessage", new Object[]{Message.getString(getClass(), locale, _statusMessageKey, _statusMessageParameters)});
        }

        logger.debug("status=" + status);
        new UserPrompt(status) {
          {
            setCancelState(false);
            setOkayState(false);
            setTimeout(1);
          }
        }.display();

        synchronized (this) {
          tmpDeviceSession = _deviceSession;
        }
      }
      // The loop ended through release with no session, so the request reports result 3 and stops
      // here.
      if (tmpDeviceSession == null) {
        subject.setResult(3);
        return;
      }
      logger.debug("got device session ...");

      // Final copy so the anonymous server callbacks below can use the session.
      final DeviceSession deviceSession = tmpDeviceSession;

      // start login prompts ...

      LanguageAttribute languageAttribute = LanguageInfo.getInstance().getLanguageAttribute(LanguageInfo.getInstance().getPrinterLanguageID());
      logger.debug("language=" + languageAttribute.getISOLanguageCode() + ", country=[not implemented]");
      Locale locale = (_applicationInstance.getLocaleOverride() == null)
              ? new Locale(languageAttribute.getISOLanguageCode(), "") : _applicationInstance.getLocaleOverride();
      logger.debug("locale=" + locale.toString());

      // clear login state ...

      deviceSession.clearLogin();

      // load device config ...

      final Hashtable deviceConfig = new Hashtable();
      // Config is fetched on every request, so server-side changes take effect at the next login.
      deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
        public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
          deviceConfig.putAll(serverConnection.getAllDeviceConfig());
        }
      });
      // Comma-separated mode list; for example, "CARD,ID" makes SystemAllowCard and SystemAllowId
      // true and the auto-login and username flags false.
      final String[] SystemAllowedAuthModes = StringUtils.split((String) deviceConfig.get("system.allowed-auth-modes"), ',');
      logger.debug("system.allowed-auth-modes=" + deviceConfig.get("system.allowed-auth-modes"));
      final boolean SystemAllowAutoLogin = Arrays.asList(SystemAllowedAuthModes).contains("AUTO_LOGIN");
      final boolean SystemAllowUsernamePassword = Arrays.asList(SystemAllowedAuthModes).contains("USERNAME_PASSWORD");
      final boolean SystemAllowId = Arrays.asList(SystemAllowedAuthModes).contains("ID");
      // These flags are true only for the exact value "Y"; any other value or a missing entry
      // means false.
      final boolean SystemIdNeedsPin = "Y".equals(deviceConfig.get("system.auth-id-login-requires-pin"));
      final boolean SystemMaskId = "Y".equals(deviceConfig.get("system.auth-mask-id-number"));
      final boolean SystemAllowCard = Arrays.asList(SystemAllowedAuthModes).contains("CARD");

      // check for swiped card# ...

      String tmpCardNo;
      // The number is taken and cleared in one locked block, so the listener cannot store a new
      // number between the read and the clear.
      synchronized (this) {
        tmpCardNo = _swipedCardNo;
        _swipedCardNo = null;
      }
      logger.debug("found card#: " + tmpCardNo);

      final String tmpCardNo1 = tmpCardNo;

      // get welcome message ...

      final String welcomeText = "DEFAULT".equals(deviceSession.getLookAndFeel().getCustomMessages().get("welcome"))
              ? null : (String) deviceSession.getLookAndFeel().getCustomMessages().get("welcome");

      final String prompt1;
      final String pass;
      final int localAuthResult;
      // Auto login takes priority over every other mode. One Start button logs in as the
      // configured user name with no password; any other prompt result sets no user and result 4.
      if (SystemAllowAutoLogin) {
        // auto login ...

        final UserPrompt autoLoginPrompt = new UserPrompt((welcomeText == null)
                ? Message.getString(getClass(), locale, "LoginProfile.autoLoginPrompt", null) : welcomeText) {
          {
            setCancelState(false);
            setOkayState(true);
            setOkayText(Message.getString(getClass(), locale, "LoginProfile.startButton", null));
            setTimeout(LOGIN_PROMPT_TIMEOUT);
          }
        };
        if (autoLoginPrompt.display() == PromptButton.OKAY) {
          new LoginFlash(LoginProfile.this, locale).waitMessage();
          prompt1 = (String) deviceConfig.get("system.auto-login-user-name");
          pass = null;
          logger.debug("auto login: " + prompt1);
          localAuthResult = 0;
        }
        else {
          prompt1 = null;
          pass = null;
          localAuthResult = 4;
        }
      }
      else {
        // prompt1Value collects the server reply from whichever flow runs and is read by the
        // status mapping below. pass1RefValue is only filled by UsernameLogin.
        final Hashtable prompt1Value = new Hashtable();
        final StringReference pass1RefValue = new StringReference();
        // The card path runs only when card mode is allowed and a non-blank swipe was stored by an
        // earlier listener callback.
        if (SystemAllowCard && StringUtils.isNotBlank(tmpCardNo1)) {
          //
          // auth: card detected ...
          //

          deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
            public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
              final Hashtable authResult = serverConnection.authenticateUserWithCard(tmpCardNo1, "");

              prompt1Value.putAll(authResult);
            }
          });
          // The server asks for this card's PIN. The user gets a 120-second prompt, then the card
          // is authenticated again and that reply's keys overwrite the first.
          if ("PIN_REQUIRED".equals(prompt1Value.get("status"))) {
            // pin required ...

            final PromptField pinPromptField = new PromptField(
                    Message.getString(getClass(), locale, "LoginProfile.pinPrompt", null), true) {
              {
                setMaskInput(true);
              }
            };

            final UserPrompt cardPinPrompt = new UserPrompt(Message.getString(getClass(), locale, "LoginProfile.cardPinPrompt", null)) {
              {
                addPromptField(pinPromptField);
                setCancelState(true);
                setTimeout(120);
              }
            };
            int r = cardPinPrompt.display();

            // The wait message is shown before the button is checked, so it also appears when the
            // PIN prompt is cancelled.
            new LoginFlash(LoginProfile.this, locale).waitMessage();

            // Any button other than OK ends the login through PromptException, which the outer
            // catch logs at debug level only.
            switch (r) {
              case PromptButton.OKAY:
                logger.debug("pin=<" + ((pinPromptField.getPromptValue() == null)
                        ? "null>" : pinPromptField.getPromptValue().length() + " chars>"));

                deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
                  public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
                    final Hashtable authResult = serverConnection.authenticateUserWithCard(tmpCardNo1,
                                    (pinPromptField.getPromptValue() == null) ? "" : pinPromptField.getPromptValue());

                    prompt1Value.putAll(authResult);
                  }
                });
                break;
              default:
                throw new PromptException(LoginProfile.this, r);
            }
          }
          else if ("NEW_PIN_REQUIRED".equals(prompt1Value.get("status"))) {
            // new pin required ...

            String newPin = new NewPinRequest(LoginProfile.this, locale, deviceSession).run(tmpCardNo1, true);

            // NewPinRequest loops until the server accepts a new card PIN or the user cancels; the
            // card is then authenticated with the accepted PIN.
            final String newPin1 = newPin;
            deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
              public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
                final Hashtable authResult2 = serverConnection.authenticateUserWithCard(tmpCardNo1, newPin1);

                prompt1Value.putAll(authResult2);
              }
            });
          }
          else if ("UNKNOWN_CARD_REQUEST_ASSOCIATION".equals(prompt1Value.get("status"))) {
            // unrecognized card ...
            String customAssociationMessage = (String)deviceSession.getLookAndFeel().getCustomMessages().get("card-association");

            // A blank or DEFAULT custom message (any letter case) falls back to the built-in
            // association text.
            if(StringUtils.isBlank(customAssociationMessage) || customAssociationMessage.equalsIgnoreCase("DEFAULT")){
                customAssociationMessage = Message.getString(getClass(), locale, "LoginProfile.cardRequestAssociation", null);
            }
            int r = new UserPrompt(customAssociationMessage) {
              {
                setCancelState(true);
                setOkayState(true);
                setOkayText(Message.getString(getClass(), locale, "LoginProfile.nextButton", null));
              }
            }.display();
            // OK leads to a username and password prompt used to link this card to an account. Any
            // other result ends the flow with a plain Exception, which is logged as an error.
            switch (r) {
              case PromptButton.OKAY:
                // prompt #1 ...

                final PromptField prompt1UsernamePromptField = new PromptField(
                        Message.getString(getClass(), locale, "LoginProfile.username", null), false);
                final PromptField prompt2PasswordPromptField = new PromptField(
                        Message.getString(getClass(), locale, "LoginProfile.password", null), true) {
                  {
                    setMaskInput(true);
                  }
                };

                int result1 = new UserPrompt(Message.getString(getClass(), locale, "LoginProfile.usernamePasswordPromptForCard", null)) {
                  {
                    addPromptField(prompt1UsernamePromptField);
                    addPromptField(prompt2PasswordPromptField);
                    setCancelState(true);
                  }
                }.display();

                new LoginFlash(LoginProfile.this, locale).waitMessage();

                if (result1 == PromptButton.OKAY) {
                  // set association ...

                  final StringReference result1String = new StringReference();

                  deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
                    public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
                      result1String.value = serverConnection.associateCardNoWithUserWithPassword(
                              (prompt1UsernamePromptField.getPromptValue() == null) ? "" : prompt1UsernamePromptField.getPromptValue(),
                              (prompt2PasswordPromptField.getPromptValue() == null) ? "" : prompt2PasswordPromptField.getPromptValue(),
                              tmpCardNo1);
                    }
                  });

                  // On SUCCESS the status stays UNKNOWN_CARD_REQUEST_ASSOCIATION, which the
                  // mapping below reports as card associated with result 3. Any other reply string
                  // replaces the status and is mapped like any other status.
                  if (!"SUCCESS".equals(result1String.value)) {
                    prompt1Value.put("status", result1String.value);
                  }
                }
                else {
                  throw new Exception("prompt result=" + result1);
                }
                break;
              default:
                throw new Exception("prompt result=" + r);
            }
          }
        }
        else {
          //
          // auth:  no card ...
          //

          KeyboardServiceListener hookKeyboardListener = new KeyboardServiceListener(new CardNoListener() {
            // Runs on the listener thread while the login prompts are shown. A non-blank number is
            // stored for the next request, then Utils.resetButton is called every 2 seconds while
            // this object's monitor is held the whole time.
            public void updateCardNo(String cardNo) throws InterruptedException {
              synchronized (LoginProfile.this) {
                _swipedCardNo = cardNo;
                logger.debug("swiped card#: " + _swipedCardNo);

                if (StringUtils.isNotBlank(_swipedCardNo)) {
                  // keep resetting the panel until this listener is interrupted ...

                  while (true) {
                    Utils.resetButton();

                    // sleep throws InterruptedException once the listener is interrupted by the
                    // finally block below, which is what ends the loop.
                    Thread.sleep(2000);
                  }
                }
              }
            }
          });
          // The listener runs only when card mode is allowed; the finally block interrupts it
          // under the same condition, so start and interrupt stay paired even when a prompt
          // throws.
          if (SystemAllowCard) hookKeyboardListener.start();

          try {
            if (SystemAllowUsernamePassword) {
              // UsernameLogin authenticates whatever was typed and returns the pressed button.
              // Only ID_NUMBER_BUTTON_ID continues to the ID prompt, whose reply then overwrites
              // the username reply in prompt1Value.
              int result = new UsernameLogin(LoginProfile.this, locale, welcomeText, pass1RefValue, deviceSession, prompt1Value).run(SystemAllowId, SystemAllowCard);
              switch (result) {
                case ID_NUMBER_BUTTON_ID:
                  new IdNumberLogin(LoginProfile.this, locale, SystemMaskId, welcomeText, SystemIdNeedsPin, deviceSession, prompt1Value).run(SystemAllowCard);
                  break;
              }
            }
            else {
              if (SystemAllowId) {
                new IdNumberLogin(LoginProfile.this, locale, SystemMaskId, welcomeText, SystemIdNeedsPin, deviceSession, prompt1Value).run(SystemAllowCard);
              }
              else {
                // Card-only mode shows a prompt with no buttons and waits. However it ends, the
                // method leaves through PromptException, after a wait message on RESET, and any
                // stored swipe is consumed by the next request.
                final UserPrompt cardPrompt = new UserPrompt((welcomeText == null)
                        ? Message.getString(getClass(), locale, "LoginProfile.cardPrompt", null) : welcomeText) {
                  {
                    setCancelState(false);
                    setOkayState(false);
                    setTimeout(LOGIN_PROMPT_TIMEOUT);
                  }
                };
                int r = cardPrompt.display();

                switch (r) {
                  case PromptButton.RESET:
                    new LoginFlash(LoginProfile.this, locale).waitMessage();

                    break;
                }

                throw new PromptException(LoginProfile.this, r);
              }
            }
          }
          finally {
            if (SystemAllowCard) hookKeyboardListener.interrupt();
          }
        }

        //
        // result ...
        //

        if ("SUCCESS".equals(prompt1Value.get("status"))) {
          // The user name comes from the server reply. The password is non-null only after a
          // username login, so card, ID and association logins set no Password attribute.
          prompt1 = (String) prompt1Value.get("userName");
          pass = pass1RefValue.value; // username/password login only
          localAuthResult = 0;

          // A SUCCESS reply must carry an Integer autoReleasedJobs. A count above zero shows a
          // 2-second notice with the count; for example, 3 released jobs is passed to the message
          // as "3".
          if (((Integer) prompt1Value.get("autoReleasedJobs")).intValue() > 0) {
            // show autorelease feedback ...

            String message = Message.getString(getClass(), locale, "LoginProfile.autoRelease", new Object[]{((Integer) prompt1Value.get("autoReleasedJobs")).toString()});
            new UserPrompt(message) {
              {
                setCancelState(false);
                setOkayState(false);
                setTimeout(2);
              }
            }.display();

            logger.debug(prompt1 + " logged in, auto-release");
          }
          else {
            logger.debug(prompt1 + " logged in");
          }
        }
        else if ("FAILED".equals(prompt1Value.get("status"))) {
          // Every non-success status leaves no user and no password, sets a localized error text
          // on the subject and reports result 3. FAILED and unrecognised statuses share the
          // invalidAuth text.
          prompt1 = null;
          pass = null;

          logger.debug("authentication failed");
          subject.setErrorData(Message.getString(getClass(), locale, "LoginProfile.invalidAuth", null));  // invalid auth
          localAuthResult = 3;
        }
        else if ("NEW_PIN_REQUIRED".equals(prompt1Value.get("status"))) {
          prompt1 = null;
          pass = null;

          logger.debug("new pin required");
          subject.setErrorData(Message.getString(getClass(), locale, "LoginProfile.newPinRequired", null));   // new pin required
          localAuthResult = 3;
        }
        else if ("USER_DISABLED".equals(prompt1Value.get("status"))) {
          prompt1 = null;
          pass = null;

          logger.info("user disabled");
          subject.setErrorData(Message.getString(getClass(), locale, "LoginProfile.userDisabled", null));   // PAPERCUT server: account disabled
          localAuthResult = 3;
        }
        else if ("ACCESS_DENIED".equals(prompt1Value.get("status"))) {
          prompt1 = null;
          pass = null;

          logger.info("access denied");
          subject.setErrorData(Message.getString(getClass(), locale, "LoginProfile.accessDenied", null));   // PAPERCUT server: access denied
          localAuthResult = 3;
        }
        else if ("UNKNOWN_CARD_REQUEST_ASSOCIATION".equals(prompt1Value.get("status"))) {
          prompt1 = null;
          pass = null;

          // Reached when the association call returned SUCCESS and left this status unchanged.
          logger.info("card association ok");
          subject.setErrorData(Message.getString(getClass(), locale, "LoginProfile.cardAssociated", null));   // PAPERCUT server: card associated
          localAuthResult = 3;
        }
        else if ("UNKNOWN_CARD_INVALID_TYPE".equals(prompt1Value.get("status"))) {
          prompt1 = null;
          pass = null;

          logger.info("invalid card type");
          subject.setErrorData(Message.getString(getClass(), locale, "LoginProfile.invalidCardType", null));   // PAPERCUT server: invalid card type
          localAuthResult = 3;
        }
        else {
          // unknown ...

          prompt1 = null;
          pass = null;

          logger.info("unknown status: " + prompt1Value.get("status"));
          subject.setErrorData(Message.getString(getClass(), locale, "LoginProfile.invalidAuth", null));   // invalid auth
          localAuthResult = 3;
        }
      }

      //
      // result ...
      //

      subject.setResult(localAuthResult);
      // prompt1 is non-null only after auto login with a configured name or a SUCCESS reply.
      // Attributes and the session's logged-in user are set only in that case.
      if (prompt1 != null) {
        // get attributes from server ...

        final String prompt11 = prompt1;
        final String pass11 = pass;
        deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
          public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
            // Details are looked up by the same name that becomes the Username attribute; the
            // display name goes to Alias.
            final ServerConnection.UserDetails userDetails = serverConnection.getUserDetails(prompt11);

            subject.setAttribute("Username", new AttrValue() {
              {
                type = 7;
                STRINGValue = prompt11;
              }

            });
            // The Password attribute is set only when a password was typed.
            if (pass11 != null)
              subject.setAttribute("Password", new AttrValue() {
                {
                  type = 7;
                  STRINGValue = pass11;
                }

              });

            subject.setAttribute("Alias", new AttrValue() {
              {
                type = 7;
                STRINGValue = userDetails.fullName;
              }

            });
            // The e-mail address becomes the Address attribute only for personalized-sender
            // sessions.
            if (deviceSession.isPersonalizedSender())
              subject.setAttribute("Address", new AttrValue() {
                {
                  type = 7;
                  STRINGValue = userDetails.emailAddress;
                }

              });
          }
        });

        // associate with device session ...

        deviceSession.updateLoggedInUser(prompt1);
      }
    }
    catch (PromptException ex) {
      // Cancelled or timed-out prompts end quietly. Because every exception arrives before
      // setResult(localAuthResult), the subject keeps the default result 2.
      logger.debug(ex);
    }
    catch (Throwable ex) {
      logger.error("exception", ex);
    }
    // Reached after both catches, so the framework gets the subject even when a flow threw.
    callback.authDone(subject);

    logger.debug("requestAuthentication: done");
  }

  /**
   * Only logs; a running requestAuthentication is not stopped by this call.
   */
  public void cancelAuthenticationRequest() {
    logger.warn("cancelAuthenticationRequest");
  }
}
