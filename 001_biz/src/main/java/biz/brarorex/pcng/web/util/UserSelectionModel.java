/*
 * Selection model over users that labels each option with the user's name, while the submitted
 * value stays the list index.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.domain.User;

import java.util.List;
import java.util.Locale;

public class UserSelectionModel extends TypeSelectionModel<User>
{
  private static final long serialVersionUID = 7000840922677892942L;

  public UserSelectionModel(List<User> typeList, Locale locale)
  {
    super(typeList, locale);
  }

  @Override
  public String getTypeLabel(int index)
  {
    return this.typeList.get(index).getUserName();
  }

}
