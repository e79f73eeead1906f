package com.valtarex.plugin.utils.parser.exception;

import com.valtarex.plugin.common.exception.application.ApplicationException;

/**
 * Thrown when a parsed avtrans document cannot be turned into a map.
 */
public class AvTransParserException extends ApplicationException {

  /**
   * Extends ApplicationException, so callers catching ApplicationException also receive this.
   */
  public AvTransParserException(String message, Throwable cause) {
    super(message, cause);
  }
}
