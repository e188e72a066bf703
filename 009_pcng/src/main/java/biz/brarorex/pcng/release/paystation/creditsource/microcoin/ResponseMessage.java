/*
 * Wraps one fixed-width 18-character status reply from the coin and note terminal and reads its
 * fields by position. The constructor stores the text and validates it against a length and a
 * character pattern, throwing ProtocolException otherwise, so the getters can then cut single
 * characters out at the byte index held in Field. Count getters parse one digit each and flag
 * getters compare one character with a constant. hasCreditAdditions and toString are built only
 * from those getters.
 */
package biz.brarorex.pcng.release.paystation.creditsource.microcoin;

import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Data structure for holding a response message received from the terminal.
 * 
 */
public class ResponseMessage {

	/**
	 * Maps the single alarm character at index 16 to a constant; a space, which the pattern also
	 * allows, has no constant.
	 */
	public enum NoteReaderAlarm {
		Cheated ("C"), Rejected ("R"), Jammed ("J"), StackerFull ("F"), NoCommunications ("N");
		
		private String _fieldValue;

		private NoteReaderAlarm(String fieldValue) {
			_fieldValue = fieldValue;
		}
		
		/**
		 * Searches the constants in order and returns null for any unmatched value, including the
		 * blank alarm, which isNoteReaderAlarmActive reads as no alarm.
		 */
		public static NoteReaderAlarm valueOfField(String fieldValue) {
			for (NoteReaderAlarm alarm : values()) {
				if (alarm._fieldValue.equals(fieldValue)) {
					return alarm;
				}
			}
			return null;
		}
	}
	
	/**
	 * Each constant names one character position in the raw reply, so a reply is six coin counts,
	 * the yo-yo flag, the coin status, eight note counts, the note alarm and the note reader
	 * status.
	 */
	public enum Field {
		NumCoinsC1 (0),
		NumCoinsC2 (1),
		NumCoinsC3 (2),
		NumCoinsC4 (3),
		NumCoinsC5 (4),
		NumCoinsC6 (5),
		CoinValidatorYoYoAlarm (6),
		CoinValidatorStatus (7),
		NumNotesN1 (8),
		NumNotesN2 (9),
		NumNotesN3 (10),
		NumNotesN4 (11),
		NumNotesN5 (12),
		NumNotesN6 (13),
		NumNotesN7 (14),
		NumNotesN8 (15),
		NoteReaderAlarm (16),
		NoteReaderStatus (17);
		
		private int _byteIndex;

		private Field(int byteIndex) {
			_byteIndex = byteIndex;
		}

		public int getByteIndex() {
			return _byteIndex;
		}	
	}
	
	/**
	 * Checks the whole layout: a digit for each count, Y or space for the yo-yo flag, E or D for
	 * both status characters, and one alarm letter or a space. For example "000100 E00000000 E"
	 * matches.
	 */
	private static final Pattern RESPONSE_PATTERN =
		Pattern.compile("^\\d{6}[Y ][ED]\\d{8}[CRJFN ][ED]$");
	
	public static final int RESPONSE_LENGTH = 18;
	
	private static final String COIN_VALIDATOR_YO_YO_ALARM_ON = "Y";
	private static final String COIN_VALIDATOR_ENABLED = "E";
	private static final String NOTE_READER_ENABLED = "E";
	
	private String _rawMessage;

	public ResponseMessage(String rawMessage) throws ProtocolException {
		setRawMessage(rawMessage);
		validate();
	}
	
	private void validate() throws ProtocolException {
		if (getRawMessage() == null) {
			throw new ProtocolException("Message content was empty.");
		}
		// Checked before the pattern so that a wrong length gets its own message, even though the
		// pattern also fixes the length at 18.
		if (getRawMessage().length() != RESPONSE_LENGTH) {
			throw new ProtocolException("Response message content not of "
					+ "correct length (" + RESPONSE_LENGTH + ").");
		}
		Matcher m = RESPONSE_PATTERN.matcher(getRawMessage());
		if (!m.matches()) {
			throw new ProtocolException("Response message didn't match the "
					+ "expected format.");
		}		
	}
	
	/**
	 * Returns the one-character substring at the field's index; on a validated message every index
	 * from 0 to 17 is in range.
	 */
	public String getField(Field field) {
		if (field == null) return null;
		return getRawMessage().substring(field.getByteIndex(), 
				field.getByteIndex() + 1);
	}
	
