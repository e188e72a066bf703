package com.papercut.server.lang;

import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.LocalizedEnum;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paper size enum list.
 */
@SuppressWarnings("rawtypes")
public class PaperSizeEnum extends LocalizedEnum
{
  private static final Logger logger = LoggerFactory.getLogger(PaperSizeEnum.class);

  /**
   * Must be declared before the constants, because static fields initialise in order and each
   * constant's constructor writes its aliases here. Moved below them, the first constant with
   * aliases would hit a null map.
   */
  private static final HashMap<String, PaperSizeEnum> ALIAS_MAP = new HashMap<String, PaperSizeEnum>();

  public static final PaperSizeEnum A0 = new PaperSizeEnum("A0", 841, 1189, "MM", new String[]{"ISO_A0", "ISOA0", "ISO-A0"});

  public static final PaperSizeEnum A1 = new PaperSizeEnum("A1", 594, 841, "MM", new String[]{"ISO_A1", "ISOA1", "ISO-A1"});

  public static final PaperSizeEnum A2 = new PaperSizeEnum("A2", 420, 594, "MM", new String[]{"ISO_A2", "ISOA2", "ISO-A2"});

  public static final PaperSizeEnum A3 = new PaperSizeEnum("A3", 297, 420, "MM", new String[]{"ISO_A3", "ISOA3", "ISO-A3"});

  public static final PaperSizeEnum A4 = new PaperSizeEnum("A4", 210, 297, "MM", new String[]{"ISO_A4", "ISOA4", "ISO-A4", "A4_L"});

  public static final PaperSizeEnum A5 = new PaperSizeEnum("A5", 148, 210, "MM", new String[]{"ISO_A5", "ISOA5", "ISO-A5"});

  public static final PaperSizeEnum A6 = new PaperSizeEnum("A6", 105, 148, "MM", new String[]{"ISO_A6", "ISOA6", "ISO-A6"});

  public static final PaperSizeEnum A7 = new PaperSizeEnum("A7", 74, 105, "MM", new String[]{"ISO_A7", "ISOA7", "ISO-A7"});

  public static final PaperSizeEnum B0 = new PaperSizeEnum("B0", 1000, 1414, "MM", new String[]{"ISO_B0", "ISOB0", "ISO-B0"});

  public static final PaperSizeEnum B1 = new PaperSizeEnum("B1", 707, 1000, "MM", new String[]{"ISO_B1", "ISOB1", "ISO-B1"});

  public static final PaperSizeEnum B2 = new PaperSizeEnum("B2", 500, 707, "MM", new String[]{"ISO_B2", "ISOB2", "ISO-B2"});

  public static final PaperSizeEnum B3 = new PaperSizeEnum("B3", 353, 500, "MM", new String[]{"ISO_B3", "ISOB3", "ISO-B3"});

  public static final PaperSizeEnum B4 = new PaperSizeEnum("B4", 250, 353, "MM", new String[]{"ISO_B4", "ISOB4", "ISO-B4"});

  public static final PaperSizeEnum B5 = new PaperSizeEnum("B5", 176, 250, "MM", new String[]{"ISO_B5", "ISOB5", "ISO-B5"});

  public static final PaperSizeEnum B6 = new PaperSizeEnum("B6", 125, 176, "MM", new String[]{"ISO_B6", "ISOB6", "ISO-B6"});

  public static final PaperSizeEnum B7 = new PaperSizeEnum("B7", 88, 125, "MM", new String[]{"ISO_B7", "ISOB7", "ISO-B7"});

  public static final PaperSizeEnum C3 = new PaperSizeEnum("C3", 324, 458, "MM", new String[]{"ISO_C3", "ISOC3", "ISO-C3"});

  public static final PaperSizeEnum C4 = new PaperSizeEnum("C4", 229, 324, "MM", new String[]{"ISO_C4", "ISOC4", "ISO-C4"});

  public static final PaperSizeEnum C5 = new PaperSizeEnum("C5", 162, 229, "MM", new String[]{"ISO_C5", "ISOC5", "ISO-C5"});

