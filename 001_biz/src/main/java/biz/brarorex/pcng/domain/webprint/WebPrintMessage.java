/*
 * Carries one user-facing job or server message plus an error flag. The message is either raw text
 * or a resource-bundle key with optional arguments, and getMessage resolves it to text for a given
 * locale.
 */
package biz.brarorex.pcng.domain.webprint;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

public class WebPrintMessage implements Serializable
{
  /**
   * Message is not a key; send through as raw text
   */
  private final boolean _raw;

  private final boolean _error;
  private final String _message;
  private final String[] _messageArgs;

  private static final long serialVersionUID = 1L;
  
  /**
   * A keyed message with no arguments, flagged as an error.
   */
  public static final WebPrintMessage SERVER_UNREACHABLE = new WebPrintMessage("server-unreachable", null, true);
  
  /**
   * Message is raw text; send through as is
   */
  public WebPrintMessage(final String rawMessage, final boolean error)
  {
    _raw = true;
    _message = rawMessage;
    _messageArgs = null;
    _error = error;
  }

  /**
   * Stores the key with a "WebPrintMessage." prefix, so "server-unreachable" becomes
   * "WebPrintMessage.server-unreachable"; the argument array is kept as passed.
   */
  public WebPrintMessage(final String key, @Nullable final String messageArgs[], final boolean error)
  {
    _raw = false;
    _message = "WebPrintMessage." + key; // prefix with class as this will map to resource bundle ID
    _messageArgs = messageArgs;
    _error = error;
  }

  public String getMessage(final Locale locale)
  {
    if (_raw)
    {
      return _message;
    }
    
    // Keyed messages are looked up against this class, with the stored arguments filled in.
    return Messages.getString(getClass(), locale, _message, _messageArgs);
  }
  
  public boolean isError()
  {
    return _error;
  }

  /**
   * Returns the prefixed key for keyed messages and empty for raw ones.
   */
  public Optional<String> getMessageBundleKey() {
    return _raw ? Optional.empty() : Optional.of(_message);
  }

  @Override
  public String toString()
  {
    return ObjectUtils.createToStringBuilder(this)
        .append("raw", _raw)
        .append("message", _message)
        .append("message-args", Arrays.toString(_messageArgs))
        .append("error", _error)
        .toString();
  }
}
