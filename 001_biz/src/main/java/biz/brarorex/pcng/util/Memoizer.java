package biz.brarorex.pcng.util;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility method to make a memoized version of a function (ala Guava Cache).
 * 
 * If you want a simple method - use this interface. 
 *
 */
public class Memoizer {
	private static final Logger logger = LoggerFactory.getLogger(Memoizer.class);

	/**
	 * Trivial function that does not clear the mappings.
	 * 
	 * @param <I>  Input (key) type
	 * @param <O>  Output type
	 * @param func Function, must not return null
	 * @return Memoized version of given function.
	 */
	public static <I, O> Function<I, O> memoize(final Function<I, O> func) {
		// No expiry or size limit, so one entry stays per distinct input for as long as the
		// returned function is reachable.
		final Cache<I, O> lookup = cacheBuilder().build();
		return memoize(func, lookup);
	}

	public static <I, O> Function<I, O> memoize(final Function<I, O> func, final long duration, final TimeUnit unit) {
		return memoize(func, duration, unit, Ticker.systemTicker());
	}

	/**
	 * Taking the Ticker as a parameter lets expiry be driven by a controlled clock instead of real
	 * time.
	 */
	static <I, O> Function<I, O> memoize(final Function<I, O> func, final long duration, final TimeUnit unit, final Ticker ticker) {
		final Cache<I, O> lookup = cacheBuilder().ticker(ticker).expireAfterWrite(duration, unit).build();
		return memoize(func, lookup);
	}

	private static <I, O> Function<I, O> memoize(final Function<I, O> func, final Cache<I, O> lookup) {
		return input -> {
			// A fresh empty cache holds no entries, so on the first call this does nothing.
			lookup.cleanUp(); //Force eviction of expired entries before the lookup.
			// Each input is computed at most once while its entry is cached; later calls return
			// the stored result.
			return lookup.asMap().computeIfAbsent(input, func);
		};
	}

	private static <I, O> CacheBuilder<I, O> cacheBuilder() {
		return CacheBuilder.newBuilder()
				.removalListener(n -> logger.trace("Removing cached result for mapping '{}' -> '{}': {}", n.getKey().getClass().getSimpleName(), n.getValue().getClass().getSimpleName(), n.getKey()));
	}

}