  public static final PaperSizeEnum C6 = new PaperSizeEnum("C6", 114, 162, "MM", new String[]{"ISO_C6", "ISOC6", "ISO-C6"});

  public static final PaperSizeEnum LETTER = new PaperSizeEnum("Letter", 8.5, 11, "IN", new String[]{"ANSI_A", "ANSIA", "ANSI-A"});

  public static final PaperSizeEnum LEGAL = new PaperSizeEnum("Legal", 8.5, 14, "IN");

  public static final PaperSizeEnum FOLIO = new PaperSizeEnum("Folio", 8.5, 13, "IN");

  public static final PaperSizeEnum EXECUTIVE = new PaperSizeEnum("Executive", 7.25, 10.5, "IN");

  public static final PaperSizeEnum STATEMENT = new PaperSizeEnum("Statement", 5.5, 8.5, "IN");

  public static final PaperSizeEnum QUARTO = new PaperSizeEnum("Quarto", 8, 10, "IN");

  public static final PaperSizeEnum FOOLSCAP = new PaperSizeEnum("Foolscap", 8.5, 13, "IN");

  public static final PaperSizeEnum SIZE_9X11 = new PaperSizeEnum("9X11", 9, 11, "IN");

  public static final PaperSizeEnum SIZE_9X12 = new PaperSizeEnum("9X12", 9, 12, "IN", new String[]{"ARCH_A", "ARCHA", "ARCH-A", "INCH9X12"});

  public static final PaperSizeEnum SIZE_10X11 = new PaperSizeEnum("10X11", 10, 11, "IN");

  public static final PaperSizeEnum SIZE_10X14 = new PaperSizeEnum("10X14", 10, 14, "IN");

  public static final PaperSizeEnum SIZE_11X17 = new PaperSizeEnum("11X17", 11, 17, "IN", new String[]{"Ledger", "Tabloid", "ANSI_B", "ANSIB", "ANSI-B"});

  public static final PaperSizeEnum SIZE_12X18 = new PaperSizeEnum("12X18", 12, 18, "IN", new String[]{"ARCH_B", "ARCHB", "ARCH-B"});

  public static final PaperSizeEnum SIZE_13X19 = new PaperSizeEnum("13X19", 13, 19, "IN", new String[]{"SUPER_B"});

  public static final PaperSizeEnum SIZE_15X11 = new PaperSizeEnum("15X11", 15, 11, "IN");

  public static final PaperSizeEnum SIZE_18X24 = new PaperSizeEnum("18X24", 18, 24, "IN", new String[]{"ARCH_C", "ARCHC", "ARCH-C", "INCH18X24"});

  public static final PaperSizeEnum SIZE_21X30 = new PaperSizeEnum("21X30", 21, 30, "IN", new String[]{"INCH21X30"});

  public static final PaperSizeEnum SIZE_22X34 = new PaperSizeEnum("22X34", 22, 34, "IN", new String[]{"INCH22X34"});

  public static final PaperSizeEnum SIZE_24X36 = new PaperSizeEnum("24X36", 24, 36, "IN", new String[]{"ARCH_D", "ARCHD", "ARCH-D", "INCH24X36"});

  public static final PaperSizeEnum SIZE_26X38 = new PaperSizeEnum("26X38", 26, 38, "IN");

  public static final PaperSizeEnum SIZE_27X39 = new PaperSizeEnum("27X39", 27, 39, "IN");

  public static final PaperSizeEnum SIZE_30X42 = new PaperSizeEnum("30X42", 30, 42, "IN", new String[]{"INCH30X42"});

  public static final PaperSizeEnum SIZE_34X44 = new PaperSizeEnum("34X44", 34, 44, "IN", new String[]{"INCH34X44"});

  public static final PaperSizeEnum SIZE_36X48 = new PaperSizeEnum("36X48", 36, 48, "IN", new String[]{"ARCH_E", "ARCHE", "ARCH-E", "INCH36x48"});

