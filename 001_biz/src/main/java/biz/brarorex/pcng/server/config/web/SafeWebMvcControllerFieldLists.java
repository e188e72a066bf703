/*
 * Applies to the data binding of every controller through @ControllerAdvice. Each WebDataBinder is
 * told to refuse property paths that start with or contain a class segment, and any allow list
 * already on the binder has those exact pattern strings removed.
 */
package biz.brarorex.pcng.server.config.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

@ControllerAdvice
@Order
public class SafeWebMvcControllerFieldLists {

  private static final Logger logger = LoggerFactory.getLogger(SafeWebMvcControllerFieldLists.class);

  /**
   * Prevent Spring allowing passing of fields to controllers on a matching list.
   *
   * @see org.springframework.web.bind.WebDataBinder#setAllowedFields(String...)
   */
  @InitBinder
  public void configureFieldLists(WebDataBinder dataBinder) {
    // prevent binding of class properties, e.g. foo.class.xxx
    final String denyPattern[] = {"class.*", "Class.*", "*.class.*", "*.Class.*"};
    // The patterns use Spring's simple wildcard matching, so a field such as user.class.loader
    // matches *.class.*.
    dataBinder.setDisallowedFields(denyPattern);

    // validate any allow list
    final String currentAllowedFields[] = dataBinder.getAllowedFields();
    if (currentAllowedFields != null) {
      final List<String> currentAllowList = new ArrayList<>(Arrays.asList(dataBinder.getAllowedFields()));
      // removeAll drops only entries equal to a deny pattern string, for example class.* itself.
      // The binder's allow list is reset only when something was removed.
      if (currentAllowList.removeAll(Arrays.asList(denyPattern))) {
        logger.warn("Applied deny pattern to Spring web controller allowed fields.");
        dataBinder.setAllowedFields(currentAllowList.toArray(new String[] {}));
      }
    }
  }
}
