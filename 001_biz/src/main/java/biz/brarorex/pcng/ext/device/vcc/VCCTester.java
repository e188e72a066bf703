/*
 * A hand-run test harness that drives a VCCConnection against a terminal at the host named by the
 * first program argument. main connects, sets vending timing and page prices, enables the copier
 * in debit mode, prints the terminal status and one account number read, then keeps prompting for
 * key presses. The other helpers each exercise one area: crashTest closes a connection from a
 * daemon thread while a blocking account read is in progress and then reconnects; the dispenser
 * methods query and dispense cards; the dialog helpers fill display buffer slots and show a dialog
 * box.
 */
package biz.brarorex.pcng.ext.device.vcc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.CardDispenserTerminationStatus;
import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.GraphicButton;
import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.KeypadMaskMode;
import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.PrintJobListMode;
import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.ScreenSaverMode;
import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.ScreenSaverScreen;
import biz.brarorex.pcng.ext.device.vcc.VCCTerminalCapabilities.TerminalType;

public class VCCTester
{
	/**
	 * Used only in crashTest, to log the failure of the second connection's account read.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(VCCTester.class);

	/**
	 * Shared source of random dialog button masks, body words and print job prices.
	 */
	public static final Random RANDOM = new Random();

	/**
	 * Every VCCConnection built here gets these two ports, as the reader port and the controller
	 * port.
	 */
	public static final int READER_PORT = 1234;
	public static final int CONTROLLER_PORT = 1235;

	/**
	 * Opens a connection, then a daemon thread closes it after 3 s while this thread is blocked in
	 * a 60 s account read. After a 10 s pause it repeats this with a second connection, and at the
	 * end it calls System.exit.
	 */
	private static void crashTest(final String controllerAddress)
			throws Exception
	{
		System.out.println("### making initial connection");
		final VCCConnection conn =
				new VCCConnection(controllerAddress, READER_PORT,
						CONTROLLER_PORT, null);
		doCrashConnectSequence(conn);

		runInBackground(() -> {
			try
			{
				Thread.sleep(3000L);
			}
			catch (final InterruptedException e1)
			{
			}
			System.out.println("### closing initial connection");
			conn.requestStop();
			conn.close();
		});

		// Closing the connection underneath this read can make it fail, so any exception is
		// ignored here.
		try
		{
			conn.retrieveAccountNumber(true, KeypadMaskMode.FullMasking, true,
					60);
		}
		catch (final Exception e)
		{
		}

		final long wait = 10 * 1000;
		System.out
				.println("### initial connection closed, wait for " + wait
						+ "ms before reconnect.");

		Thread.sleep(wait);

		System.out.println("### making second connection");
		final VCCConnection conn2 =
				new VCCConnection(controllerAddress, READER_PORT,
						CONTROLLER_PORT, null);
		doCrashConnectSequence(conn2);
		// The stopper waits 20 s, longer than the 10 s timeout given to the read on the next call,
		// so that read can time out on its own before the close.
		runInBackground(() -> {
			try
			{
				Thread.sleep(20000L);
			}
			catch (final InterruptedException e1)
			{
			}
			System.out.println("### requesting second connection to stop");
			conn2.requestStop();
			conn2.close();
		});
		try
		{
			conn2.retrieveAccountNumber(true, KeypadMaskMode.FullMasking, true,
					10);
		}
		catch (final Exception e)
		{
			logger.error("Error occurred: " + e.getMessage(), e);
		}

		// Exit status 0 ends the process even while the daemon stopper may still be sleeping.
		System.exit(0);

	}

	/**
	 * Both connections in crashTest go through this helper, so each starts with the same global
	 * control settings.
	 */
	private static void doCrashConnectSequence(final VCCConnection conn)
			throws IOException
	{
		conn.connect();
		conn.setGlobalControl(30, 40, true, 0);
	}

