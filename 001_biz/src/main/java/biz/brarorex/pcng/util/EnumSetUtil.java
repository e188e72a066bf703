package biz.brarorex.pcng.util;

import java.util.Collection;
import java.util.EnumSet;

public class EnumSetUtil {
	
	
	/**
	 * A wrapper around the {@link EnumSet} copyOf methods that also accepts an
	 * empty collection, since the enum class is given explicitly
	 * @param enumClass (.class property of the source enum)
	 * @param items list of items to add to the set
	 */
	public static <E extends Enum<E>> EnumSet<E> copyOf(Class<E> enumClass, Collection<E> items) {
		
		// Starting from noneOf lets an empty collection through, where EnumSet.copyOf would throw
		// IllegalArgumentException.
		EnumSet<E> newSet = EnumSet.noneOf(enumClass);
		
		newSet.addAll(items);
		
		return newSet;
	}
	
}
