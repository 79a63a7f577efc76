/*
 * Logging entry points whose bodies are empty, so calls have no effect.
 */
package tw.melmemex.utils;

public class Logger {

  public static void log(String tag, String msg) {
  }
  public static void logDebug(String tag, String msg) {
  }
}
