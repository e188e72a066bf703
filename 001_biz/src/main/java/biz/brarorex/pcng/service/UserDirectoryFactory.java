package biz.brarorex.pcng.service;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Supplies the directories used for user lookup: a primary one and, when present, a secondary one.
 */
public interface UserDirectoryFactory {
  /**
   * Provides the primary-domain only directory instance.
   *
   * @return primary directory instance
   */
  UserDirectory getInstance();

  /**
   * Provides the primary domain directory instance.
   *
   * @return primary domain directory instance
   */
  UserDirectory getPrimaryInstance();

  /**
   * Allows access to multiple primary directory instances.
   *
   * @return list of all the primary directory instances
   */
  default List<UserDirectory> getPrimaryInstances() {
    // Single-domain factories keep this default, so callers using them must use getPrimaryInstance
    // instead.
    throw new UnsupportedOperationException(
        "Multiple domains are not supported by this implementation");
  }

  /**
   * Provides the secondary domain directory instance, if any.
   *
   * @return the secondary directory instance
   */
  @Nullable
  UserDirectory getSecondaryInstance();

  /**
   * Allows access to multiple secondary directory instances.
   *
   * @return list of all the secondary directory instances
   */
  default List<UserDirectory> getSecondaryInstances() {
    // On single-domain factories use getSecondaryInstance instead, which may return null.
    throw new UnsupportedOperationException(
        "Multiple domains are not supported by this implementation");
  }

  /**
   * Indicates a secondary domain exists; support for a secondary
   * directory instance getSecondaryInstance().
   *
   * @return true if override/secondary domain is present.
   */
  boolean isGroupListOverrideEnabled();

  boolean isUserSourceValid(OptionsUserSourceType userSourceType);
}
