/*
 * Holds two optional, unchangeable group query criteria, a name text and a schedule period, either
 * of which may be null. Both are set once in the constructor and are only read afterwards, and the
 * class is serializable.
 */
package biz.brarorex.pcng.domain;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
* Simple JavaBean domain object representing filters query names.
*
*/
public class GroupFilter implements Serializable {

  /** Default serial version UID */
  private static final long serialVersionUID = 7360930923838337285L;

  private final String nameText;
  private final SchedulePeriodEnum schedulerPeriod;

  public GroupFilter(@Nullable String nameText, @Nullable SchedulePeriodEnum schedulerPeriod) {
    super();
    this.nameText = nameText;
    this.schedulerPeriod = schedulerPeriod;
  }

  @Nullable
  public String getNameText() {
    return nameText;
  }

  @Nullable
  public SchedulePeriodEnum getSchedulerPeriod() {
    return schedulerPeriod;
  }

}
