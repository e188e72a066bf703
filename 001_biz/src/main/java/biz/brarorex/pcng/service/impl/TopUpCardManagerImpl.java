/*
 * Manages prepaid top-up cards. Lookups, listing and counting go straight to the card repository.
 * Redeeming a card checks the user and then the card, marks the card used, saves it and credits
 * the user's top-up account through the credit source manager. Batch deletes and expiries fetch
 * cards by a normalised batch ID, act on each card, then write one application log entry.
 * Importing buffers the whole stream, picks UTF-16 or the default charset by probing the header,
 * checks a fixed CSV header and six quoted fields per row, and saves each card. All collaborators
 * arrive through setters and must be set before any method runs.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.TopUpCardFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.card.TopUpCard;
import biz.brarorex.pcng.domain.card.TopUpCardRepository;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.TopUpCardManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.ServiceException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceBase supplies getCurrentApplicationUser, which names who ran a batch delete, batch expiry
 * or single-card expiry in the log entries.
 */
public class TopUpCardManagerImpl extends ServiceBase implements TopUpCardManager {
  /** Logger. */
  private static final Logger logger = LoggerFactory.getLogger(TopUpCardManagerImpl.class);

  /**
   * Expected first line of an import file. It is compared case-insensitively both while sniffing
   * the encoding and while validating the file.
   */
  private static final String CARD_DEFINITION_FILE_SCHEMA =
      "CardNumber,BatchID,ValueNumber,Value,ExpDate,ExpDateDisplay";

  // SERVICES
  private TopUpCardRepository topUpCardRepository;
  private UserManager userManager;
  private AccountManager accountManager;
  private CreditSourceManager creditSourceManager;
  private ApplicationLogManager applicationLogManager;

  @Override
  @Nullable
  public TopUpCard getTopUpCard(String cardNumber) {
    // Returns null rather than an empty Optional when no card matches. The number is used as
    // passed, whereas useTopUpCard and fetchBatch normalise theirs first.
    return topUpCardRepository.getCard(cardNumber).orElse(null);
  }

  @Nullable
  @Override
  public TopUpCard getTopUpCardByID(long id) {
    return topUpCardRepository.findById(id).orElse(null);
  }

  @Override
  public void deleteTopUpCard(TopUpCard card) {
    topUpCardRepository.delete(card);
  }

  @Override
  public List<String> getBatchIDs() {
    return topUpCardRepository.getBatchIDs();
  }

  @Override
  public List<TopUpCard> findTopUpCards(@Nullable TopUpCardFilter filter, int startIndex,
      int maxResults, @Nullable String sortField, boolean sortDescending) {
    // The repository takes the sort settings before the paging values, so the argument order
    // differs from this method's own signature.
    return topUpCardRepository.filteredFind(filter, sortField, sortDescending, startIndex,
        maxResults);
  }

  @Override
  public int countTopUpCards(@Nullable TopUpCardFilter filter) {
    return topUpCardRepository.count(filter);
  }

  @Override
  public CardUseReponseEnum useTopUpCard(String userName, String cardNumber) {
    // Normalises the number so pasted input matches stored cards, e.g. " ab 12 " becomes "AB12".
    cardNumber = formatNumber(cardNumber);

    User user = userManager.getUser(userName);

    // The checks run in this order: unknown user, missing card, used card, expired card. Each
    // failure returns its enum value without changing anything, and only the card failures are
    // written to the application log.
    if (user == null) {
      logger.debug("useTopUpCard called with unknown use name: {}", userName);
      return CardUseReponseEnum.UNKNOWN_USER;
    }

    TopUpCard card = topUpCardRepository.getCard(cardNumber).orElse(null);

    if (card == null) {
      logger.debug("Attempted use of invalid card number: {}", cardNumber);

      applicationLogManager.logWarn(this.getClass(),
          "TopUpCardManager.INVALID_CARD_NUMBER", userName, cardNumber);

      return CardUseReponseEnum.INVALID_CARD_NUMBER;
    }

    if (card.isUsed()) {
      logger.debug("Card is already used.");

      applicationLogManager.logWarn(this.getClass(),
          "TopUpCardManager.CARD_ALREADY_USED", userName, cardNumber);

      return CardUseReponseEnum.CARD_IS_USED;
    }

    if (card.isExpired()) {
      logger.debug("Card has expired: {}", card.getCardNumber());

      applicationLogManager.logWarn(this.getClass(),
          "TopUpCardManager.CARD_HAS_EXPIRED", userName, cardNumber);

      return CardUseReponseEnum.CARD_HAS_EXPIRED;
    }

    logger.debug("Assigning card {} of value {} to user {}", cardNumber, card.getValue(),
        userName);

    // assign card to user
    card.setUsedByUser(user);
    card.setDateUsed(new Date());

    // The card is saved as used before the account lookup and balance adjustment below.
    topUpCardRepository.save(card);

    // Apply the money to the user's account
    String comment = Messages.getString(this.getClass(),
        "TopUpCardManager.TRANSACTION_COMMENT", cardNumber);

    // The account type comes from the account manager's top-up card setting, so the credit lands
    // in whichever user account that setting names.
    Account paymentAccount = accountManager.getUserAccount(user,
        accountManager.getUserAccountTypeForTopupCards());

    // Throws IllegalStateException, naming the user's display name, when the user has no account
    // of that type.
    Preconditions.checkState(paymentAccount != null, "Payment account for user does not exist: %s",
        user.getDisplayName());

    // Credits the card's full value as a TOPUP_CARD transaction, with a localised comment that
    // carries the card number.
    creditSourceManager.adjustBalance(paymentAccount, card.getValue(),
        AccountTransactionType.TOPUP_CARD, comment);

    return CardUseReponseEnum.SUCCESS;
  }

