/*
 * Contract for loading a list of items of type T between two dates, both marked non-null.
 */
package biz.brarorex.pcng.service.dataexport;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

public interface DataLoader<T> {
    List<T> loadData(@Nonnull final Date from, @Nonnull final Date to);
}
