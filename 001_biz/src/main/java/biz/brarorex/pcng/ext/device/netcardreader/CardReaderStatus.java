/*
 * Immutable snapshot of a card reader's state: a connected flag, a reader name, an error message
 * and an optional exception. Helpers publish a change by replacing the whole object, so one read
 * of the reference yields a matching set of values.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public class CardReaderStatus {

  private final boolean _connected;

  private final String _cardReaderName;

  private final String _errorMessage;

  private final Exception _exception;

  public CardReaderStatus(boolean connected, String cardReaderName, String errorMessage,
      Exception exception) {
    this._connected = connected;
    this._cardReaderName = cardReaderName;
    this._errorMessage = errorMessage;
    this._exception = exception;
  }

  public boolean isConnected() {
    return _connected;
  }

  public String getCardReaderName() {
    return _cardReaderName;
  }

  public String getErrorMessage() {
    return _errorMessage;
  }

  public Exception getException() {
    return _exception;
  }

  @Override
  public String toString() {
    // Reflection prints every field in the shared ObjectUtils style, so status changes can be
    // logged whole.
    return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
  }
}