  @Override
  public void deleteBatch(String batchID) {
    // Counts the cards actually deleted, so the log entry reports the real number, which is zero
    // when the batch ID matches nothing.
    int numDeleted = 0;

    // Get all cards for the specified batch ID
    for (TopUpCard card : fetchBatch(batchID)) {
      logger.debug("Deleting card {} from batch {}", card.getCardNumber(), batchID);
      numDeleted++;

      topUpCardRepository.delete(card);
    }

    applicationLogManager.logInfo(this.getClass(),
        "TopUpCardManager.DELETED_BATCH", Integer.toString(numDeleted), batchID,
        getCurrentApplicationUser());
  }

  @Override
  public void deleteAllExpiredCards() {
    TopUpCardFilter filter = new TopUpCardFilter();
    filter.setExpired(true);
    filter.setUsed(false);

    // Passing -1 as start index and max results asks for every match with no paging. The filter
    // selects expired cards that are not used, so used cards are not deleted here even when they
    // have expired.
    List<TopUpCard> expired = topUpCardRepository.filteredFind(filter, null, false, -1, -1);

    for (TopUpCard card : expired) {
      logger.debug("Deleting expired card {}", card.getCardNumber());
      topUpCardRepository.delete(card);
    }

    applicationLogManager.logInfo(this.getClass(),
        "TopUpCardManager.DELETED_EXPIRED_CARDS");
  }

  @Override
  public void deleteAllUsedCards() {
    TopUpCardFilter filter = new TopUpCardFilter();
    // Only the used flag is set, so every used card is deleted, whether or not it has expired.
    filter.setUsed(true);

    List<TopUpCard> used = topUpCardRepository.filteredFind(filter, null, false, -1, -1);

    for (TopUpCard card : used) {
      logger.debug("Deleting used card {}", card.getCardNumber());
      topUpCardRepository.delete(card);
    }

    applicationLogManager.logInfo(this.getClass(),
        "TopUpCardManager.DELETED_ALL_USED_CARDS");
  }

  @Override
  public void expireBatch(String batchID) {
    int numExpired = 0;
    for (TopUpCard card : fetchBatch(batchID)) {
      logger.debug("Expiring card {} from batch {}", card.getCardNumber(), batchID);

      // Cards are expired and saved one at a time. Cards that are already expired are expired
      // again here, whereas expireCard rejects them.
      card.expireCard();

      topUpCardRepository.save(card);

      numExpired++;
    }

    applicationLogManager.logInfo(this.getClass(),
        "TopUpCardManager.EXPIRE_BATCH",
        Integer.toString(numExpired), batchID, getCurrentApplicationUser());
  }

  @Override
  public void expireCard(String cardNumber) {
    // Looks the card up through getTopUpCard, so the number is not normalised before the search.
    TopUpCard card = getTopUpCard(cardNumber);

    if (card != null) {
      if (card.isExpired()) {
        // A card that has already expired raises a ServiceException with a localised message.
        throw new ServiceException(
            Messages.getString(this.getClass(), "TopUpCardManager.CARD_ALREADY_EXPIRED"));
      }
      card.expireCard();
      topUpCardRepository.save(card);

      applicationLogManager.logInfo(this.getClass(),
          "TopUpCardManager.EXPIRE_CARD",
          getCurrentApplicationUser(), card.getCardNumber(), card.getBatchID());
    } else {
      // A missing card is only logged at debug level, and the caller gets no error.
      logger.debug("Can't expire card {} as card does not exist", cardNumber);
    }
  }

