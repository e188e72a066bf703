/*
 * Renders each kind of dashboard tile as a string for TileGenerator to store and serve. Each
 * public builder reads its figures, if any, from the context's usage calculator and formats them
 * with the context's locale through the private helpers. It then creates a wide image-and-text
 * template whose image URL comes from imagePath and the context's base URL, and returns the
 * template's toString output. The builders keep no state between calls.
 */
package biz.brarorex.pcng.web.environment;

import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.util.WindowsTileTemplates;

import jakarta.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tiles {

	private static final Logger logger = LoggerFactory.getLogger(Tiles.class);

	/**
	 * The five star tiles, chosen by star count in addAwardTiles, run from the heaviest printer at
	 * one star to the lightest at five, and differ only in image and message.
	 */
	public static String getTilePrintVolume1Star(TileGenerator.TileContext ctx) {

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "qualify_star1.png"),
				"You're printing a LOT more than most people");
		return tile.toString();
	}

	public static String getTilePrintVolume2Stars(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "qualify_star2.png"),
				"You print a bit more than most people.");
		return tile.toString();
	}

	public static String getTilePrintVolume3Stars(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "qualify_star3.png"),
				"Your print usage is about the same as most people");
		return tile.toString();
	}

	public static String getTilePrintVolume4Stars(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "qualify_star4.png"),
				"You print less than most people");
		return tile.toString();
	}

	public static String getTilePrintVolume5Stars(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "qualify_star5.png"),
				"You're one of the best paper savers");
		return tile.toString();
	}

	/**
	 * The four usage comparison tiles chosen by addUsageTiles carry fixed text and no figures.
	 */
	public static String getTilePrintUsageUp(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "printer_sad_more_than_usual.png"),
				"You printed more pages last week");
		return tile.toString();
	}

	public static String getTilePrintUsageDown(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "printer_cool_saved.png"),
				"You printed fewer pages last week. Thanks!");
		return tile.toString();
	}

	public static String getTilePrintAboveAverage(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "printer_sad_compare.png"),
				"You printed more than most people last week.");
		return tile.toString();
	}

	public static String getTilePrintBelowAverage(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "printer_happy_compare.png"),
				"You printed less than most people last week");
		return tile.toString();
	}

	/**
	 * Tip tiles carry no figures either; addTipAndFactTiles offers the erase tip only when the
	 * organisation has erased sheets.
	 */
	public static String getTileTipUseDuplex(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "tip_duplex.png"),
				"Don't forget to print on both sides - it saves paper");
		return tile.toString();
	}

	public static String getTileTipUseGrayscale(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "tip_grayscale.png"),
				"If you don't *need* color, consider B&W.");
		return tile.toString();
	}

	public static String getTileTipErasePages(TileGenerator.TileContext ctx) {
		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "tip_eraser.png"),
				"Erase your paper and reuse");
		return tile.toString();
	}

	public static String getTileSaveATree(TileGenerator.TileContext ctx) {
		final double sheets = ctx.getUsage().getSheetsToSaveATree();
		// The sheet count is formatted by the usage calculator itself, with 3 passed as its second
		// argument, rather than by this class's locale helpers.
		final String sheetsStr = ctx.getUsage().fmtDouble(sheets, 3);
		logger.debug("{} sheets saves a tree", sheetsStr);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "fact_tree.png"),
				"Printing " + sheetsStr + " fewer pages this year would save a tree!");
		return tile.toString();
	}

	public static String getTileMyRateTrees(TileGenerator.TileContext ctx) {

		// The personal "at current rate" tiles are chosen only when the user printed sheets in the
		// last complete week.
		final double trees = ctx.getUsage().getMyTreesAtCurrentRate();
		final String treesStr = formatTrees(ctx, trees);
		logger.debug("my trees a year: {}", treesStr);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "environment_tree.png"),
				treesStr + " per year are consumed at your print rate");
		return tile.toString();
	}

	public static String getTileMyRateCO2(TileGenerator.TileContext ctx) {
		final double co2Kg = ctx.getUsage().getMyCO2KgAtCurrentRate();
		// formatCo2Kg returns a bare number, so the message adds "kg" itself, unlike formatTrees,
		// which adds " trees".
		final String co2Str = formatCo2Kg(ctx, co2Kg);
		logger.debug("my co2 a year: {}", co2Str);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "environment_co2.png"),
				"Your printing generates " + co2Str + "kg CO2 per year");
		return tile.toString();
	}

	public static String getTileMyRateBulbs(TileGenerator.TileContext ctx) {
		// The bulb figure comes in as whole hours and formatBulbTime rescales it to hours, days,
		// weeks or months.
		final int bulbHours = ctx.getUsage().getMyBulbsAtCurrentRate();
		final String bulbStr = formatBulbTime(bulbHours, ctx);
		logger.debug("my bulb time a year: {}", bulbStr);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "environment_lights.png"),
				"Your yearly printing = 60W bulb for " + bulbStr);
		return tile.toString();
	}

	/**
	 * Organisation tiles use the same formatters as the personal ones but with the calculator's
	 * total figures, and differ only in image and wording.
	 */
	public static String getTileOrgRateTrees(TileGenerator.TileContext ctx) {
		final String treesStr = formatTrees(ctx, ctx.getUsage().getTotalTreesAtCurrentRate());
		logger.debug("org trees a year: {}", treesStr);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "environment_tree_company.png"),
				"Total annual printing uses " + treesStr + " per year");
		return tile.toString();
	}

	public static String getTileOrgRateCO2(TileGenerator.TileContext ctx) {
		final String co2Str = formatCo2Kg(ctx, ctx.getUsage().getTotalCO2KgAtCurrentRate());
		logger.debug("org co2 a year: {}", co2Str);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "environment_co2_company.png"),
				"Annual printing generates " + co2Str + "kg CO2 per year");
		return tile.toString();
	}

	public static String getTileOrgRateBulbs(TileGenerator.TileContext ctx) {
		final String bulbsStr = formatBulbTime(ctx.getUsage().getTotalBulbsAtCurrentRate(), ctx);
		logger.debug("org bulb time a year: {}", bulbsStr);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "environment_lights_company.png"),
				"Annual printing = 60W bulb for " + bulbsStr);
		return tile.toString();
	}

	/**
	 * The total weekly and monthly tiles also stand in for the personal ones when the user's own
	 * count is zero.
	 */
	public static String getTileTotalWeekly(TileGenerator.TileContext ctx) {
		final String sheetsStr = ctx.getUsage().fmtInt(ctx.getUsage().getTotalWeeklySheets());
		logger.debug("org week sheets: {}", sheetsStr);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "usage_sheets1.png"),
				"Last week " + sheetsStr + " sheets were printed");
		return tile.toString();
	}

	public static String getTileTotalMonthly(TileGenerator.TileContext ctx) {
		final String sheetsStr = ctx.getUsage().fmtInt(ctx.getUsage().getTotalMonthlySheets());
		logger.debug("org month sheets: {}", sheetsStr);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "usage_sheets2.png"),
				"Last month " + sheetsStr + " sheets were printed");
		return tile.toString();
	}

	/**
	 * Chosen only when the user's weekly sheet count is non-zero.
	 */
	public static String getTileMyWeekly(TileGenerator.TileContext ctx) {
		final String sheetsStr = ctx.getUsage().fmtInt(ctx.getUsage().getMyWeeklySheets());
		logger.debug("user week sheets: {}", sheetsStr);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "usage_sheets4.png"),
				"Last week you printed " + sheetsStr + " sheets");
		return tile.toString();
	}

	/**
	 * Chosen only when the user's monthly sheet count is non-zero.
	 */
	public static String getTileMyMonthly(TileGenerator.TileContext ctx) {
		final String sheetsStr = ctx.getUsage().fmtInt(ctx.getUsage().getMyMonthlySheets());
		logger.debug("user month sheets: {}", sheetsStr);

		final WindowsTileTemplates.TileWide310x150ImageAndText01 tile = new WindowsTileTemplates.TileWide310x150ImageAndText01(imagePath(ctx.getBaseUrl(), "usage_sheets3.png"),
				"Last month you printed " + sheetsStr + " sheets");
		return tile.toString();
	}

	/**
	 * Larger values get fewer decimals: 150 gives 0, 12.34 gives 1 and 3.456 gives 2. Exactly 100
	 * or exactly 10 falls into the band with fewer decimals.
	 */
	private static String formatTrees(TileGenerator.TileContext ctx, final double trees) {
		final int decimals;
		if (trees >= 100) {
			decimals = 0;
		} else if (trees >= 10) {
			decimals = 1;
		} else {
			decimals = 2;
		}
		return Formatter.formatNumber(trees, decimals, ctx.getLocale()) + " trees";
	}

	/**
	 * Same scheme with one more band: 1500 gives 0 decimals, 250 gives 1, 42 gives 2 and 3.2 gives
	 * 3. The unit is left to the caller.
	 */
	private static String formatCo2Kg(TileGenerator.TileContext ctx, final double co2Kg) {
		final int decimals;
		if (co2Kg >= 1000) {
			decimals = 0;
		} else if (co2Kg >= 100) {
			decimals = 1;
		} else if (co2Kg >= 10) {
			decimals = 2;
		} else {
			decimals = 3;
		}
		return Formatter.formatNumber(co2Kg, decimals, ctx.getLocale());
	}

	/**
	 * Under 1000 hours it prints whole hours. Otherwise hours / 24 gives days, shown if under 100;
	 * then days / 7 gives weeks, shown up to and including 100; above that days / 30 gives months,
	 * all three with one decimal. Examples: 1200 hours is 50 days; 3000 hours is 125 days and so
	 * 17.9 weeks; 20000 hours is 833.3 days and 119 weeks, so 27.8 months.
	 */
	private static String formatBulbTime(final int bulbHours, TileGenerator.TileContext ctx) {
		final String bulbStr;
		if (bulbHours >= 1000) {
			double days = (double)bulbHours / 24.0;
			if (days >= 100) {
				double weeks = days / 7.0;
				if (weeks > 100) {
					double months = days / 30.0;
					bulbStr = Formatter.formatNumber(months, 1, ctx.getLocale()) + " months";
				} else {
					bulbStr = Formatter.formatNumber(weeks, 1, ctx.getLocale()) + " weeks";
				}
			} else {
				bulbStr = Formatter.formatNumber(days, 1, ctx.getLocale()) + " days";
			}
		} else {
			bulbStr = Formatter.formatInteger(bulbHours, ctx.getLocale()) + " hours";
		}
		return bulbStr;
	}

	/**
	 * Resolves the image name against the base URL with UriBuilder, adding the fixed tiles
	 * directory to whatever path the base URL already has. Every template takes the resulting
	 * string as its image source.
	 */
	private static String imagePath(String baseUrl, String imageName) {
		return UriBuilder.fromUri(baseUrl).path("/env-dashboard/images/tiles/" + imageName).build().toString();
	}
}