  public static final PaperSizeEnum ANSI_C = new PaperSizeEnum("ANSI_C", 17, 22, "IN", new String[]{"ANSI-C", "ANSIC"});

  public static final PaperSizeEnum ANSI_D = new PaperSizeEnum("ANSI_D", 22, 34, "IN", new String[]{"ANSI-D", "ANSID"});

  public static final PaperSizeEnum ANSI_E = new PaperSizeEnum("ANSI_E", 34, 44, "IN", new String[]{"ANSI-E", "ANSIE"});

  public static final PaperSizeEnum ANSI_F = new PaperSizeEnum("ANSI_F", 28, 40, "IN", new String[]{"ANSI-F", "ANSIF"});

  public static final PaperSizeEnum ENVELOPE_10 = new PaperSizeEnum("ENVELOPE_10", 4.125, 9.5, "IN");

  public static final PaperSizeEnum ENVELOPE_C4 = new PaperSizeEnum("ENVELOPE_C4", 229, 324, "MM");

  public static final PaperSizeEnum ENVELOPE_DL = new PaperSizeEnum("ENVELOPE_DL", 110, 220, "MM", new String[]{"DL"});

  public static final PaperSizeEnum JIS_B1 = new PaperSizeEnum("JIS-B1", 728, 1030, "MM", new String[]{"JISB1", "JIS_B1"});

  public static final PaperSizeEnum JIS_B2 = new PaperSizeEnum("JIS-B2", 515, 728, "MM", new String[]{"JISB2", "JIS_B2"});

  public static final PaperSizeEnum JIS_B3 = new PaperSizeEnum("JIS-B3", 364, 515, "MM", new String[]{"JISB3", "JIS_B3"});

  public static final PaperSizeEnum JIS_B4 = new PaperSizeEnum("JIS-B4", 257, 364, "MM", new String[]{"JISB4", "JIS_B4"});

  public static final PaperSizeEnum JIS_B5 = new PaperSizeEnum("JIS-B5", 182, 257, "MM", new String[]{"JISB5", "JIS_B5"});

  public static final PaperSizeEnum RA0 = new PaperSizeEnum("RA0", 860, 1220, "MM", new String[]{"ISO_RA0", "ISORA0"});

  public static final PaperSizeEnum RA1 = new PaperSizeEnum("RA1", 610, 860, "MM", new String[]{"ISO_RA1", "ISORA1"});

  public static final PaperSizeEnum RA2 = new PaperSizeEnum("RA2", 430, 610, "MM", new String[]{"ISO_RA2", "ISORA2"});

  public static final PaperSizeEnum RA3 = new PaperSizeEnum("RA3", 305, 430, "MM", new String[]{"ISO_RA3", "ISORA3"});

  public static final PaperSizeEnum RA4 = new PaperSizeEnum("RA4", 215, 305, "MM", new String[]{"ISO_RA4", "ISORA4"});

  public static final PaperSizeEnum SRA0 = new PaperSizeEnum("SRA0", 900, 1280, "MM", new String[]{"ISO_SRA0", "ISOSRA0"});

  public static final PaperSizeEnum SRA1 = new PaperSizeEnum("SRA1", 640, 900, "MM", new String[]{"ISO_SRA1", "ISOSRA1"});

  public static final PaperSizeEnum SRA2 = new PaperSizeEnum("SRA2", 450, 640, "MM", new String[]{"ISO_SRA2", "ISOSRA2"});

  public static final PaperSizeEnum SRA3 = new PaperSizeEnum("SRA3", 320, 450, "MM", new String[]{"ISO_SRA3", "ISOSRA3", "A3WIDE"});

  public static final PaperSizeEnum SRA4 = new PaperSizeEnum("SRA4", 225, 320, "MM", new String[]{"ISO_SRA4", "ISOSRA4"});

  public static final PaperSizeEnum SIZE_8K = new PaperSizeEnum("8K", 267, 390, "MM");

  public static final PaperSizeEnum SIZE_16K = new PaperSizeEnum("16K", 267, 195, "MM");