	/**
	 * Daemon threads cannot keep the JVM alive, so a stopper that is still sleeping never delays
	 * the exit.
	 */
	private static void runInBackground(final Runnable r)
	{
		final Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Polls getDispenserStatus(false) every 5 s with no end. Each failure is printed and the loop
	 * goes on.
	 */
	private static void testVCACardDispenser1(final VCCConnection conn)
	{
		while (true)
		{
			try
			{
				final VCADispenseCardStatus r =
						conn.getDispenserStatus(false);
				System.out.println("getDispenserStatus(false) returned " + r);
			}
			catch (final Exception e)
			{
				System.out.println("getDispenserStatus threw e=" + e);
				e.printStackTrace();
			}
			try
			{
				Thread.sleep(5000L);
			}
			catch (final InterruptedException e)
			{
			}
		}
	}

	/**
	 * Runs up to four steps in order: a status query with true, an optional long dispense with a
	 * 30 s timeout, an optional immediate dispense followed by a status check, and a final status
	 * query. Each step has its own catch, so a failure does not skip the steps after it.
	 */
	private static void testVCACardDispenser2(final VCCConnection conn,
			final boolean useLong, final boolean immediate, final int cardPrice,
			final int maxEscrow)
	{
		try
		{
			final VCADispenseCardStatus r =
					conn.getDispenserStatus(true);
			System.out.println("** getDispenserStatus(true) returned " + r);
		}
		catch (final Exception e)
		{
			System.out.println("getDispenserStatus threw e=" + e);
			e.printStackTrace();
		}

		final int timeOutSecs = 30;

		if (useLong)
		{
			try
			{
				final VCADispenseCardResponse status =
						conn.dispenseCardLong('C', timeOutSecs, cardPrice,
								maxEscrow);
				System.out.println("** dispenseCardLong(" + timeOutSecs + ","
						+ cardPrice + "," + maxEscrow + ") returned " + status);
			}
			catch (final Exception e)
			{
				System.out.println("** dispenseCardLong threw e=" + e);
				e.printStackTrace();
			}

		}
		if (immediate)
		{
			try
			{
				final VCADispenseCardResponse response =
						conn.dispenseCardImmediate(10);
				System.out.println("** dispenseCardImmediate() returned "
						+ response);
			}
			catch (final Exception e)
			{
				System.out.println("** dispenseCardImmediate threw e=" + e);
				e.printStackTrace();
			}

			try
			{
				final VCADispenseCardStatus status =
						conn.getDispenserStatus(false);
				System.out.println("** getDispenserStatus(false) returned "
						+ status);
			}
			catch (final Exception e)
			{
				System.out.println("** getDispenserStatus threw e=" + e);
				e.printStackTrace();
			}
		}

		try
		{
			final VCADispenseCardStatus r =
					conn.getDispenserStatus(false);
			System.out.println("** getDispenserStatus(false) returned " + r);
		}
		catch (final Exception e)
		{
			System.out.println("getDispenserStatus threw e=" + e);
			e.printStackTrace();
		}
	}

	private static void showVCACardDispenserEnums()
	{
		System.out.println("CardDispenserTerminationStatus.values()");
		final CardDispenserTerminationStatus[] values =
				CardDispenserTerminationStatus.values();
		// The printed index i matches each constant's position in values().
		for (int i = 0; i < values.length; i++)
		{
			System.out.println("  " + i + " : " + values[i]);
		}
	}

	/**
	 * The fixed method value 8 picks the case. By default maxEscrow is 100 * 100 = 10000; case 6
	 * lowers it to 100 / 2 = 50, below the card price. Every case ends in exit status 111.
	 */
	private static void testVCACardDispenser(final VCCConnection conn)
	{
		final int method = 8;
		final int cardPrice = 100;
		int maxEscrow = cardPrice * 100;
		switch (method)
		{
		case 1:
			testVCACardDispenser1(conn);
			break;
		case 2:
			testVCACardDispenser2(conn, true, true, 0, maxEscrow);
			break;
		case 3:
			testVCACardDispenser2(conn, true, false, 0, maxEscrow);
			break;
		case 4:
			testVCACardDispenser2(conn, false, true, 0, maxEscrow);
			break;
		case 5:
			testVCACardDispenser2(conn, true, false, cardPrice, maxEscrow);
			break;
		case 6:
			maxEscrow = cardPrice / 2;
			testVCACardDispenser2(conn, true, false, cardPrice, maxEscrow);
			break;
		case 7:
			testVCACardDispenser2(conn, false, true, 0, maxEscrow);
			break;
		case 8:
			showVCACardDispenserEnums();
			break;
		default:
			break;
		}
		System.out.println("Exiting ....");
		System.exit(111);
	}

	public static void main(final String[] args) throws Exception
	{
		// With no argument the host name stays empty.
		String hostName = "";

		if (args.length > 0)
		{
			hostName = args[0];
		}

		final VCCConnection conn =
				new VCCConnection(hostName, READER_PORT, CONTROLLER_PORT, null);
		conn.setMinimumCommandGapMillis(0);
		conn.connect();

		// Interfaces 1 and 2 get identical timing values.
		conn.setVendingInterfaceTiming(1, 5, 5, 50, 50);
		conn.setVendingInterfaceTiming(2, 5, 5, 50, 50);
		conn.loadPageSetPrice(new int[]
		{});

		final VCCCopierSessionResponse ecr =
				conn.enableCopierInDebitMode('C', 30, 100);

		System.out.println(ecr);

		final VCCTerminalStatus st = conn.getStatus();

		System.out.println(st);

		final VCCAccountNumber r =
				conn.retrieveAccountNumber(true, KeypadMaskMode.MaskAllButActive,
						true, 60);

		System.out.println(r);

		// Boolean.TRUE is auto-unboxed, so this loop only ends through an exception, calling the
		// 10-second key prompt again and again.
		while (Boolean.TRUE)
		{
			conn.waitForKeyPressImmediate("Choose COPY or PRINT", 10);
		}

		if (Boolean.TRUE)
			return;

		final List<String> strList = new ArrayList<String>();

		// Builds 60 entries, each "List item i " followed by 40 random lower-case letters.
		for (int i = 0; i < 60; i++)
		{
			strList.add("List item " + i + " " + RandomStringUtils
					.randomAlphabetic(40).toLowerCase());
		}

		conn.displayScreenSaver(ScreenSaverScreen.CardOnly,
				ScreenSaverMode.TouchOrCard, 60, 1, 1, 1);
		final VCCMultiSelectResponse dlr =
				conn.displayList("This is title", strList, 1, 4, 120);

		System.out.println("Response: " + dlr);

		while (System.currentTimeMillis() > 0)
		{
			final String s1 =
					conn.displayScreenSaver(ScreenSaverScreen.TouchOrCard,
							ScreenSaverMode.TouchOrCard, -1, 0, 0, 1);
			System.out.println("Result: " + s1);
		}
		while (System.currentTimeMillis() > 0)
		{
			VCCAccountNumber accountNumber =
					conn.retrieveAccountNumber(true, KeypadMaskMode.NoMasking,
							false, -1);

			// A null result means no response or a timeout; the loop simply asks again.
			if (accountNumber == null)
			{
				System.out.println("No response / timeout");
				continue;
			}

			System.out.println(accountNumber.getNumber());
		}

		if (System.currentTimeMillis() > 0)
			return;

		displayImmediateWithDelay(conn, 1, 1,
				"Not enough credit to print all jobs.", 10 * 1000);

		final int timeout = 10;
		while (System.currentTimeMillis() > 0)
		{
			displayRandomDialog(conn, timeout);
		}

		final int jobs = 0;
		for (int i = 0; i < jobs; i++)
		{
			conn.loadPrintJobBuffer(i, "Print job " + i + ","
					+ RandomStringUtils.randomAlphabetic(10), RANDOM.nextInt(10000),
					RANDOM.nextInt(10000));
		}

		/* Display the queue */
		final VCCMultiSelectResponse pjr =
				conn.displayPrintJobs(0, -1, 10000,
						PrintJobListMode.BalanceDisplayedChecksDisabled, 120);

		System.out.println("Response: " + pjr);

		conn.displayImmediate(1, "Hello, world! 1");
		Thread.sleep(10 * 1000);

		conn.close();
	}

	/**
	 * Slot 50 holds the title and is cleared. The text rows go into slots 51 onward, and those
	 * slot numbers become the dialog body. Returns the key that displayDialogBox reports.
	 */
	private static char displayImmediateWithDelay(final VCCConnection conn,
			final int font, final int buttons, final String text,
			final long delayMillis) throws IOException
	{
		conn.setDisplayBufferedData(50, "");
		final String[] rows = conn.splitForDisplay(text, 6);

		int entriesWithContent = 0;
		// Finds the last row that is not blank, so trailing blank rows are dropped but inner ones
		// are kept. For example, rows {"a", "", "b", "", ""} give 3.
		for (int i = rows.length - 1; i >= 0; i--)
		{
			if (StringUtils.isNotBlank(rows[i]))
			{
				entriesWithContent = i + 1;
				break;
			}
		}

		final int[] bodyIndexes = new int[entriesWithContent];
		for (int i = 0; i < entriesWithContent; i++)
		{
			conn.setDisplayBufferedData(51 + i, rows[i]);
			bodyIndexes[i] = 51 + i;
		}

		// Whole seconds, rounded down with a floor of 1: 10000 ms gives 10, and 500 ms gives 0,
		// which becomes 1.
		final int secsDelay = (int) Math.max(1L, delayMillis / 1000L);
		return conn.displayDialogBox(font, font, buttons, secsDelay, 50,
				bodyIndexes);
	}

	/**
	 * Each of the four button bits is set with even odds. An empty mask then gets bit 1 half the
	 * time, so the mask stays 0 with odds of 1/16 × 1/2 = 1/32.
	 */
	private static void displayRandomDialog(final VCCConnection conn,
			final int timeout) throws IOException
	{
		int buttons = 0;
		if (RANDOM.nextBoolean())
		{
			buttons |= 1;
		}
		if (RANDOM.nextBoolean())
		{
			buttons |= 2;
		}
		if (RANDOM.nextBoolean())
		{
			buttons |= 4;
		}
		if (RANDOM.nextBoolean())
		{
			buttons |= 8;
		}
		if (buttons == 0 && RANDOM.nextBoolean())
		{
			buttons |= 1;
		}

		final StringBuilder sb =
				new StringBuilder(180);

		final int bodyFont = 1;
		sb.append(bodyFont);
		// The body starts with the font digit, and each pass adds 2 to 9 letters plus a space. It
		// ends between 180 and 189 characters, since a pass begins at no more than 179 and adds at
		// most 10.
		while (sb.length() < 180)
		{
			sb.append(RandomStringUtils.randomAlphabetic(RANDOM.nextInt(8) + 2))
					.append(' ');
		}

		// The timeout in seconds goes in as milliseconds and displayImmediateWithDelay divides it
		// back, so 10 stays 10.
		final char key = displayImmediateWithDelay(conn, bodyFont, buttons,
				sb.toString(), timeout * 1000);

		System.out.println("Entered: " + key);
	}

	/**
	 * Reads the capabilities first, because the terminal type chooses the branch. A controller
	 * gets status, a debit copier session and page prices; any other terminal gets receipt texts,
	 * headers or footers for indexes 0 to 10, peripheral and cash acceptor status, and add-value
	 * mode. A key loop follows.
	 */
	@SuppressWarnings("unused")
	private static void doLotsaTests(final VCCConnection conn)
			throws IOException, InterruptedException
	{
		final VCCTerminalCapabilities capabilities =
				conn.getTerminalCapabilities();

		conn.displayImmediate(1, "");
		// Sets the pound sign as the currency symbol, with '.' as the separator and 2 decimals.
		conn.setCurrencyParameters('\u00a3', '.', 2);
		final char ch =
				conn.waitForKeyPressImmediateGraphic("", 30, 1,
						GraphicButton.PrintAndCopy);
		System.out.println("Key pressed: " + ch);
		conn.displayImmediate(1, "");
		final String[] versions = conn.getReaderVersion();
		System.out.println("Software version: " + versions[0] + ", "
				+ versions[1]);

		if (capabilities.getTerminalType() == TerminalType.VCCController)
		{
			final VCCTerminalStatus status = conn.getStatus();
			System.out.println("Status: " + status);

			final VCCCopierSessionResponse cr =
					conn.enableCopierInDebitMode('C', 120, 1234);
			System.out.println(cr);

			conn.loadPageSetPrice(new int[]
			{});
		}
		else
		{
			conn.setReceiptStrings("aaaa", "bbbb", "cccc", "ddddd");

			for (int i = 0; i <= 10; i++)
				conn.setReceiptHeaderFooter(i, "@");

			final VCAPeripheralStatus pstat = conn.getVCAPeripheralStatus();
			System.out.println("Peripheral status: " + pstat);

			final VCACashAcceptorStatus stat = conn.getVCAStatus();
			System.out.println("Status: " + stat);

			final VCAAddValueResponse resp =
					conn.enableAddValueMode('C', 10, 1234);
			System.out.println(resp);
		}

		conn.displayImmediate(1, "");
		conn.displayImmediate(2, "Please wait.........");

		Thread.sleep(2000);
		conn.setCurrencyParameters('+', '.', 2);
		conn.restoreDisplayIndex();

		while (Boolean.TRUE)
		{
			final char key = conn.waitForKeyPress2Lines(5, 6, 30);
			System.out.println("Key Code: " + key);
			// Key 0 and 'C' both lead into the account loop. Any other key is ignored and, after a
			// short pause, prompts again.
			if (key == (char) 0)
			{
				System.out.println("Nothing entered.");
			}
			else if (key == 'C')
			{
				System.out.println("Cancelled pressed.");
			}
			else
			{
				Thread.sleep(100);
				continue;
			}

			// The only way out of this loop is return, on account number "000"; a null read pauses
			// 500 ms and tries again.
			while (Boolean.TRUE)
			{
				final VCCAccountNumber acctNo =
						conn.retrieveAccountNumber(true, KeypadMaskMode.NoMasking,
								true, -1);

				if (acctNo == null)
				{
					System.out.println("No account entered.");
					Thread.sleep(500);
				}
				else
				{

					System.out.println("Entered account number: "
							+ acctNo.getNumber() + " Source: "
							+ acctNo.getSource().name());
					conn.displayImmediate(1, "You entered:");
					conn.displayImmediate(2, "" + acctNo.getNumber());

					Thread.sleep(2000);
					if (acctNo.getNumber().equals("000"))
					{
						System.out.println("000 indicates exit, done.");
						conn.displayImmediate(1, "Widgetco rulez.....");
						conn.displayImmediate(2, "");
						Thread.sleep(2000);

						conn.displayImmediate(1, "");
						conn.displayImmediate(2, "");
						return;
					}
				}
			}
		}
	}

	public static void doCharTest(final VCCConnection conn) throws Exception
	{
		final byte[] b = new byte[1];
		for (int i = 0; i < 256; i++)
		{
			Thread.sleep(500);
			b[0] = VCCProtocol.unsignedIntToByte(i);
			conn.displayImmediate(1, i + ": "
					+ VCCProtocol.toString(b));
		}

	}

}
