/*
 * Renders a link to a user from either a User object or a plain user name, preferring the object
 * when both are set. The object gives its numeric id as the link parameter and its full name as
 * tooltip; a name passes through as is. selectUser turns either form back into an id and opens the
 * UserDetails page for it.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.pages.UserDetails;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;

public abstract class UserLink extends BaseComponent {

  public abstract User getUser();

  public abstract String getUserName();

  public abstract UserManager getUserManager();

  public Object[] getLinkParameters() {
    if (getUser() != null) {
      return new Object[] { getUser().getId() };
    } else if (getUserName() != null) {
      return new Object[] { getUserName() };
    }

    return null;
  }

  public String getLinkText() {
    if (getUser() != null) {
      return getUser().getUserName();
    } else if (getUserName() != null) {
      return getUserName();
    }

    return null;
  }

  public String getLinkTitle() {
    if ((getUser() != null) && (StringUtils.isNotBlank(getUser().getFullName()))) {
      return getUser().getFullName();
    }

    return "";
  }

  public void selectUser(IRequestCycle cycle) {
    Object param = cycle.getServiceParameters()[0];

    // A Long parameter is used as the id directly, and a String is looked up by user name. An id
    // left at 0, as for an unknown name, opens no page.
    long userId = 0;
    if (param instanceof Long) {
      userId = ((Long) param).longValue();
    } else if (param instanceof String) {
      User u = getUserManager().getUser((String) param);

      if (u != null) {
        userId = u.getId();
      }
    }

    if (userId > 0) {
      UserDetails page = (UserDetails) cycle.getPage("UserDetails");
      page.editUser(userId);
    }
  }
}
