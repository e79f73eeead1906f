package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.utils.parser.intf.ParserIntf;

import java.util.Map;

/**
 * The processor of a document kind; the one kind known, "avtrans", is served by AvTransParser.
 */
public class AvTransProcessor {

  /**
   * Shared by every caller and created on the first getInstance call.
   */
  private static AvTransProcessor avtrans;

  private final ParserIntf parser;

  private AvTransProcessor(ParserIntf parser) {
    this.parser = parser;
  }

  /**
   * The kind must be exactly "avtrans", with case significant. Any other kind throws
   * IllegalArgumentException.
   */
  public static synchronized AvTransProcessor getInstance(String kind) {
    if (!"avtrans".equals(kind)) {
      throw new IllegalArgumentException("no parser for " + kind);
    }
    if (avtrans == null) {
      avtrans = new AvTransProcessor(new AvTransParser());
    }
    return avtrans;
  }

  public AvTransDocument createGetDocument(Map elements) {
    return parser.createGetDocument(elements);
  }

  /**
   * The parser throws AvTransParserException, which is an ApplicationException, so this wider
   * clause passes it on unchanged.
   */
  public Map parseGetResponse(AvTransDocument document, Map optionMap) throws ApplicationException {
    return parser.parseGetResponse(document, optionMap);
  }
}
