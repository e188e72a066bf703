package biz.brarorex.pcng.ext.device.fx.controller;

/**
 * This class is used to wrap exceptions that will display an error message.
 * 
 */
public class MessageKeyException extends Exception {
  private static final long serialVersionUID = -5478421087071380714L;
  private final String _messageKey;
  private final Object[] _parameters;

  /**
   * Constructor.
   * 
   * @param messageKey
   *          the key used to fetch the actual message.
   * @param parameters
   *          an array of parameters to associate with the error
   * @param logMessage
   *          the message to log in case of an error
   */
  MessageKeyException(String messageKey, Object[] parameters, String logMessage) {
    // The log text becomes the exception message. The key and parameters are kept separately to
    // build the displayed message.
    super(logMessage);
    this._messageKey = messageKey;
    // The array is stored as passed, so later changes to it show through getParameters.
    this._parameters = parameters;
  }

  String getMessageKey() {
    return _messageKey;
  }

  Object[] getParameters() {
    return _parameters;
  }
}