  // Special CUSTOM size
  public static final PaperSizeEnum CUSTOM = new PaperSizeEnum("CUSTOM", 0, 0, "MM");

  // Special size for scanning: the device detects the size of the original
  public static final PaperSizeEnum AUTO = new PaperSizeEnum("AUTO", 0, 0, "MM");

  /**
   * Sizes that are not real dimensions but ask the device to detect the size.
   */
  public static final List<PaperSizeEnum> AUTO_PAPER_SIZES = Collections.unmodifiableList(Lists.newArrayList(AUTO));

  /**
   * Common scan sizes in countries using the ISO 216 (A/B series) sizes.
   */
  public static final List<PaperSizeEnum> ISO_216_STANDARD_COMMON_PAPER_SIZES =
      Collections.unmodifiableList(Lists.newArrayList(A3, A4, A5, A6, B4, B5));

  /**
   * Common scan sizes in countries using the North American (inch) sizes.
   */
  public static final List<PaperSizeEnum> NORTH_AMERICA_STANDARD_COMMON_PAPER_SIZES =
      Collections.unmodifiableList(Lists.newArrayList(LETTER, LEGAL, SIZE_11X17, STATEMENT, EXECUTIVE));

  /**
   * Key of the paper size entry in scan settings maps.
   */
  private static final String MAPPING_KEY = "scan-paper-size";

  // Tolerance of 3% for an inexact match. This is used when no name is
  // available
  private static final double DEFAULT_TOLEREANCE = 3;

  /**
   * Tolerance used by findMatchingSize(widthMM, heightMM). Set from config; 0 or less restores
   * the default.
   */
  private static volatile double tolerancePercent = DEFAULT_TOLEREANCE;

  private static final double MM_PER_INCH = 25.4;

  /**
   * ISO 3166 three-letter country codes, compared against Locale.getISO3Country().
   */
  private static final Set<String> LETTER_COUNTRIES = Sets.newHashSet("USA", "CAN", "MEX", "BOL", "COL", "VEN", "PHL", "CHL");

  private double _widthMM;

  private double _heightMM;

  private String[] _nameAliases = null;

  private static final int MM_PER_METRE = 1000;

  protected PaperSizeEnum(String sizeName, double widthIn, double heightIn, String unit, String[] aliases)
  {
    // The stored name is the normalised one, so getName() and toString() give "LETTER", not
    // "Letter".
    super(normalisePaperSizeName(sizeName));

    // ensure at call initialisation time that heightIn is the larger dimension
    // and widthIn is the smaller
    double height = Math.max(widthIn, heightIn);
    // Width is always the shorter side and height the longer, whatever order the caller passes.
    // 16K (267, 195) is stored as 195 x 267, and 15X11 as 11 x 15 inches.
    double width = Math.min(widthIn, heightIn);

    // Upper-casing lets "mm" or "in" pass. Any other unit throws, which for these static constants
    // would fail class initialisation.
    unit = LocaleUtils.upperCaseUSLocale(unit);

    if ("CM".equals(unit))
    {
      // Centimetres to millimetres.
      int ten = 10;
      _widthMM = width * ten;
      _heightMM = height * ten;
    }
    else if ("MM".equals(unit))
    {
      _widthMM = width;
      _heightMM = height;
    }
    else if ("IN".equals(unit))
    {
      _widthMM = width * MM_PER_INCH;
      _heightMM = height * MM_PER_INCH;
    }
    else
    {
      throw new IllegalArgumentException("Unknown Unit");
    }

    if (aliases != null)
    {

      _nameAliases = aliases;

      for (int i = 0; i < aliases.length; i++)
      {
        String alias = aliases[i];
        // Aliases go through the same normalisation as lookups, so mixed-case entries such as
        // "Ledger" or "INCH36x48" still match. A later constant reusing an alias replaces the
        // earlier mapping.
        ALIAS_MAP.put(normalisePaperSizeName(alias), this);
      }
    }
  }

