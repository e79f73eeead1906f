package com.valtarex.plugin.utils.parser.exception;

/**
 * Thrown when an avtrans document or payload cannot be read.
 */
public class ParseException extends Exception {

  /**
   * Checked, so every reading and conversion step must declare or wrap it.
   */
  public ParseException(String message) {
    super(message);
  }

  /**
   * The cause keeps the underlying JDOM or I/O error for logging.
   */
  public ParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
