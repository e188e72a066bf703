/*
 * Builds a printer control-panel window that lists the logged-in user's held print jobs fetched
 * from a server, shows details for the selected job, and offers buttons to refresh, release the
 * selected job, release all jobs, cancel the selected job and, in the large layout only, go back
 * home. The constructor builds a fixed node tree sized for either a small (640 wide) or large (800
 * wide) layout. _heldJobs and _radioButtonNode are the shared state, and the radio value serves as
 * an index into _heldJobs. refreshJobs reloads the list through the device session, rebuilds the
 * radio items and then calls updateDetail, which fills the detail labels from the selected job.
 * Results and busy-printer confirmations are shown by ShowMessage, which swaps the main panel out
 * of the main frame and back; entering the window restores the main panel and refreshes.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.hp.util.Reference;

import com.hp.chai.soe.SOE;

import hp.laserjet.cgui.BaseNode;
import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.BorderType;
import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.Color;
import hp.laserjet.cgui.Font;
import hp.laserjet.cgui.IButtonListener;
import hp.laserjet.cgui.IDataListener;
import hp.laserjet.cgui.IWindowListener;
import hp.laserjet.cgui.Image;
import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.PanelNode;
import hp.laserjet.cgui.Placement;
import hp.laserjet.cgui.RadioButtonNode;
import hp.laserjet.cgui.VerticalTightness;
import hp.laserjet.cgui.Window2Node;
import hp.laserjet.cgui.WindowNode;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * window for releasing held print jobs.
 */