  protected PaperSizeEnum(String sizeName, double width, double height, String unit)
  {
    this(sizeName, width, height, unit, null);
  }

  @Nullable
  public static PaperSizeEnum getEnum(String sizeName)
  {
    // A null name throws inside normalisation. findMatchingSize guards against this with its blank
    // check.
    String normalizedSizeName = normalisePaperSizeName(sizeName);

    // Real names are checked before aliases, so an alias spelled like an existing size name is
    // never reached.
    PaperSizeEnum size = (PaperSizeEnum) getEnum(PaperSizeEnum.class, normalizedSizeName);

    if (size == null)
    {
      size = ALIAS_MAP.get(normalizedSizeName);
    }
    return size;
  }

  public double getHeightMM()
  {
    return _heightMM;
  }

  public double getWidthMM()
  {
    return _widthMM;
  }

  public double getHeightIN()
  {
    return _heightMM / MM_PER_INCH;
  }

  public double getWidthIN()
  {
    return _widthMM / MM_PER_INCH;
  }

  /**
   * mm² to m². A4 is 210 x 297 = 62370 mm², which gives 0.06237 m².
   */
  public double getPageAreaM2()
  {
    return (_widthMM * _heightMM) / 1e6;
  }

  /**
   * @return The length of the page in meters that the paper unwound from a roll into a printer feeding in its maximum length dimension uses
   */
  public double getPageLengthInMetres()
  {
    // Uses the longer side, so A4 gives 0.297 m.
    return _heightMM / MM_PER_METRE;
  }

  public String[] getNameAliases()
  {
    // Returns the array held by this instance, or null for sizes built without aliases.
    return _nameAliases;
  }

  public String getDisplayName()
  {
    if (getNameAliases() != null && getNameAliases().length > 0)
    {
      // Shows only the first alias, for example "A4 (ISO_A4)" or "11X17 (Ledger)".
      return MessageFormat.format("{0} ({1})", getName(), getNameAliases()[0]);
    }
    return getName();
  }

  public static List<PaperSizeEnum> getEnumList()
  {
    return getEnumList(PaperSizeEnum.class);
  }

  public static Iterator<PaperSizeEnum> iterator()
  {
    return iterator(PaperSizeEnum.class);
  }

  private static String normalisePaperSizeName(String name)
  {
    // Strips all whitespace and upper-cases with a fixed US locale, so lookups do not depend on
    // the default locale. "iso a4" becomes "ISOA4". A null name throws here.
    return LocaleUtils.upperCaseUSLocale(name.replaceAll("\\s", ""));
  }

