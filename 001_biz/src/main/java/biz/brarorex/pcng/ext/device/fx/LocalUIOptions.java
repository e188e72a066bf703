/*
 * Holds one fixed set of local user-interface settings for a device: identity strings, a start URL
 * and screen, card and display switches, and two integer timings. All values are given once to the
 * constructor and then only read, through the getters or directly by same-package code, since the
 * fields are package-private.
 */
package biz.brarorex.pcng.ext.device.fx;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class LocalUIOptions {

  final String deviceGeneration;
  final boolean consoleEnabled;
  final int connectionTimeout;
  final boolean debugEnabled;
  final String initialScreen;
  final String deviceVendor;
  final boolean cardEnabled;
  final String deviceModel;
  final boolean lockInput;
  final boolean statusBar;
  final int cardHoldTime;
  final boolean toolBar;
  final String url;

  /**
   * Arguments are positional and their order differs from the field declaration order. With six
   * booleans and two ints among them, swapping two of the same type still compiles and silently
   * sets the wrong option. No argument is checked, so null strings are stored as given.
   */
  public LocalUIOptions(final String deviceVendor,
                        final String deviceModel,
                        final String deviceGeneration,
                        final String url,
                        final boolean cardEnabled,
                        final int cardHoldTime,
                        final boolean consoleEnabled,
                        final boolean debugEnabled,
                        final boolean lockInput,
                        final boolean statusBar,
                        final boolean toolBar,
                        final String initialScreen,
                        final int connectionTimeout) {
    this.deviceVendor = deviceVendor;
    this.deviceModel = deviceModel;
    this.deviceGeneration = deviceGeneration;
    this.url = url;
    this.cardEnabled = cardEnabled;
    this.cardHoldTime = cardHoldTime;
    this.consoleEnabled = consoleEnabled;
    this.debugEnabled = debugEnabled;
    this.lockInput = lockInput;
    this.statusBar = statusBar;
    this.toolBar = toolBar;
    this.initialScreen = initialScreen;
    this.connectionTimeout = connectionTimeout;
  }

  /**
   * Builds the text by reflection over every field, so a field added later shows up here without
   * changing this method; the format comes from the shared ObjectUtils style.
   */
  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
  }

  public boolean isToolBar() {
    return toolBar;
  }

  public String getInitialScreen() {
    return initialScreen;
  }

  public boolean isStatusBar() {
    return statusBar;
  }

  public boolean isLockInput() {
    return lockInput;
  }

  public boolean isDebugEnabled() {
    return debugEnabled;
  }

  public boolean isConsoleEnabled() {
    return consoleEnabled;
  }

  public boolean isCardEnabled() {
    return cardEnabled;
  }

  public String getUrl() {
    return url;
  }

  public int getCardHoldTime() {
    return cardHoldTime;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public String getDeviceGeneration() {
    return deviceGeneration;
  }

  public String getDeviceVendor() {
    return deviceVendor;
  }

  public String getDeviceModel() {
    return deviceModel;
  }
}