	/**
	 * Maps indexes 0 to 7 onto the eight note count fields; since each count is one digit, the
	 * result lies between 0 and 9.
	 */
	public int getNumNotes(int noteIndex) {
		Field field;
		switch (noteIndex) {
			case 0: field = Field.NumNotesN1; break;
			case 1: field = Field.NumNotesN2; break;
			case 2: field = Field.NumNotesN3; break;
			case 3: field = Field.NumNotesN4; break;
			case 4: field = Field.NumNotesN5; break;
			case 5: field = Field.NumNotesN6; break;
			case 6: field = Field.NumNotesN7; break;
			case 7: field = Field.NumNotesN8; break;
			default: throw new IllegalArgumentException(
					"Note index " + noteIndex + " out of bounds.");
		}
		return Integer.valueOf(getField(field));
	}
	
	/**
	 * Maps indexes 0 to 5 onto the six coin fields; with "000100 E00000000 E", getNumCoins(3)
	 * reads the '1' at index 3 and returns 1.
	 */
	public int getNumCoins(int coinIndex) {
		Field field;
		switch (coinIndex) {
			case 0: field = Field.NumCoinsC1; break;
			case 1: field = Field.NumCoinsC2; break;
			case 2: field = Field.NumCoinsC3; break;
			case 3: field = Field.NumCoinsC4; break;
			case 4: field = Field.NumCoinsC5; break;
			case 5: field = Field.NumCoinsC6; break;
			default: throw new IllegalArgumentException(
					"Coin index " + coinIndex + " out of bounds.");
		}
		return Integer.valueOf(getField(field));
	}
	
	/**
	 * True as soon as any of the fourteen count digits is above zero; the example reply above
	 * returns true because of its single coin in position 3.
	 */
	public boolean hasCreditAdditions() {
		return (getNumNotes(0) > 0 || getNumNotes(1) > 0 || 
				getNumNotes(2) > 0 || getNumNotes(3) > 0 ||
				getNumNotes(4) > 0 || getNumNotes(5) > 0 ||
				getNumNotes(6) > 0 || getNumNotes(7) > 0 ||
				
				getNumCoins(0) > 0 || getNumCoins(1) > 0 || 
				getNumCoins(2) > 0 || getNumCoins(3) > 0 ||
				getNumCoins(4) > 0 || getNumCoins(5) > 0
				);
	}

	public boolean isCoinValidatorYoYoAlarmActive() {
		return getField(Field.CoinValidatorYoYoAlarm).equals(
				COIN_VALIDATOR_YO_YO_ALARM_ON);
	}
	
	public boolean isCoinValidatorEnabled() {
		return getField(Field.CoinValidatorStatus).equals(
				COIN_VALIDATOR_ENABLED);
	}
	
	public NoteReaderAlarm getNoteReaderAlarm() {
		return NoteReaderAlarm.valueOfField(getField(Field.NoteReaderAlarm));
	}

	public boolean isNoteReaderAlarmActive() {
		return getNoteReaderAlarm() != null;
	}
	
	public boolean isNoteReaderEnabled() {
		return getField(Field.NoteReaderStatus).equals(
				NOTE_READER_ENABLED);
	}

	public String getRawMessage() {
		return _rawMessage;
	}

	/**
	 * Only the constructor calls validate, so a string set here later is not checked and the
	 * getters read it as it is.
	 */
	public void setRawMessage(String rawMessage) {
		this._rawMessage = rawMessage;
	}
	
	/**
	 * Collects every count and flag through the getters and formats them in the short class-name
	 * prefix style.
	 */
	public String toString() {
		int[] numNotes = new int[] {getNumNotes(0), getNumNotes(1), 
				getNumNotes(2), getNumNotes(3), getNumNotes(4), getNumNotes(5), 
				getNumNotes(6), getNumNotes(7)};
		
		int[] numCoins = new int[] {getNumCoins(0), getNumCoins(1), 
				getNumCoins(2), getNumCoins(3), getNumCoins(4), getNumCoins(5)};
		
		ToStringBuilder tsb = new ToStringBuilder(this, 
				ToStringStyle.SHORT_PREFIX_STYLE);
		tsb.append("numNotes", numNotes);
		tsb.append("noteReaderAlarm", getNoteReaderAlarm());
		tsb.append("noteReaderEnabled", isNoteReaderEnabled());
		tsb.append("numCoins", numCoins);
		tsb.append("coinValidatorYoYoAlarm", isCoinValidatorYoYoAlarmActive());
		tsb.append("coinValidatorEnabled", isCoinValidatorEnabled());
		return tsb.toString();
	}
}
