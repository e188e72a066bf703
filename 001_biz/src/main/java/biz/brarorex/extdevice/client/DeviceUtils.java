/*
 * Works out whether a device transaction has credit for more copying, scanning or faxing, and
 * holds the helpers that go with it: a currency format built from server settings, price-line
 * combinations, default paper sizes by locale, and certificate fingerprints. getCreditRemaining
 * prices the job with calculateJobCost and getMinimumPageCopyCost and freezes the result in a
 * CreditRemainingResponse, whose hasCreditFor* checks decide per page. A negative available credit
 * from the server means unlimited and is carried as a creditRemaining of -1. Certificate helpers
 * chain as getFingerprint(chain), then getSubjectCertificate, then getFingerprint(cert), then
 * encodeHex.
 */
package biz.brarorex.extdevice.client;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DeviceUtils
{
  private static final Logger logger = Logger.getLogger( DeviceUtils.class );

  public static final String PAPERSIZE_A4 = "A4";
  public static final String PAPERSIZE_A3 = "A3";
  public static final String PAPERSIZE_LETTER = "LETTER";
  public static final String PAPERSIZE_TABLOID = "11X17";

  /**
   * Immutable snapshot of one credit check; the constructor is private, so instances come only
   * from getCreditRemaining or createInvalidTransResponse.
   */
  public static class CreditRemainingResponse
  {
    final boolean _validTransaction;
    final double _balance;
    final double _creditRemaining;
    final double _jobCost;
    final int _totalPages;
    final double _minCopyPageCost;
    final double _minScanPageCost;
    final double _minFaxPageCost;
    final boolean _costOverrun;

    private CreditRemainingResponse( boolean validTransaction,
                                     double balance,
                                     double creditRemaining,
                                     double jobCost,
                                     int totalPages,
                                     double minCopyPageCost,
                                     double minScanPageCost,
                                     double minFaxPageCost,
                                     boolean costOverrun )
    {
      _validTransaction = validTransaction;
      _balance = balance;
      _creditRemaining = creditRemaining;
      _jobCost = jobCost;
      _totalPages = totalPages;
      _minCopyPageCost = minCopyPageCost;
      _minScanPageCost = minScanPageCost;
      _minFaxPageCost = minFaxPageCost;
      _costOverrun = costOverrun;
    }

    /**
     * All zeros and false, so every hasCreditFor* check stops at its first test and returns false.
     */
    private static CreditRemainingResponse createInvalidTransResponse()
    {
      return new CreditRemainingResponse( false, 0, 0, 0, 0, 0, 0, 0, false );
    }

    public boolean hasValidTransaction()
    {
      return _validTransaction;
    }

    public double getBalance()
    {
      return _balance;
    }

    /**
     * Order of tests matters: unlimited credit (-1) wins over everything, and an overrun stops
     * copying even when copy pages are free. Example: creditRemaining 0.50 with min cost 0.10
     * gives true; creditRemaining 0.05 gives 0.0501 < 0.10, so false.
     */
    public boolean hasCreditForMoreCopying()
    {
      if ( !_validTransaction )
      {
        return false;
      }

      if ( _creditRemaining < 0 )
      {
        logger.debug( "Unlimited credit, allow copying." );
        return true;
      }

      if ( _costOverrun )
      {
        logger.debug( "Cost overrun, stop copying." );
        return false;
      }

      if ( _minCopyPageCost <= 0 )
      {
        logger.debug( "Copying is free, allow." );
        return true;
      }

      if ( notEnoughCredit( _creditRemaining, _minCopyPageCost ) )
      {
        if ( logger.isDebugEnabled() )
        {
          logger.debug( "Not enough credit to continue copying. "
            + "Credit remaining: " + _creditRemaining + " Job Cost: "
            + _jobCost + " Min copy page cost: " + _minCopyPageCost );
        }
        return false;
      }

      return true;
    }

    /**
     * Same decision order as hasCreditForMoreCopying, using the minimum scan page cost.
     */
    public boolean hasCreditForMoreScanning()
    {
      if ( !_validTransaction )
      {
        return false;
      }

      if ( _creditRemaining < 0 )
      {
        logger.debug( "Unlimited credit, allow scanning." );
        return true;
      }

      if ( _costOverrun )
      {
        logger.debug( "Cost overrun, stop scanning." );
        return false;
      }

      if ( _minScanPageCost <= 0 )
      {
        logger.debug( "Scanning is free, allow." );
        return true;
      }

      if ( notEnoughCredit( _creditRemaining, _minScanPageCost ) )
      {
        if ( logger.isDebugEnabled() )
        {
          logger.debug( "Not enough credit to continue scanning. "
            + "Credit remaining: " + _creditRemaining + " Job Cost: "
            + _jobCost + " Min scan page cost: " + _minScanPageCost );
        }
        return false;
      }

      return true;
    }

    /**
     * Same decision order as hasCreditForMoreCopying, using the minimum fax page cost.
     */
    public boolean hasCreditForMoreFaxing()
    {
      if ( !_validTransaction )
      {
        return false;
      }

      if ( _creditRemaining < 0 )
      {
        logger.debug( "Unlimited credit, allow faxing." );
        return true;
      }

      if ( _costOverrun )
      {
        logger.debug( "Cost overrun, stop faxing." );
        return false;
      }

      if ( _minFaxPageCost <= 0 )
      {
        logger.debug( "Faxing is free, allow." );
        return true;
      }

      if ( notEnoughCredit( _creditRemaining, _minFaxPageCost ) )
      {
        if ( logger.isDebugEnabled() )
        {
          logger.debug( "Not enough credit to continue faxing. "
            + "Credit remaining: " + _creditRemaining + " Job Cost: "
            + _jobCost + " Min fax page cost: " + _minFaxPageCost );
        }
        return false;
      }

      return true;
    }

    /**
     * Credit check for one more page of the given job type.
     */
    public boolean hasCreditForMore( ServerConnection.JobType jobType )
    {
      if ( jobType == ServerConnection.JobType.COPY )
      {
        return hasCreditForMoreCopying();
      }
      if ( jobType == ServerConnection.JobType.SCAN )
      {
        return hasCreditForMoreScanning();
      }
      if ( jobType == ServerConnection.JobType.FAX )
      {
        return hasCreditForMoreFaxing();
      }
      // Any job type other than COPY, SCAN or FAX, including null, is refused.
      return false;
    }

    /**
     * The balance already has the job cost subtracted, so this can be false even when credit is
     * unlimited.
     */
    public boolean isTransactionValidAndNotNegativeBalance()
    {
      return hasValidTransaction()
        && getBalance() >= 0;
    }

    public boolean isCostOverrun()
    {
      return _costOverrun;
    }

    public double getCreditRemaining()
    {
      return _creditRemaining;
    }

    public double getJobCost()
    {
      return _jobCost;
    }

    public int getTotalPages()
    {
      return _totalPages;
    }

    public double getMinCopyPageCost()
    {
      return _minCopyPageCost;
    }

    public String toString()
    {
      return new ToStringBuilder( "CreditRemaining" )
        .append( "valid-txn", _validTransaction )
        .append( "credit-remaining", _creditRemaining )
        .append( "balance", _balance )
        .append( "job-cost", _jobCost )
        .append( "total-pages", _totalPages )
        .append( "min-copy-page-cost", _minCopyPageCost )
        .append( "min-scan-page-cost", _minScanPageCost )
        .append( "min-fax-page-cost", _minFaxPageCost )
        .append( "cost-overrun", _costOverrun )
        .toString();
    }
  }

  /**
   * Builds the balance format from the server's currency settings: grouped digits with the given
   * number of decimals, the currency symbol before or after the amount (left out when blank), and
   * "." or "," as the decimal separator (the other one groups; anything else gives ".").
   */
  public static DecimalFormat getCurrencyFormat( String currencySymbol, boolean currencySymbolPositionAtStart,
                                                 String decimalSymbol, int decimals )
  {
    // Blank or null symbols become "", and a blank symbol later drops the currency sign from the
    // pattern.
    currencySymbol = StringUtils.trimToEmpty( currencySymbol );
    char decimalChar = '.';
    String v = StringUtils.trimToEmpty( decimalSymbol );
    // Only the first character counts, so ",-" picks the comma and any other value keeps '.'.
    if ( v.startsWith( "." ) || v.startsWith( "," ) )
    {
      decimalChar = v.charAt( 0 );
    }

    // decimals 2 gives ".00"; zero or negative gives no fraction part, so amounts round to whole
    // units.
    String decimalFormat = decimals <= 0 ? "" : "." + StringUtils.rightPad( "", decimals, '0' );
    // The currency sign is a pattern placeholder that is replaced by the symbol set below; it also
    // makes the format use the monetary separators, which is why both kinds are set.
    String currencyFormat = StringUtils.isNotBlank( currencySymbol ) ? "\u00A4" : "";
    String formatStr = "#,##0" + decimalFormat;
    if ( currencySymbolPositionAtStart )
    {
      formatStr = currencyFormat + formatStr;
    }
    else
    {
      formatStr += currencyFormat;
    }

    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setCurrencySymbol( currencySymbol );
    // The pattern is non-localized, so its "," and "." are fixed roles and these symbols decide
    // the output. Example: "$", at start, ",", 2 decimals gives pattern "¤#,##0.00" and formats
    // 1234.5 as "$1.234,50".
    symbols.setGroupingSeparator( ( decimalChar == ',' ) ? '.' : ',' );
    symbols.setMonetaryGroupingSeparator( symbols.getGroupingSeparator() );
    symbols.setDecimalSeparator( decimalChar );
    symbols.setMonetaryDecimalSeparator( decimalChar );
    return new DecimalFormat( formatStr, symbols );
  }

  /**
   * Checks whether the credit falls short of the cost, allowing a small tolerance.
   *
   * @param credit available credit for the transaction
   * @param cost of the planned operation
   * @return true if there is not enough credit to perform the operation
   */
  public static boolean notEnoughCredit( double credit, double cost )
  {
    // The 0.0001 tolerance absorbs floating rounding: credit 0.29999999 against cost 0.30 gives
    // 0.30009999 < 0.30, false, so there is enough credit.
    return (credit + 0.0001) < cost;
  }

  /**
   * copyCosts maps each PriceLine to its Double per-page cost; any cost model may be null, which
   * leaves that job type unpriced and free.
   */
  public static CreditRemainingResponse getCreditRemaining( ServerConnection.DeviceTransactionDetails txnDetails
    , Map copyCosts, ServerConnection.ScanCostModel scanCosts, ServerConnection.FaxCostModel faxCosts
    , ServerConnection.JobDetails job )
  {
    // A failed transaction yields the invalid response without consulting any cost model.
    if ( !txnDetails.isSuccess() )
    {
      return CreditRemainingResponse.createInvalidTransResponse();
    }

    double jobCost = 0;
    int pages = 0;
    // With no job, cost and pages stay 0, so the response reflects only the server's balance and
    // credit.
    if ( job != null )
    {
      jobCost = calculateJobCost( copyCosts, scanCosts, faxCosts, job );
      pages = job.getTotalPages();
    }

    double minCopyPageCost = copyCosts == null ? 0 : getMinimumPageCopyCost( copyCosts );
    // The scan and fax models' cost for 1 is taken as the minimum per-page cost; a null model
    // gives 0, which the hasCreditFor* checks treat as free.
    double minScanPageCost = scanCosts == null ? 0 : scanCosts.calculateCost(1);
    double minFaxPageCost = faxCosts == null ? 0 : faxCosts.calculateCost(1);

    // May go negative; isTransactionValidAndNotNegativeBalance reports that.
    double balance = txnDetails.balance - jobCost;

    double creditRemaining;
    boolean costOverrun;
    // Example: availableCredit 5.00 and jobCost 5.50 give costOverrun true (5.0001 < 5.50) and
    // creditRemaining max(0, -0.50) = 0; the clamp keeps -1 reserved for unlimited.
    if ( txnDetails.availableCredit < 0 )
    {
      creditRemaining = -1;
      costOverrun = false;
    }
    else
    {
      costOverrun = notEnoughCredit( txnDetails.availableCredit, jobCost );
      creditRemaining = Math.max( 0, txnDetails.availableCredit - jobCost );
    }

    return new CreditRemainingResponse( true,
      balance,
      creditRemaining,
      jobCost,
      pages,
      minCopyPageCost,
      minScanPageCost,
      minFaxPageCost,
      costOverrun );
  }

  /**
   * Each value is cast to Double. An empty map returns 0, not Double.MAX_VALUE, so it counts as
   * free copying.
   */
  private static double getMinimumPageCopyCost( Map priceLineCosts )
  {
    if ( priceLineCosts.isEmpty() )
    {
      return 0;
    }

    double minPageCost = Double.MAX_VALUE;
    for ( Iterator it = priceLineCosts.values().iterator(); it.hasNext(); )
    {
      Double cost = ( Double )it.next();
      minPageCost = Math.min( minPageCost, cost.doubleValue() );
    }

    return minPageCost;
  }

  /**
   * Sums copies, scans and faxes, skipping any category whose cost model is null; job must be
   * non-null when any model is given. Example: 12 pages on a line costing 0.10 add 1.20, and 5
   * pages on an unmapped line with minimum cost 0.10 add 0.50.
   */
  public static double calculateJobCost( Map copyCosts, ServerConnection.ScanCostModel scanCosts
    , ServerConnection.FaxCostModel faxCosts, ServerConnection.JobDetails job )
  {
    double cost = 0;

    if ( copyCosts != null )
    {
      for ( Iterator it = job.getCopies().iterator(); it.hasNext(); )
      {
        ServerConnection.CopyDetails copyDetails = ( ServerConnection.CopyDetails )it.next();
        ServerConnection.PriceLine pl = copyDetails.getPriceLine();
        // Lookup relies on the PriceLine key matching an entry in copyCosts.
        Double plCost = ( Double )copyCosts.get( pl );
        if ( plCost == null )
        {
          // Unknown price line, so fall back to the minimum page cost
          double minPageCost = getMinimumPageCopyCost( copyCosts );
          logger.warn( "Unknown cost for: " + pl + " using minimum cost: " + minPageCost );
          cost += minPageCost * copyDetails.getPages();
        }
        else
        {
          cost += plCost.doubleValue() * copyDetails.getPages();
        }
      }
    }

    if ( scanCosts != null )
    {
      for ( Iterator it = job.getScans().iterator(); it.hasNext(); )
      {
        ServerConnection.ScanJobDetails scanDetails = ( ServerConnection.ScanJobDetails )it.next();
        // The scan model prices each scan as a whole, not per page here.
        cost += scanCosts.calculateCost( scanDetails );
        logger.debug( " cost = " + cost + " after increment " + scanCosts.calculateCost( scanDetails ) );
      }
    }

    if ( faxCosts != null )
    {
      for ( Iterator it = job.getFaxes().iterator(); it.hasNext(); )
      {
        ServerConnection.FaxJobDetails faxDetails = ( ServerConnection.FaxJobDetails )it.next();
        // Each fax is priced as a whole by the fax model.
        cost += faxCosts.calculateCost( faxDetails );
        logger.debug( " cost = " + cost + " after increment " + faxCosts.calculateCost( faxDetails ) );
      }
    }

    if ( logger.isDebugEnabled() )
    {
      logger.debug( "Job" + " cost: " + cost + " Job: " + job );
    }

    return cost;
  }

  /**
   * Lines are built in stages: simplex for each size (grayscale when grayScaleOnly, else color),
   * then duplex variants, then grayscale variants of everything so far unless grayScaleOnly. With
   * n sizes and both flags false, the result has 4n lines.
   */
  public static Collection buildPriceLineCombinations( Collection paperSizes
    , boolean grayScaleOnly, boolean simplexOnly )
  {
    List r = new ArrayList();
    // Add simplex (grayscale on a grayscale-only device, otherwise color)
    for ( Iterator paperIter = paperSizes.iterator(); paperIter.hasNext(); )
    {
      String paperSize = ( String )paperIter.next();
      r.add( new ServerConnection.PriceLine(paperSize, false, grayScaleOnly ) );
    }

    // Iterating over a copy of r lets lines be appended to r without disturbing the iterator and
    // keeps new lines out of the same pass. Example: sizes [A4, LETTER] with both flags false give
    // 2 simplex color, 2 duplex color, then 4 grayscale, 8 lines; with grayScaleOnly true it is 2
    // grayscale simplex plus 2 grayscale duplex.
    if ( !simplexOnly )
    {
      // Add duplex color
      for ( Iterator iter= new ArrayList( r ).iterator(); iter.hasNext(); )
      {
        // Every line here shares one color mode, kept through pl.isGrayScale().
        ServerConnection.PriceLine pl = ( ServerConnection.PriceLine)iter.next();
        r.add(new ServerConnection.PriceLine(pl.getPaperSize(), true, pl.isGrayScale() ));
      }
    }

    // Handle gray-scale
    if ( !grayScaleOnly )
    {
      // Add a grayscale variant of each line so far
      for ( Iterator iter = new ArrayList( r ).iterator(); iter.hasNext(); )
      {
        ServerConnection.PriceLine pl = ( ServerConnection.PriceLine)iter.next();
        r.add(new ServerConnection.PriceLine(pl.getPaperSize(), pl.isDuplex(), true ));
      }
    }

    return r;
  }

  public static String getDefaultSmallPaperSize( String localeStr )
  {
    if ( isLocaleUsingISOPaperSizes( localeStr ) )
    {
      return PAPERSIZE_A4;
    }
    else
    {
      return PAPERSIZE_LETTER;
    }
  }

  public static String getDefaultLargePaperSize( String localeStr )
  {
    if ( isLocaleUsingISOPaperSizes( localeStr ) )
    {
      return PAPERSIZE_A3;
    }
    else
    {
      return PAPERSIZE_TABLOID;
    }
  }

  /**
   * Case-insensitive: "en_US" and "fr_CA" use Letter and 11X17; anything else, including null or
   * empty, counts as ISO (A4 and A3).
   */
  public static boolean isLocaleUsingISOPaperSizes( String localeStr )
  {
    localeStr = StringUtils.trimToEmpty( localeStr ).toLowerCase();
    return !( localeStr.endsWith( "_us" ) || localeStr.endsWith( "_ca" ) );
  }

  /**
   * Lowercase hex digits indexed by a 4-bit value.
   */
  private static final char[] DIGITS =
  {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
    'e', 'f'
  };

  /**
   * Each byte becomes two lowercase hex digits with single spaces between bytes, so n bytes give
   * 3n-1 chars; {0x0A, 0xFF} gives "0a ff" and an empty array gives an empty array.
   */
  private static char[] encodeHex( byte[] data )
  {
    int length = data.length;
    char[] out = new char[ length > 0 ? length * 3 - 1 : 0 ];
    int j = 0;
    for ( int i = 0; i < length; i++ )
    {
      if ( i > 0 )
      {
        out[ j++ ] = ' ';
      }
      // The byte is sign-extended to int, so masking with 0xF0 before the shift keeps the index
      // within 0..15.
      out[ j++ ] = DIGITS[ ( 0xF0 & data[ i ] ) >>> 4 ];
      out[ j++ ] = DIGITS[ 0x0F & data[ i ] ];
    }
    return out;
  }

  /**
   * Logs each certificate in the order received, numbered from 1, with its fingerprint under the
   * given digest algorithm name.
   */
  public static void dumpCertificates( String algorithm
    , X509Certificate[] chain )
  {
    if ( chain != null )
    {
      logger.debug( "Server sent " + chain.length + " certificate(s)" );

      for ( int i = 0; i < chain.length; i++ )
      {
        X509Certificate certificate = chain[ i ];
        logger.debug( ( i + 1 ) + "  Subject    : " + certificate.getSubjectDN() );
        logger.debug( "   Issuer     : " + certificate.getIssuerDN() );
        logger.debug( "   Valid from : " + certificate.getNotBefore() );
        logger.debug( "   Valid to   : " + certificate.getNotAfter() );
        logger.debug( "   Fingerprint: " + getFingerprint( algorithm, certificate ) );

      }
    }
    else
    {
      logger.debug( "SSL server did not send a certificate chain" );
    }
  }

  /**
   * algorithm is a MessageDigest name such as "SHA-256". An unknown algorithm or an encoding
   * failure is a GeneralSecurityException, which is logged and gives "".
   */
  public static String getFingerprint( String algorithm, X509Certificate certificate )
  {
    try
    {
      MessageDigest fingerprint = MessageDigest
        .getInstance( algorithm );
      fingerprint.update( certificate.getEncoded() );

      return String.valueOf( encodeHex( fingerprint.digest() ) );
    }
    catch ( GeneralSecurityException e )
    {
      logger.error( "Unable to determine certificate fingerprint", e );
    }
    return "";
  }

  public static String getFingerprint( String algorithm, X509Certificate[] chain )
  {
    String fingerprint = "";
    // A missing or empty certificate chain gives an empty fingerprint
    if ( chain != null && chain.length > 0 )
    {
      // With more than one certificate the order is rebuilt to find the subject certificate; a
      // single certificate is used as is.
      X509Certificate cert = chain.length > 1
        ? getSubjectCertificate( chain )
        : chain[ 0 ];
      fingerprint = getFingerprint( algorithm, cert );
    }

    return fingerprint;
  }

  /**
   * Rebuilds the chain order from issuer/subject names: issued certificates go to the front and
   * their issuers to the end. Returns the first element. An empty or null chain throws.
   */
  public static X509Certificate getSubjectCertificate( X509Certificate[] chain )
  {
    if ( chain == null || chain.length < 1 )
    {
      String message = "Unable to get certificate from empty certificate chain.";
      logger.error( message );
      throw new IllegalArgumentException( message );
    }

    // copy the chain into a working list
    List certs = new ArrayList();
    certs.addAll( Arrays.asList( chain ) );

    // start from the certificate in the 0th position
    X509Certificate firstCert = ( X509Certificate )certs.remove( 0 );
    LinkedList chainList = new LinkedList();
    chainList.add( firstCert );
    // certSubject tracks the subject of the chain's front and certIssuer the issuer of its back; a
    // cert links when it was issued by the front or issued the back.
    Principal certIssuer = firstCert.getIssuerDN();
    Principal certSubject = firstCert.getSubjectDN();

    // loop through the certs for issuer matches and rebuild order
    while ( !certs.isEmpty() )
    {
      // Each pass iterates over a copy so linked certs can be removed from certs mid-loop; one
      // pass may link several. Example: [I (issuer R), L (issuer I), R (issuer R)] gives [I], then
      // L to the front and R to the back, so [L, I, R] and L is returned.
      List tempCerts = new ArrayList();
      tempCerts.addAll( certs );

      // loop through the currently unordered certs
      boolean linked = false;
      for ( Iterator it = tempCerts.iterator(); it.hasNext(); )
      {
        X509Certificate cert = ( X509Certificate )it.next();
        if ( cert.getIssuerDN().equals( certSubject ) )
        {
          // cert is before, link to beginning.
          chainList.addFirst( cert );
          certSubject = cert.getSubjectDN();
          certs.remove( cert );

          linked = true;
        }
        else if ( cert.getSubjectDN().equals( certIssuer ) )
        {
          // cert is after, link to end.
          chainList.addLast( cert );
          certIssuer = cert.getIssuerDN();
          certs.remove( cert );

          linked = true;
        }
      }

      // A pass with no link means the rest cannot attach; without this break the loop would never
      // end. The current front is still returned.
      if ( !linked )
      {
        logger.error( "Broken certificate chain" );
        break;
      }
    }

    return ( X509Certificate )chainList.getFirst();
  }

}