class ReleaseProfile
extends Window2Node {

  /**
   * Package-visible so ShowMessage logs through the same logger.
   */
  final static Logger logger = Logger.getLogger(ReleaseProfile.class);

  /**
   * Header text is white and button text is black, both bold at size 13; these fonts are also
   * reused by ShowMessage.
   */
  static final Font HEADER_FONT = new Font("Default", 13, true, Color.White);
  static final Font BUTTON_FONT = new Font("Default", 13, true, Color.Black);
  /**
   * Both button images are loaded once per class, from the SOE shared-library directory, and every
   * button here and in ShowMessage uses them.
   */
  static final Image BUTTON_UP_IMAGE = new Image(SOE.getShlibDir() + "button_up.gif");
  static final Image BUTTON_DOWN_IMAGE = new Image(SOE.getShlibDir() + "button_down.gif");

  /**
   * Read from the window's title font right after super(), before any label initialiser below
   * runs, because every one of those initialisers reads it.
   */
  final Font _defaultFont;
  final DeviceSession _deviceSession;
  /**
   * Six captions in the fixed order document, user, pages, time, cost, client; updateDetail treats
   * them as a group, and index 5 is added to the detail panel only in the large layout.
   */
  final LabelNode[] _staticLabels;
  /**
   * Value labels on the same rows as the captions; they start empty and only updateDetail sets
   * their text.
   */
  final LabelNode _documentLabel, _userLabel, _pagesLabel, _timeLabel, _costLabel, _clientLabel;
  final RadioButtonNode _radioButtonNode;
  final LabelNode _noJobsLabel;
  final BorderNode _radioButtonFrame;
  /**
   * Jobs from the last successful refresh, in the order the server returned them; item i of the
   * radio list was built from element i, so the radio value indexes this list.
   */
  final List/*HeldPrintJob*/ _heldJobs = new Vector();

  /**
   * small picks the 640-wide layout over the 800-wide one; locale chooses the strings for every
   * caption and message.
   */
  ReleaseProfile(final ApplicationInstance applicationInstance,
                 final DeviceSession deviceSession,
                 final Locale locale,
                 final boolean small) {
    // The window is created with an empty title; the real title is set further down with
    // setWindowTitle.
    super("", 0);
    _defaultFont = getTitleFont();
    _deviceSession = deviceSession;
    // Captions sit at x=5 and step down 20 pixels from y=5 to y=105, each 70 wide, so the value
    // labels at x=75 line up beside them.
    _staticLabels = new LabelNode[] {
      new LabelNode("", 0){{
        setTitle(Message.getString(getClass(), locale, "ReleaseProfile.document", null) + ":", Placement.Left, 0, 0, _defaultFont);
        setPosition(5, 5);
        setSize(70, 20);
        setVolatile(true);
      }},
      new LabelNode("", 0){{
        setTitle(Message.getString(getClass(), locale, "ReleaseProfile.user", null) + ":", Placement.Left, 0, 0, _defaultFont);
        setPosition(5, 25);
        setSize(70, 20);
        setVolatile(true);
      }},
      new LabelNode("", 0){{
        setTitle(Message.getString(getClass(), locale, "ReleaseProfile.pages", null) + ":", Placement.Left, 0, 0, _defaultFont);
        setPosition(5, 45);
        setSize(70, 20);
        setVolatile(true);
      }},
      new LabelNode("", 0){{
        setTitle(Message.getString(getClass(), locale, "ReleaseProfile.time", null) + ":", Placement.Left, 0, 0, _defaultFont);
        setPosition(5, 65);
        setSize(70, 20);
        setVolatile(true);
      }},
      new LabelNode("", 0){{
        setTitle(Message.getString(getClass(), locale, "ReleaseProfile.cost", null) + ":", Placement.Left, 0, 0, _defaultFont);
        setPosition(5, 85);
        setSize(70, 20);
        setVolatile(true);
      }},
      new LabelNode("", 0){{
        setTitle(Message.getString(getClass(), locale, "ReleaseProfile.client", null) + ":", Placement.Left, 0, 0, _defaultFont);
        setPosition(5, 105);
        setSize(70, 20);
        setVolatile(true);
      }}
    };
    _documentLabel = new LabelNode("", 0){{
      setTitle("", Placement.Left, 0, 0, _defaultFont);
      setPosition(75, 5);
      // Value width is 120 in the small layout and 200 in the large one, which fits inside the
      // detail box widths of 205 and 285.
      setSize(small ? 120 : 200, 20);
      setVolatile(true);
    }};
    _userLabel = new LabelNode("", 0){{
      setTitle("", Placement.Left, 0, 0, _defaultFont);
      setPosition(75, 25);
      setSize(small ? 120 : 200, 20);
      setVolatile(true);
    }};
    _pagesLabel = new LabelNode("", 0){{
      setTitle("", Placement.Left, 0, 0, _defaultFont);
      setPosition(75, 45);
      setSize(small ? 120 : 200, 20);
      setVolatile(true);
    }};
    _timeLabel = new LabelNode("", 0){{
      setTitle("", Placement.Left, 0, 0, _defaultFont);
      setPosition(75, 65);
      setSize(small ? 120 : 200, 20);
      setVolatile(true);
    }};
    _costLabel = new LabelNode("", 0){{
      setTitle("", Placement.Left, 0, 0, _defaultFont);
      setPosition(75, 85);
      setSize(small ? 120 : 200, 20);
      setVolatile(true);
    }};
    _clientLabel = new LabelNode("", 0){{
      setTitle("", Placement.Left, 0, 0, _defaultFont);
      setPosition(75, 105);
      setSize(small ? 120 : 200, 20);
      setVolatile(true);
    }};
    // Job list the user picks from; its value is the index used by updateDetail and by the print
    // and cancel buttons.
    _radioButtonNode = new RadioButtonNode("", 0) {{
      setTitle("  " + Message.getString(getClass(), locale, "ReleaseProfile.printJobs", null),
               Placement.Left,
               VerticalTightness.NoLead,
               5, 0, HEADER_FONT);
      setPosition(0, 0);
      // Large size works out to 494 by 180 (800 - 306 = 494); the small size is 414 by 120.
      setSize(small ? 414 : (800 - 306), small ? 120 : 180);
      setVolatile(true);
      setItems(0, 0, 0, 1);
      // A one-item placeholder list is set so the node has items before any jobs arrive;
      // refreshJobs puts it back and hides the node whenever there are no jobs.
      setList(new String[] {"dummy"});
      // Each change of selection refreshes the detail box; any Throwable is logged and dropped so
      // it does not leave the listener.
      addDataListener(new IDataListener() {
        public void onValueUpdated(BaseNode source) {
          logger.debug("value=" + getValue());
          try {
            updateDetail();
          } catch (Throwable ex) {
            logger.error(ex, ex);
          }
        }
        public void onCommit(BaseNode source) {}
      });
    }};
    // Shown in the same panel as the radio list; refreshJobs makes exactly one of the two visible.
    _noJobsLabel = new LabelNode("", 0) {{
      setTitle(Message.getString(getClass(), locale, "ReleaseProfile.noJobs", null),
               Placement.Left, 0, 0, _defaultFont);
      setPosition(10, 10);
      setSize(small ? (640 - 204) : (800 - 306), 30);
      setVolatile(true);
    }};
    // White-filled frame around the list, 420 by 131 in the small layout and 500 by 191 in the
    // large one, a few pixels larger than the radio node it holds.
    _radioButtonFrame = new BorderNode("", 0) {{
      setTitle("", Placement.Left, 0, 0, _defaultFont);
      setPosition(5, 5);
      setSize(small ? 420 : (800 - 300), small ? 131 : 191);
      setBorderType(BorderType.Solid);
      setEdgeThickness(3);
      setBorderColor(Color.White);
      setFillColor(Color.White);
      setVolatile(true);
      addChild(new PanelNode("", 0) {{
        addChild(_radioButtonNode);
        addChild(_noJobsLabel);
      }});
    }};
    // Everything from here on is inside a catch of Throwable, so a failure while building is only
    // logged and leaves a partly built window.
    try {
      setHelp(true);
      setStart(false);
      setHome(true);
      setOkay(false, 0, 0);
      setHelpMsg(Message.getString(getClass(), locale, "ReleaseProfile.helpText", null));
      setWindowTitle(Message.getString(getClass(), locale, "ReleaseProfile.title", null),
                     Placement.Left, VerticalTightness.NoLead, 0, 0, HEADER_FONT);
      setVolatile(true);

      // Holders are needed because the button listeners are created inside the main panel's
      // initialiser, before mainPanel and mainFrame exist; their values are filled in once both
      // objects are built.
      final Reference mainFrameRef = new Reference();
      final Reference mainPanelRef = new Reference();
      // main panel
      final BaseNode mainPanel = new PanelNode("", 0, 1) {{
        setWindowTitle("", Placement.Left, 0, 0, _defaultFont);
        addChild(_radioButtonFrame);
        // detail box
        addChild(new BorderNode("", 0) {{
          // Detail box sits to the right of the list: x=430 and 205 wide in the small layout,
          // x=510 and 285 wide in the large one.
          setPosition(small ? 430 : (800 - 290), 5);
          setSize(small ? 205 : (800 - 515), small ? 131 : 191);
          setEdgeThickness(3);
          setBorderColor(Color.White);
          setFillColor(Color.White);
          addChild(new PanelNode("", 0) {{
            setWindowTitle("", Placement.Left, 0, 0, _defaultFont);
            addChild(_staticLabels[0]);
            addChild(_documentLabel);
            addChild(_staticLabels[1]);
            addChild(_userLabel);
            addChild(_staticLabels[2]);
            addChild(_pagesLabel);
            addChild(_staticLabels[3]);
            addChild(_timeLabel);
            addChild(_staticLabels[4]);
            addChild(_costLabel);
            // The client row is left out of the small layout; its labels still exist and
            // updateDetail keeps setting them.
            if (!small) {
              addChild(_staticLabels[5]);
              addChild(_clientLabel);
            }
          }});
        }});


        // refresh
        addChild(new ButtonNode("", 0) {{
          setTitle(Message.getString(getClass(), locale, "ReleaseProfile.refresh", null),
                   Placement.Centered, 0, 0, BUTTON_FONT);
          // The buttons form one row at y=145 (small) or y=205 (large), at x = 5, 160, 315 and
          // 470, with the large-only OK button at x=647.
          setPosition(5, small ? 145 : 205);
          setImages(BUTTON_UP_IMAGE, BUTTON_DOWN_IMAGE);
          addButtonListener(new IButtonListener() {
            public void onPress(ButtonNode source) {
              logger.debug("refresh");
              try {
                // A ConnectionException is logged as a failed job fetch and any other Throwable is
                // logged generically; neither is shown to the user.
                refreshJobs();
              } catch (ServerConnection.ConnectionException ex) {
                logger.error("can't retrieve jobs", ex);
              } catch (Throwable ex) {
                logger.error(ex, ex);
              }
            }
          });
        }});

        // ok (large only)
        if (!small) {
          // The OK button is added only in the large layout, so the small layout has no button for
          // this.
          addChild(new ButtonNode("", 0) {{
            setTitle(Message.getString(getClass(), locale, "ReleaseProfile.ok", null),
                     Placement.Centered, 0, 0, BUTTON_FONT);
            setPosition(647, 205);
            setImages(BUTTON_UP_IMAGE, BUTTON_DOWN_IMAGE);
            addButtonListener(new IButtonListener() {
              public void onPress(ButtonNode source) {
                logger.debug("ok");
                try {
                  returnToHomeScreen();
                } catch (Throwable ex) {
                  logger.error(ex, ex);
                }
              }
            });
          }});
        }

        // print
        addChild(new ButtonNode("", 0) {{
          setTitle(Message.getString(getClass(), locale, "ReleaseProfile.print", null),
                   Placement.Centered, 0, 0, BUTTON_FONT);
          setPosition(160, small ? 145 : 205);
          setImages(BUTTON_UP_IMAGE, BUTTON_DOWN_IMAGE);
          addButtonListener(new IButtonListener() {
            public void onPress(ButtonNode source) {
              // The release is wrapped in a Runnable so it can run at once or later as the OK
              // action of the busy-printer confirmation.
              final Runnable doPrint = new Runnable() {
                public void run() {
                  String message;
                  // The index check catches the empty case: with no jobs the list holds only the
                  // placeholder, so a value of 0 is not below a size of 0 and the user gets
                  // noJobSelected instead of a server call.
                  if (_radioButtonNode.getValue() < _heldJobs.size()) {
                    try {
                      // The map is final so the anonymous callback can fill it with putAll, and
                      // the code after the call can then read it.
                      final Map result = new HashMap();
                      _deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
                        public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
                          result.putAll(
                            serverConnection.releaseReleaseStationJob(_deviceSession.getLoggedInUsername(),
                              ((ServerConnection.HeldPrintJob) _heldJobs.get(_radioButtonNode.getValue())).printJobId));
                        }
                      });
                      // SUCCESS gives the queued message and NO_CREDIT the credit message. Any
                      // other status shows the server's statusMessage if it is not blank;
                      // otherwise it shows the generic error with the raw status appended after a
                      // colon, which reads "null" when the map has no status.
                      final String status = (String) result.get("status");
                      if ("SUCCESS".equals(status)) {
                        message = Message.getString(getClass(), locale, "ReleaseProfile.queuedMsg", null);
                      } else if ("NO_CREDIT".equals(status)) {
                        message = Message.getString(getClass(), locale, "ReleaseProfile.insufficientCredit", null);
                      } else if (StringUtils.isBlank((String) result.get("statusMessage"))) {
                          message = Message.getString(getClass(), locale, "ReleaseProfile.releaseError", null) + ": " + status;
                      } else {
                        message = (String) result.get("statusMessage");
                      }
                      // A ClientException or InterruptedException from this refresh is only
                      // logged, so the release result is still shown.
                      try {
                        refreshJobs();
                      } catch (ClientException ex) {
                        logger.error("can't retrieve jobs", ex);
                      } catch (InterruptedException ex) {
                        logger.error(ex, ex);
                      }
                    } catch (InterruptedException ex) {
                      // An interrupted call maps to the system-error text and a ClientException to
                      // the network-error text; in both cases the job list is not refreshed.
                      logger.error(ex, ex);
                      message = Message.getString(getClass(), locale, "ReleaseProfile.systemError", null);
                    } catch (ClientException ex) {
                      logger.error(ex, ex);
                      message = Message.getString(getClass(), locale, "ReleaseProfile.networkError", null);
                    }
                  } else {
                    logger.error("no print job selected");
                    message = Message.getString(getClass(), locale, "ReleaseProfile.noJobSelected", null);
                  }
                  // The result is shown with no OK action, so ShowMessage adds no buttons and
                  // removes it after its short timeout.
                  new ShowMessage(ReleaseProfile.this, mainFrameRef, mainPanelRef, small, locale).run(message, null);
                }
              };
              // When the device is busy printing and the session asks for it, a confirmation
              // appears first, and doPrint runs only if the user presses OK; Cancel or the timeout
              // drop the release.
              if (applicationInstance.isBusyPrinting() && _deviceSession.isShowBusyOnRelease()) {
                String busyMessage =
                    (String) deviceSession.getLookAndFeel().getCustomMessages().get("busy-on-release");
                // A blank custom text, or the word DEFAULT in any letter case, falls back to the
                // localized printerBusy string.
                if (StringUtils.isBlank(busyMessage) || busyMessage.equalsIgnoreCase("DEFAULT")) {
                  busyMessage = Message.getString(getClass(), locale, "ReleaseProfile.printerBusy", null);
                }
                new ShowMessage(ReleaseProfile.this, mainFrameRef, mainPanelRef, small, locale).run(busyMessage, doPrint);
              } else {
                doPrint.run();
              }
            }
          });
        }});

        // print all
        addChild(new ButtonNode("", 0) {{
          setTitle(Message.getString(getClass(), locale, "ReleaseProfile.printAll", null),
                   Placement.Centered, 0, 0, BUTTON_FONT);
          setPosition(315, small ? 145 : 205);
          setImages(BUTTON_UP_IMAGE, BUTTON_DOWN_IMAGE);
          addButtonListener(new IButtonListener() {
            public void onPress(ButtonNode source) {
              final Runnable doPrint = new Runnable() {
                public void run() {
                  String message;
                  // Release-all only checks that some job is listed; no selection is needed, and
                  // with an empty list the server is not called.
                  if (_heldJobs.size() == 0) {
                    logger.info("no jobs available for release");
                    message = Message.getString(getClass(), locale, "ReleaseProfile.noJobs", null);
                  } else {
                    try {
                      final Map result = new HashMap();
                      _deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
                        public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
                          // One call releases every held job for the logged-in user, and the
                          // status is mapped the same way as for a single release, with its own
                          // success text.
                          result.putAll(
                            serverConnection.releaseAllReleaseStationJobs(_deviceSession.getLoggedInUsername()));
                        }
                      });
                      final String status = (String) result.get("status");
                      if ("SUCCESS".equals(status)) {
                        message = Message.getString(getClass(), locale, "ReleaseProfile.queuedMsg2", null);
                      } else if ("NO_CREDIT".equals(status)) {
                        message = Message.getString(getClass(), locale, "ReleaseProfile.insufficientCredit", null);
                      } else if (StringUtils.isBlank((String) result.get("statusMessage"))) {
                          message = Message.getString(getClass(), locale, "ReleaseProfile.releaseError", null) + ": " + status;
                      } else {
                        message = (String) result.get("statusMessage");
                      }
                      try {
                        refreshJobs();
                      } catch (ClientException ex) {
                        logger.error("can't retrieve jobs", ex);
                      } catch (InterruptedException ex) {
                        logger.error(ex, ex);
                      }
                    } catch (InterruptedException ex) {
                      logger.error(ex, ex);
                      message = Message.getString(getClass(), locale, "ReleaseProfile.systemError", null);
                    } catch (ClientException ex) {
                      logger.error(ex, ex);
                      message = Message.getString(getClass(), locale, "ReleaseProfile.networkError", null);
                    }
                  }
                  new ShowMessage(ReleaseProfile.this, mainFrameRef, mainPanelRef, small, locale).run(message, null);
                }
              };
              // Unlike the single release, the busy confirmation here always uses the fixed
              // localized printerBusy2 text, with no look-and-feel override.
              if (applicationInstance.isBusyPrinting() && _deviceSession.isShowBusyOnRelease()) {
                new ShowMessage(ReleaseProfile.this, mainFrameRef, mainPanelRef, small, locale).run(
                    Message.getString(getClass(), locale, "ReleaseProfile.printerBusy2", null), doPrint);
              } else {
                doPrint.run();
              }
            }
          });
        }});

        // cancel job
        addChild(new ButtonNode("", 0) {{
          setTitle(Message.getString(getClass(), locale, "ReleaseProfile.cancelJob", null),
                   Placement.Centered, 0, 0, BUTTON_FONT);
          setPosition(470, small ? 145 : 205);
          setImages(BUTTON_UP_IMAGE, BUTTON_DOWN_IMAGE);
          addButtonListener(new IButtonListener() {
            // Cancel runs at once, with no busy check and no confirmation step.
            public void onPress(ButtonNode source) {
              String message;
              if (_radioButtonNode.getValue() < _heldJobs.size()) {
                try {
                  _deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
                    public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
                      serverConnection.cancelReleaseStationJob(_deviceSession.getLoggedInUsername(),
                                                               ((ServerConnection.HeldPrintJob) _heldJobs.get(_radioButtonNode.getValue())).printJobId);
                    }
                  });
                  // The confirmation is shown whenever the call returns without an exception,
                  // because the call gives back no status to check.
                  message = Message.getString(getClass(), locale, "ReleaseProfile.cancelConfirmation", null);
                  try {
                    refreshJobs();
                  } catch (ClientException ex) {
                    logger.error("can't retrieve jobs", ex);
                  } catch (InterruptedException ex) {
                    logger.error(ex, ex);
                  }
                } catch (InterruptedException ex) {
                  logger.error(ex, ex);
                  message = Message.getString(getClass(), locale, "ReleaseProfile.systemError", null);
                } catch (ClientException ex) {
                  logger.error(ex, ex);
                  message = Message.getString(getClass(), locale, "ReleaseProfile.networkError", null);
                }
              } else {
                logger.error("no print job selected");
                message = Message.getString(getClass(), locale, "ReleaseProfile.noJobSelected", null);
              }
              new ShowMessage(ReleaseProfile.this, mainFrameRef, mainPanelRef, small, locale).run(message, null);
            }
          });
        }});

        setVolatile(true);
      }};
      // Set before the main frame is built; the onEnter listener and every ShowMessage read the
      // main panel only through this holder.
      mainPanelRef.value = mainPanel;
      final BorderNode mainFrame =
        new BorderNode("", 0)
          {{
            setBorderType(BorderType.Solid);
            // Fill is light grey raised by 20 in each channel, and the border uses the same colour
            // so the edge does not show.
            Color color =
              new Color(Color.LightGray.getRed() + 20, Color.LightGray.getGreen() + 20, Color.LightGray.getBlue() + 20);
            setFillColor(color);
            setBorderColor(color);
            setEdgeThickness(0);
            setPosition(0, 0);
            // The frame covers the whole content area: 640 by 190 in the small layout, 800 by 250
            // in the large one.
            setSize(small ? 640 : 800, small ? 190 : 250);
            setVolatile(true);
          }};
      mainFrameRef.value = mainFrame;
      // Only the frame is added here; the main panel is first put into it by onEnter, so the frame
      // stays empty until the window is entered.
      addChild(new PanelNode("", 0, 1) {{
        addChild(mainFrame);
      }});

      // on entry, show the main panel again and reload the jobs
      addWindowListener(new IWindowListener() {
        public void onExit(WindowNode source) {
          logger.debug("onExit");
        }
        public void onEnter(WindowNode source) {
          logger.debug("onEnter");
          try {
            // Clears whatever the frame holds, such as a message left showing when the user went
            // away or the main panel itself, so the main panel is never added twice.
            for (Enumeration children = ((BorderNode) mainFrameRef.value).getChildrenEnum(); children.hasMoreElements();) {
              ((BorderNode) mainFrameRef.value).removeChild((BaseNode) children.nextElement());
            }
            mainFrame.addChild((BaseNode) mainPanelRef.value);
            // The list is fetched on every entry, so it reflects jobs that changed while the
            // window was away.
            refreshJobs();
            logger.debug("onEnter done");
          } catch (ServerConnection.ConnectionException ex) {
            logger.error("can't retrieve jobs", ex);
          } catch (Throwable ex) {
            logger.error(ex, ex);
          }
        }
      });
    } catch (Throwable ex) {
      logger.error(ex, ex);
    }
  }

  /**
   * Fetches the user's held jobs through the device session with the arguments 0 and 500, rebuilds
   * the radio items from the look-and-feel template and updates the detail box. A ClientException
   * or InterruptedException goes to the caller only after the finally block has reset the view to
   * its empty state.
   */
  void refreshJobs() throws ClientException, InterruptedException {
    // Set to true only after the server call returns normally, so the finally block can tell any
    // failure apart, including unchecked exceptions.
    boolean fetched = false;
    try {
    _deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
      public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
        // clear() runs before the fetch. If the fetch throws, the list and the radio list are both
        // shown empty until the next successful refresh.
        _heldJobs.clear();
        _heldJobs.addAll(serverConnection.getUserReleaseStationJobs(_deviceSession.getLoggedInUsername(), 0, 500));
        logger.debug(_heldJobs.size() + " held jobs");
      }
    });
    fetched = true;
    } finally {
      if (!fetched) {
        _heldJobs.clear();
        _radioButtonNode.setList(new String[] {"dummy"});
        _radioButtonNode.setVisible(false);
        _noJobsLabel.setVisible(true);
        updateDetail();
        _noJobsLabel.setDirty(true);
        _radioButtonNode.setDirty(true);
      }
    }
    // With no jobs, the placeholder item comes back, the radio list is hidden and the no-jobs
    // label is shown instead.
    if (_heldJobs.size() == 0) {
      _radioButtonNode.setList(new String[] {"dummy"});
      _radioButtonNode.setVisible(false);
      _noJobsLabel.setVisible(true);
    } else {
      String[] titles = new String[_heldJobs.size()];
      for (int i = 0; i < _heldJobs.size(); i++) {
        ServerConnection.HeldPrintJob job = (ServerConnection.HeldPrintJob) _heldJobs.get(i);
        // Each item is built from the look-and-feel template by plain text replacement. For
        // example, "%document% - %pages%" with a job "a.pdf" of 3 pages gives "a.pdf - 3". Tokens
        // that are not in the template are simply not used.
        String template = _deviceSession.getLookAndFeel().getReleaseListFormat();
          template = StringUtils.replace(template, "%document%", job.documentName);
          template = StringUtils.replace(template, "%user%", job.printedByUser);
          template = StringUtils.replace(template, "%pages%", String.valueOf(job.pages));
          // Time is formatted with the JVM default locale's short time style, not with the
          // window's locale.
          template = StringUtils.replace(template, "%time%", DateFormat.getTimeInstance(DateFormat.SHORT).format(job.time));
          template = StringUtils.replace(template, "%cost%", job.formattedCost);
          template = StringUtils.replace(template, "%client%", job.clientMachine);
          titles[i] = template;
      }
      _radioButtonNode.setList(titles);
      _radioButtonNode.setVisible(true);
      _noJobsLabel.setVisible(false);
    }
    // Called after the items change so the detail box matches the current selection, which may now
    // point past the end of a shorter list.
    updateDetail();
    // Marking both nodes dirty makes the changes in visibility and items get redrawn.
    _noJobsLabel.setDirty(true);
    _radioButtonNode.setDirty(true);
  }

  /**
   * Shows or hides all twelve detail labels together and fills the value labels from the selected
   * job; with no valid selection it keeps the old value texts but hides them.
   */
  void updateDetail() {
    // The second check guards against a selection left over from a longer list; for example, a
    // value of 4 after a refresh that returns 3 jobs hides the details instead of reading past the
    // end.
    boolean hasJobs = _heldJobs.size() > 0 && _radioButtonNode.getValue() < _heldJobs.size();
    for (int i = 0; i < _staticLabels.length; i++) {
      _staticLabels[i].setVisible(hasJobs);
      _staticLabels[i].setDirty(true);
    }
    _documentLabel.setVisible(hasJobs);
    _userLabel.setVisible(hasJobs);
    _pagesLabel.setVisible(hasJobs);
    _costLabel.setVisible(hasJobs);
    _timeLabel.setVisible(hasJobs);
    _clientLabel.setVisible(hasJobs);
    if (hasJobs) {
      ServerConnection.HeldPrintJob job = (ServerConnection.HeldPrintJob) _heldJobs.get(_radioButtonNode.getValue());
      // The document name is cut to its first 40 characters, so a 55-character name shows only 40,
      // while shorter names are shown in full; the list item built by refreshJobs keeps the whole
      // name.
      _documentLabel.setTitle(job.documentName.substring(0, Math.min(job.documentName.length(), 40)));
      _userLabel.setTitle(job.printedByUser);
      _pagesLabel.setTitle(String.valueOf(job.pages));
      _costLabel.setTitle(job.formattedCost);
      _timeLabel.setTitle(DateFormat.getTimeInstance(DateFormat.SHORT).format(job.time));
      _clientLabel.setTitle(job.clientMachine);
    }
    // The labels are marked dirty in both branches, so hiding them is redrawn as well.
    _documentLabel.setDirty(true);
    _userLabel.setDirty(true);
    _pagesLabel.setDirty(true);
    _costLabel.setDirty(true);
    _timeLabel.setDirty(true);
    _clientLabel.setDirty(true);
  }
}
