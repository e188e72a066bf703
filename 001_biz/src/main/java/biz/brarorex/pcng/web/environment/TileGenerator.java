/*
 * Builds and serves per-user sets of five dashboard tile strings, picked partly at random from
 * award, impact, usage and tip or fact content rendered by Tiles. getTile looks up the user's
 * TileSet in a shared cache that expires entries two minutes after writing, creates one through
 * createTileSet on a miss, and returns the tile for the requested slot. getPreBuiltTile only reads
 * what is already cached. Both entry points are static synchronized, so cache access and TileSet
 * changes happen one thread at a time, and a set is evicted once it reports allSent, so the next
 * request gets a fresh random set.
 */
package biz.brarorex.pcng.web.environment;

import biz.brarorex.pcng.domain.User;

import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileGenerator {

	private static final Logger logger = LoggerFactory.getLogger(TileGenerator.class);

	/**
	 * Keyed by user name, where the empty string is the key that all requests without a logged-in
	 * user share. getTile and getPreBuiltTile work on the Guava map view through computeIfAbsent,
	 * get and remove.
	 */
	private static final Map<String, TileSet> _tileCache = CacheBuilder
			.newBuilder()
			.expireAfterWrite(2, TimeUnit.MINUTES)
			.<String, TileSet>build()
			.asMap();

	private static final int NUM_TILES = 5;
	private static final Random RANDOM = new Random();

	/**
	 * Never builds a set: it returns null when nothing is cached for the name, and otherwise maps
	 * the slot and evicts the set the same way getTile does.
	 */
	public static synchronized String getPreBuiltTile(final String userName, int tileNumber) {
		String tile = null;
		final TileSet tileset = _tileCache.get(userName);
		if (tileset != null) {
			// Slot numbers are 1-based and wrap: 1 gives index 0, 5 gives 4, 6 gives 0, and 0
			// gives abs(-1) = 1.
			final int tileIndex = Math.abs(tileNumber - 1) % NUM_TILES;
			tile = tileset.getTile(tileIndex);
			if (tileset.allSent()) {
				// we've sent all the tiles, delete the tile from the cache
				_tileCache.remove(userName);
			}
		}
		return tile;
	}

	public static synchronized String getTile(final TileContext ctx, int tileNumber) {
		// A null user name becomes "", the cache key of the shared organisation-only set.
		final String userName = StringUtils.defaultString(ctx.getUsage().getUser().getUserName());

		// The whole set is built on the first request within the expiry window, so later slot
		// requests see the same shuffled order.
		final TileSet ts = _tileCache.computeIfAbsent(userName, k -> createTileSet(ctx));

		final int tileIndex = Math.abs(tileNumber - 1) % NUM_TILES;
		final String tile = ts.getTile(tileIndex);

		// Evicting here gives a client that has fetched every tile a new selection on its next
		// round, without waiting for expiry.
		if (ts.allSent()) {
			_tileCache.remove(userName);
		}

		return tile;
	}

	/**
	 * The order matters because each step only fills the space left: the optional award tile, then
	 * impact tiles up to a reserved remainder, then optional usage tiles, and last the tips and
	 * facts that fill every free slot. Each step catches its own exceptions, so a failing group
	 * leaves its space to the later ones.
	 */
	private static TileSet createTileSet(TileContext ctx) {
		final TileSet ts = new TileSet(NUM_TILES);
		logger.debug("Generating tiles for: {}", ctx.getUsage().getUser().getUserName());
		logger.debug("Usage info: {}", ctx.getUsage());

		// If the user is empty, this is a general org request, no logged in user
		boolean realUser = StringUtils.isNotEmpty(ctx.getUsage().getUser().getUserName());

		// Add a tile to show any star rating earned.
		if (realUser) {
			addAwardTiles(ctx, ts);
		}

		// Add a tile to show comparison of personal and org impact
		addImpactTiles(ctx, ts);

		// Add additional tiles to show a break down of personal usage info.
		if (realUser) {
			addUsageTiles(ctx, ts);
		}

		// Add environmental awareness tiles.
		addTipAndFactTiles(ctx, ts);

		// Shuffle the tiles ensuring that we're not sending them in the order we generated them.
		ts.shuffle(RANDOM);

		return ts;
	}

	/**
	 * Adds at most one tile, and only in alternate weeks for a given user. A null star count, or
	 * one outside 1 to 5, adds nothing.
	 */
	private static void addAwardTiles(final TileContext ctx, final TileSet ts) {
		try  {
			if (ts.isNotFull() && filterUserEverOtherWeek(ctx.getUsage().getUser())) {
				final Integer stars = ctx.getUsage().computeStars();
				if (stars != null) {
					logger.debug("Show {} star environmental tile", stars);
					switch(stars) {
						case 1:
							ts.addTile(Tiles.getTilePrintVolume1Star(ctx));
							break;
						case 2:
							ts.addTile(Tiles.getTilePrintVolume2Stars(ctx));
							break;
						case 3:
							ts.addTile(Tiles.getTilePrintVolume3Stars(ctx));
							break;
						case 4:
							ts.addTile(Tiles.getTilePrintVolume4Stars(ctx));
							break;
						case 5:
							ts.addTile(Tiles.getTilePrintVolume5Stars(ctx));
							break;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error generating award tiles for: {}. {}", ctx, e.getMessage(), e);
		}
	}

	private static void addImpactTiles(final TileContext ctx, final TileSet ts)  {
		try {
			final int myWeekSheets = ctx.getUsage().getMyLastCompleteWeekSheets();

			// Impact tiles stop while 2 slots are still free if the user printed in the last
			// complete week, or 3 if not. Example: an empty five-slot set for a user with sheets
			// gets up to 3 impact tiles, or up to 2 if an award tile is already there.
			int leaveTilesRemaining = myWeekSheets > 0 ? 2 : 3;

			// Separate shuffled index lists for the three personal and three organisation metrics,
			// so no metric repeats within a set.
			List<Integer> myTiles = shuffledTileIndexList(3);
			List<Integer> orgTiles = shuffledTileIndexList(3);

			while (ts.tilesRemaining() > leaveTilesRemaining && (myTiles.size()+orgTiles.size() > 0)) {

				// Equal chance of showing a user tile
				if (myWeekSheets > 0 && !myTiles.isEmpty() && RANDOM.nextBoolean()) {
					switch (myTiles.removeFirst()) {
						case 0:
							logger.debug("Show my rate trees tile");
							ts.addTile(Tiles.getTileMyRateTrees(ctx));
							continue;
						case 1:
							logger.debug("Show my rate CO2 tile");
							ts.addTile(Tiles.getTileMyRateCO2(ctx));
							continue;
						case 2:
							logger.debug("Show my rate bulb tile");
							ts.addTile(Tiles.getTileMyRateBulbs(ctx));
							continue;
					}
				}

				// Otherwise show one of the organisational metrics
				if (!orgTiles.isEmpty()) {
					switch (orgTiles.removeFirst()) {
						case 0:
							logger.debug("Show org rate trees tile");
							ts.addTile(Tiles.getTileOrgRateTrees(ctx));
							break;
						case 1:
							logger.debug("Show org rate CO2 tile");
							ts.addTile(Tiles.getTileOrgRateCO2(ctx));
							break;
						case 2:
							logger.debug("Show org rate bulb tile");
							ts.addTile(Tiles.getTileOrgRateBulbs(ctx));
							break;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error generating impact tiles for: {}. {}", ctx, e.getMessage(), e);
		}
	}

	/**
	 * Adds up to two tiles, each with a two-in-three chance. A chosen comparison still adds
	 * nothing when usage is neither up nor down, or neither above nor below average.
	 */
	private static void addUsageTiles(final TileContext ctx, final TileSet ts) {
		try {
			// Two thirds of the time show a 'relative to last week' tile
			if (ts.isNotFull() && RANDOM.nextInt(3) < 2) {
				// Show weekly compared to last week or a comparison to the average
				if (RANDOM.nextInt(2) == 0) {
					if (ctx.getUsage().myPrintingUpLastWeek()) {
						logger.debug("Show usage up tile");
						ts.addTile(Tiles.getTilePrintUsageUp(ctx));
					} else if (ctx.getUsage().myPrintingDownLastWeek()) {
						logger.debug("Show usage down tile");
						ts.addTile(Tiles.getTilePrintUsageDown(ctx));
					}
				} else {
					if (ctx.getUsage().myPrintingMoreThanAverage()) {
						logger.debug("Show above average tile");
						ts.addTile(Tiles.getTilePrintAboveAverage(ctx));
					} else if (ctx.getUsage().myPrintingLessThanAverage()) {
						logger.debug("Show below average tile");
						ts.addTile(Tiles.getTilePrintBelowAverage(ctx));
					}
				}
			}

			// Two thirds of the time show a weekly or monthly total
			if (ts.isNotFull() && RANDOM.nextInt(3) < 2) {
				// Cases 0 and 2 fall through to the organisation totals when the user's own weekly
				// or monthly count is zero, so a draw of 0 or 1 always gives a weekly tile and 2
				// or 3 a monthly one.
				switch (RANDOM.nextInt(4)) {
					case 0:
						if (ctx.getUsage().getMyWeeklySheets() != 0) {
							logger.debug("Show weekly sheets tile");
							ts.addTile(Tiles.getTileMyWeekly(ctx));
							break;
						}
						// no personal sheets, show the total instead
					case 1:
						logger.debug("Show total weekly sheet tile");
						ts.addTile(Tiles.getTileTotalWeekly(ctx));
						break;
					case 2:
						logger.debug("Show my monthly sheet tile");
						if (ctx.getUsage().getMyMonthlySheets() != 0) {
							ts.addTile(Tiles.getTileMyMonthly(ctx));
							break;
						}
						// no personal sheets, show the total instead
					case 3:
						logger.debug("Show total monthly sheet tile");
						ts.addTile(Tiles.getTileTotalMonthly(ctx));
						break;
				}
			}

		} catch (Exception e) {
			logger.error("Error generating usage tiles for: {}. {}", ctx, e.getMessage(), e);
		}
	}

	/**
	 * Loops until the set is full and reshuffles the index list each time it runs out, so a tip
	 * repeats only after every offered one has been used. Index 2 has no case of its own and lands
	 * in default, the save-a-tree fact.
	 */
	private static void addTipAndFactTiles(final TileContext ctx, final TileSet ts) {

		try {
			List<Integer> tiles = Lists.newArrayList();

			// The erase tip is only offered when the organisation has erased sheets
			final int numTiles = 3 + (ctx.getUsage().getOrgErasedSheets() == 0 ? 0 : 1);

			while (ts.isNotFull()) {
				if (tiles.isEmpty()) {
					tiles = shuffledTileIndexList(numTiles);
				}
				switch (tiles.removeFirst()) {
					case 0 -> {
						logger.debug("Show duplex tip tile");
						ts.addTile(Tiles.getTileTipUseDuplex(ctx));
					}
					case 1 -> {
						logger.debug("Show grayscale tip tile");
						ts.addTile(Tiles.getTileTipUseGrayscale(ctx));
					}
					case 3 -> {
						logger.debug("Erase pages tip tile");
						ts.addTile(Tiles.getTileTipErasePages(ctx));
					}
					default -> {
						logger.debug("Save a tree fact");
						ts.addTile(Tiles.getTileSaveATree(ctx));
					}
				}
			}

		} catch (Exception e) {
			logger.error("Error generating tip tiles for: {}. {}", ctx, e.getMessage(), e);
		}
	}

	/**
	 * True when the parity of the week of the year matches the parity of the user's hash code, so
	 * each user qualifies in alternate weeks. Example: hash 7 gives false in week 14 and true in
	 * week 15; a negative odd hash gives -1 from % 2 and counts as odd.
	 */
	private static boolean filterUserEverOtherWeek(final User user) {
		final boolean evenWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) % 2 == 0;
		final boolean evenUser = user.hashCode() % 2 == 0;
		return evenWeek && evenUser || !evenWeek && !evenUser;
	}

	/**
	 * Holds the per-request inputs that every tile builder reads: the base URL for image links,
	 * the locale for number formatting, and the usage calculator that supplies every figure.
	 */
	public static class TileContext {
		private final String _baseUrl;
		private final Locale _locale;
		private final UsageCalculator _usage;

		public TileContext(final String baseUrl, final Locale locale, final UsageCalculator usage) {
			_baseUrl = baseUrl;
			_locale = locale;
			_usage = usage;
		}

		public String getBaseUrl() { return _baseUrl; }
		public Locale getLocale() { return _locale; }
		public UsageCalculator getUsage() { return _usage; }
	}

	/**
	 * Returns 0 to tileCount-1 in random order; callers take from it with removeFirst to draw
	 * without repeats.
	 */
	private static List<Integer> shuffledTileIndexList(final int tileCount) {
		final List<Integer> l = Lists.newArrayListWithExpectedSize(tileCount);
		for (int i = 0; i < tileCount; ++i) {
			l.add(i);
		}
		Collections.shuffle(l, RANDOM);
		return l;
	}
}