  /**
   * Looks up a paper size by its name or one of its aliases. If no match is found and the name ends with "_R",
   * the lookup is retried without that suffix.
   *
   * @param paperSizeName Name of size as it would appear in an enum value
   * @return matching PaperSizeEnum enum value or PaperSizeEnum#CUSTOM if absent
   */
  public static PaperSizeEnum findMatchingSize(String paperSizeName)
  {
    PaperSizeEnum size = null;

    if (StringUtils.isNotBlank(paperSizeName))
    {
      // try looking up the name to find a match
      size = getEnum(paperSizeName);

      // The "_R" check runs on the raw input before normalisation, so it is case sensitive, and a
      // trailing space stops the strip. "A4_R" retries as "A4"; "a4_r" is not stripped.
      if ((size == null) && paperSizeName.endsWith("_R") && paperSizeName.length() > 2)
      {
        paperSizeName = paperSizeName.substring(0, paperSizeName.length() - 2);
        logger.debug("Redoing lookup with name of: " + paperSizeName);
        size = getEnum(paperSizeName);
      }

      if (size == null)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("No papersize matched paper size name: " + paperSizeName);
        }
        return PaperSizeEnum.CUSTOM;
      }
    }

    // Only a null or blank name reaches this point; an unmatched non-blank name has already
    // returned CUSTOM.
    if (size == null)
    {
      logger.debug("No matching dimensions, set to CUSTOM");
      size = PaperSizeEnum.CUSTOM;
    }

    return size;
  }

  /**
   * Finds the paper size closest to the given dimensions within the given tolerance.
   * Returns PaperSizeEnum.CUSTOM if either dimension is not positive or no size matches.
   *
   * @param widthMM width in MM
   * @param heightMM height in MM
   * @param tolerance Tolerance as a percentage, applied to each dimension
   * @return matching PaperSizeEnum or CUSTOM
   */
  public static PaperSizeEnum findMatchingSize(double widthMM, double heightMM, double tolerance)
  {
    PaperSizeEnum size = null;

    // Make sure the page is not of zero size
    if (heightMM > 0 && widthMM > 0)
    {

      size = findMatchingDimensions(widthMM, heightMM, tolerance);

    }

    if (size == null)
    {
      logger.debug("No matching dimensions, set to CUSTOM");
      size = PaperSizeEnum.CUSTOM;
    }

    return size;
  }

  /**
   * Finds the paper size closest to the given dimensions using the default tolerance.
   * Returns PaperSizeEnum.CUSTOM if no match.
   *
   * @param widthMM width in MM
   * @param heightMM height in MM
   * @return matching PaperSizeEnum or CUSTOM
   */
  public static PaperSizeEnum findMatchingSize(double widthMM, double heightMM)
  {

    return findMatchingSize(widthMM, heightMM, tolerancePercent);

  }

  /**
   * Find a paper size by finding a "close" match by it's dimensions.
   *
   * @param widthMM Width of paper we're looking for
   * @param heightMM Height of paper we're looking for
   * @param tolerance allowed tolerance (percentage) between the size of paper we're looking for and what is found in PaperSizeEnum
   * @return match object if found or null
   */
  private static PaperSizeEnum findMatchingDimensions(double widthMM, double heightMM, double tolerance)
  {
    // Total difference below which a size counts as an exact match
    final double exactTolerance = 0.001;
    // Just a big high number
    final double bigDimension = 100000d;
    double heightTolerance;
    double widthTolerance;
    PaperSizeEnum closest = null;

    // Sorts the input the same way the constructor sorts stored sizes, so landscape input matches
    // portrait sizes.
    if (widthMM > heightMM)
    {
      double x = heightMM;
      heightMM = widthMM;
      widthMM = x;
    }

    // The tolerance is a percentage of the input's own sides. For 210 x 297 at 3%, that is 6.3 mm
    // on width and 8.91 mm on height.
    heightTolerance = heightMM * (tolerance / 100);
    widthTolerance = widthMM * (tolerance / 100);

    if (logger.isDebugEnabled())
    {
      logger.debug("Dimensions (MM): " + widthMM + " X " + heightMM + ", Tolerances (MM): " + widthTolerance + " X " + heightTolerance);
    }

    double minHeightDiff = bigDimension;
    double minWidthDiff = bigDimension;

    for (PaperSizeEnum size : PaperSizeEnum.getEnumList())
    {
      // CUSTOM and AUTO are 0 x 0 and would otherwise match small input whenever the tolerance
      // reaches 100%.
      if (size != PaperSizeEnum.CUSTOM && size != PaperSizeEnum.AUTO)
      {

        // Inch sizes are compared in converted millimetres. Letter is 8.5 x 11 in, about 215.9 x
        // 279.4 mm.
        double heightDiff = Math.abs(heightMM - size.getHeightMM());
        double widthDiff = Math.abs(widthMM - size.getWidthMM());

        if (heightDiff <= heightTolerance && widthDiff <= widthTolerance)
        {
          // An exact match returns at once, so sizes with the same dimensions resolve to the one
          // declared first. C4 wins over ENVELOPE_C4, FOLIO over FOOLSCAP, SIZE_22X34 over ANSI_D
          // and SIZE_34X44 over ANSI_E.
          if (heightDiff + widthDiff < exactTolerance)
          {
            if (logger.isDebugEnabled())
            {
              logger.debug("Found an exact match: " + size + " Total diff: " + (heightDiff + widthDiff));
            }
            return size;
          }
          else if (heightDiff + widthDiff < minHeightDiff + minWidthDiff)
          {
            if (logger.isDebugEnabled())
            {
              logger.debug("closest so far: " + size + ". Total diff: " + (heightDiff + widthDiff));
            }
            closest = size;
            minHeightDiff = heightDiff;
            minWidthDiff = widthDiff;
          }
        }
      }
    }

    // If we got this far, we never found an exact match.
    // Return the closest match within tolerance, if any.
    if (closest != null && logger.isDebugEnabled())
    {
      logger.debug("Found dimension match: " + closest);
    }
    return closest;
  }

  /**
   * Get list of common page sizes for use in default print
   *
   * @return default list based on country or A list
   */
  public static List<PaperSizeEnum> getCommonSizesFor(Locale locale)
  {
    // A locale without a country gives an empty code and so the A-series list. A new unmodifiable
    // list is built on every call.
    if (LETTER_COUNTRIES.contains(locale.getISO3Country()))
    {
      return Collections.unmodifiableList(Lists.newArrayList(LETTER, LEGAL, SIZE_11X17));
    }
    else
    {
      return Collections.unmodifiableList(Lists.newArrayList(A4, A3));
    }
  }

  public static String getMappingKey()
  {
    return MAPPING_KEY;
  }

  /**
   * @param tolerance percentage used by findMatchingSize(widthMM, heightMM); 0 or less restores
   *        the default of 3%
   */
  public static void setTolerancePercent(double tolerance)
  {
    tolerancePercent = tolerance > 0 ? tolerance : DEFAULT_TOLEREANCE;
  }

  /**
   * @return true if the given size name is one of the auto-detect sizes
   */
  public static boolean isAutoPaperSize(@Nullable String sizeName)
  {
    return StringUtils.isNotBlank(sizeName) && AUTO_PAPER_SIZES.contains(getEnum(sizeName));
  }

  /**
   * @return true if this is one of the auto-detect sizes
   */
  public boolean isAutoPaperSize()
  {
    return AUTO_PAPER_SIZES.contains(this);
  }

  /**
   * Common scan sizes for the locale: North American sizes in the letter countries, ISO 216
   * sizes elsewhere.
   */
  public static List<PaperSizeEnum> getScanJobCommonSizesFor(Locale locale)
  {
    return LETTER_COUNTRIES.contains(locale.getISO3Country())
        ? NORTH_AMERICA_STANDARD_COMMON_PAPER_SIZES
        : ISO_216_STANDARD_COMMON_PAPER_SIZES;
  }

  /**
   * @return A4 where it is a common scan size for the locale, otherwise Letter
   */
  public static PaperSizeEnum getScanJobCommonSizesDefaultValue(Locale locale)
  {
    return getScanJobCommonSizesFor(locale).contains(A4) ? A4 : LETTER;
  }

  /**
   * Maps a size to the scan size used in the locale. Auto sizes and the locale's common sizes are
   * returned as they are; any other size gives the locale's common size closest in dimensions.
   */
  public static PaperSizeEnum getScanJobPaperSizeForLocale(PaperSizeEnum paperSize, Locale locale)
  {
    List<PaperSizeEnum> commonSizes = getScanJobCommonSizesFor(locale);
    if (AUTO_PAPER_SIZES.contains(paperSize) || commonSizes.contains(paperSize))
    {
      return paperSize;
    }
    PaperSizeEnum closest = getScanJobCommonSizesDefaultValue(locale);
    double minDiff = Double.MAX_VALUE;
    for (PaperSizeEnum size : commonSizes)
    {
      double diff = Math.abs(size.getWidthMM() - paperSize.getWidthMM())
          + Math.abs(size.getHeightMM() - paperSize.getHeightMM());
      if (diff < minDiff)
      {
        minDiff = diff;
        closest = size;
      }
    }
    return closest;
  }

  @Override
  public String toString()
  {
    return getName();
  }
}
