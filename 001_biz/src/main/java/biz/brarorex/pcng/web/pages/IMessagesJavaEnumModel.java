/*
 * A selection model whose option labels come from the page messages, using each constant's
 * toString() as the message key, while values and lookups stay with JavaEnumModel.
 */
package biz.brarorex.pcng.web.pages;

import org.apache.tapestry.IMessages;

public class IMessagesJavaEnumModel<E extends Enum<E>> extends JavaEnumModel<E> {
  private final IMessages messages;

  public IMessagesJavaEnumModel(final E[] values, final IMessages messages) {
    super(values);
    this.messages = messages;
  }

  public IMessagesJavaEnumModel(final Class<E> enumClass, final IMessages messages) {
    this(enumClass.getEnumConstants(), messages);
  }

  @Override public String getLabel(final int index) {
    return messages.getMessage(values[index].toString());
  }

}