  /**
   * Fetches all cards for the specified batch ID.
   *
   * @param batchID The batch ID to search for
   */
  private List<TopUpCard> fetchBatch(String batchID) {
    TopUpCardFilter filter = new TopUpCardFilter();
    // Batch IDs are normalised the same way the import normalises them, so an ID typed with spaces
    // or in lower case still finds its cards.
    filter.setBatchID(formatNumber(batchID));

    return topUpCardRepository.filteredFind(filter, null, false, -1, -1);
  }

  @Override
  public ImportResponse importCardDefinitionFile(InputStream stream) {
    String line;
    int loaded = 0;
    String batchID = null;
    // Today's date with the time truncated. It is shared as the load date by every card in this
    // import.
    Date loadDate = DateTimeUtils.truncateTime(new Date());
    // Uses a fixed pattern with the US locale, so expiry dates parse the same way whatever the
    // server's locale is.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    try {
      BufferedReader in = detectEncodingAndCreateReader(stream);

      line = in.readLine();

      // An empty stream or any other header line rejects the whole file before any card is read.
      if (line == null || !CARD_DEFINITION_FILE_SCHEMA.equalsIgnoreCase(line)) {
        String msg = Messages.getString(this.getClass(),
            "TopUpCardManager.INVALID_IMPORT_FILE");

        throw new ServiceException(msg);
      }

      // Each row is saved as soon as it passes its checks, so rows before a failing row have
      // already been passed to save.
      while ((line = in.readLine()) != null) {

        // Clean up the data.
        String[] arr = line.split("\",\"");
        // Splitting on "," between quote marks and then removing every remaining quote turns
        // "A1","B7","5","x","y","z" into six bare fields. A blank or unquoted row stays as one
        // piece and fails the count check below.
        for (int i = 0; i < arr.length; i++) {
          arr[i] = arr[i].replaceAll("\"", "");
        }

        if (arr.length != 6) {
          String msg = Messages.getString(
              this.getClass(), "TopUpCardManager.INVALID_IMPORT_FILE");
          throw new ServiceException(msg);
        }

        // Only the card number, batch ID, numeric value and expiry date are read. Columns 3 and 5,
        // the display value and display date, are ignored.
        int cardNoIndex = 0;
        int batchIDIndex = 1;
        int valueNumberIndex = 2;
        int expDateIndex = 4;

        String cardNumber = formatNumber(arr[cardNoIndex]);

        // A bad expiry date raises ParseException, which is caught below. A bad number raises
        // NumberFormatException, which is not caught in this method.
        TopUpCard card = new TopUpCard(cardNumber, formatNumber(arr[batchIDIndex]),
            Double.parseDouble(arr[valueNumberIndex]), dateFormat.parse(arr[expDateIndex]),
            loadDate);

        // The batch ID of the first card must not belong to an existing batch.
        if (batchID == null) {
          // Only the first row's batch ID is checked against existing batches, and only that ID is
          // reported in the success log and message. Later rows are not compared with it.
          if (doesBatchExist(card.getBatchID())) {
            String msg = Messages.getString(this.getClass(),
                "TopUpCardManager.BATCH_ALREADY_EXISTS");

            throw new ServiceException(msg);
          }

          batchID = card.getBatchID();
        }

        // Rejects a card whose value is zero or negative, e.g. 0 or -5.
        if (Double.compare(card.getValue(), 0) <= 0) {
          String msg = Messages.getString(this.getClass(),
              "TopUpCardManager.BATCH_HAS_ZERO_VALUE_CARD");

          throw new ServiceException(msg);
        }

        topUpCardRepository.save(card);

        loaded++;
      }
    } catch (IOException e) {
      logger.error("IOException loading TopUp cards", e);

      String msg = Messages.getString(
          this.getClass(),
          "TopUpCardManager.IO_ERROR_LOADING_CARDS", e.getMessage());

      throw new ServiceException(msg);
    } catch (ParseException e) {
      logger.error("Date parse error loading TopUp cards", e);

      String msg = Messages
          .getString(this.getClass(), "TopUpCardManager.PARSE_ERROR_LOADING_CARDS",
              e.getMessage());

      throw new ServiceException(msg);
    }

    // Reached only when every row has passed. For a file with only a header line, loaded is 0 and
    // batchID stays null.
    applicationLogManager.logInfo(this.getClass(),
        "TopUpCardManager.SUCCESSFULLY_LOADED_CARDS",
        Integer.toString(loaded), batchID);

