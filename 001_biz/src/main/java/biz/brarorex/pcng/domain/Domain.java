package biz.brarorex.pcng.domain;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface Domain {
  long getId();
  void setId(long id);

  boolean isPersistent();

  /**
   * This is a linear scan that compares ids only. An unsaved object with id 0 therefore matches an
   * objectId of 0.
   */
  static <T extends Domain> boolean containsObjectWithId(final Collection<T> domainObjects, final long objectId) {
    return domainObjects.stream().anyMatch(entity -> entity.getId() == objectId);
  }

  static <T extends Domain> Predicate<Long> containsObjectWithId(final Collection<T> domainObjects) {
    return objectId -> Domain.containsObjectWithId(domainObjects, objectId);
  }

  /**
   * Determines which, if any, of the objects identified by id in the given list are not represented by domain objects
   * in the collection.
   * 
   * @param domainObjects Collection of domain
   * @param objectIds List of object identifiers that should be represented in the domainObjects collection.
   * @param <T> type parameter, must extend domain
   * @return List of object identifiers from the given list (may be empty, but not null) that are not represented within
   *     the given domainObjects collection.
   */
  static <T extends Domain> List<Long> findNotPresentObjectIds(final Collection<T> domainObjects,
      final List<Long> objectIds) {
    // Keeps the order and duplicates of objectIds. For example, objects with ids {1, 2} and
    // objectIds [1, 3, 3] give [3, 3]. Each id rescans the whole collection.
    return objectIds.stream().filter(containsObjectWithId(domainObjects).negate()).collect(Collectors.toList());
  }
}
