/*
 * Holds shared names: the library name, the log tag, and the game log and crash file names.
 */
package com.alralia.port;

/** Small shared constants for port-specific support and diagnostics. */
final class PortConfig {
  static final String LIBRARY = "risen";
  static final String LOG_TAG = "RIsen";
  static final String LOG_FILE = "risen.log";
  static final String CRASH_FILE = "risen-crash.txt";

  private PortConfig() {}
}