    String msg = Messages
        .getString(this.getClass(), "TopUpCardManager.SUCCESSFULLY_LOADED_CARDS",
            Integer.toString(loaded), batchID);
    return new ImportResponse(true, msg);
  }


  /**
   * Detects the encoding of this input stream, and creates a reader using the appropriate encoding.
   *
   * @param inStream the InputStream to create this reader for
   * @return a buffered reader that matches the detected encoding
   */
  private BufferedReader detectEncodingAndCreateReader(InputStream inStream) throws IOException {

    // The whole stream is buffered in memory so its bytes can be read twice: once to probe the
    // encoding and once by the returned reader.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    IOUtils.copy(inStream, baos);

    byte[] srcBytes = baos.toByteArray();

    // Detect what encoding the file is in by looking for zero bytes
    // near the start, as expected in UTF-16 text.
    int testBytes = Math.min(50, srcBytes.length);
    // Counts zero bytes in at most the first 50 bytes. ASCII text encoded as UTF-16 has a zero
    // byte in every character, while a CSV in a single-byte charset normally has none.
    int nullCount = 0;
    for (int i = 0; i < testBytes; i++) {
      if (srcBytes[i] == 0) {
        nullCount++;
      }
    }

    boolean isUTF16 = false;

    if (nullCount > 0) {
      logger.debug("Topup card file looks like UTF16. Found: {}"
          + " in the first: {} bytes.", nullCount, testBytes);

      // Likely UTF-16, try prefix with this encoding.
      try (BufferedReader br = new BufferedReader(new InputStreamReader(
              new ByteArrayInputStream(srcBytes), "UTF-16"))) {
        // Java's UTF-16 decoder follows a byte order mark and assumes big-endian without one. Zero
        // bytes alone are not enough: the decoded header must also match, otherwise the default
        // charset is used.
        String firstLine = br.readLine();

        if (firstLine != null && CARD_DEFINITION_FILE_SCHEMA.equalsIgnoreCase(firstLine)) {
          isUTF16 = true;
        } else {
          logger.debug("But doesn't start with our expected header,"
              + " might not be UTF-16, try default encoding: {}", Charset.defaultCharset());
        }

      } catch (UnsupportedEncodingException e) {
        // This is OK we'll be treated as not UTF-16
      }
    }

    // A fresh stream over the same bytes starts at the beginning, so the caller reads and checks
    // the header line again.
    ByteArrayInputStream stream = new ByteArrayInputStream(srcBytes);
    InputStreamReader reader = null;

    if (isUTF16) {
      try {
        reader = new InputStreamReader(stream, "UTF-16");
      } catch (UnsupportedEncodingException e) {
        // This is OK we'll be treated as not UTF-16.
      }
    }

    if (reader == null) {
      // Falls back to the platform default charset.
      reader = new InputStreamReader(stream);
    }

    return new BufferedReader(reader);
  }

  /**
   * Formats any object that is a large number, by removing any white spaces and casing it up so as
   * not to have to deal with user copy/paste problems, etc.
   *
   * @param number the large number token to format
   * @return the formatted number
   */
  private String formatNumber(String number) {
    // ensure no leading/trailing whitespace
    String r = StringUtils.trimToEmpty(number);
    // remove all whitespace in number
    r = r.replaceAll("\\s", "");
    // ensure card number is formatted correctly
    return LocaleUtils.upperCaseUSLocale(r);
  }

  private boolean doesBatchExist(String batchID) {
    // Fetches the full list of batch IDs and tests for an exact match, so the ID passed in must
    // already be normalised.
    return getBatchIDs().contains(batchID);
  }

  /**
   * Injects a account manager service.
   *
   * @param accountManager another manager
   */
  public void setAccountManager(AccountManager accountManager) {
    this.accountManager = accountManager;
  }

  /**
   * Injects the credit source manager used to adjust account balances.
   *
   * @param creditSourceManager use to do the balance adjustment
   */
  public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
    this.creditSourceManager = creditSourceManager;
  }

  /**
   * Injects a top up card repository manager service.
   *
   * @param topUpCardRepository top up card repository
   */
  public void setTopUpCardRepository(TopUpCardRepository topUpCardRepository) {
    this.topUpCardRepository = topUpCardRepository;
  }

  /**
   * Injects a user manager service.
   *
   * @param userManager another manager
   */
  public void setUserManager(UserManager userManager) {
    this.userManager = userManager;
  }

  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    // Like the other setters, this stores the collaborator without any check. A manager left unset
    // causes a NullPointerException the first time a method uses it.
    this.applicationLogManager = applicationLogManager;
  }
}
