package com.valtarex.plugin.utils.parser.intf;

import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.exception.AvTransParserException;

import java.util.Map;

/**
 * A parser builds request documents from maps and turns response documents back into maps.
 */
public interface ParserIntf {

  /**
   * Builds a request from named parts such as "paths", "action", "src" and "payload".
   */
  AvTransDocument createGetDocument(Map elements);

  /**
   * optionMap, when given, receives the option lists of the answer's parameters keyed by parameter
   * id.
   */
  Map parseGetResponse(AvTransDocument document, Map optionMap) throws AvTransParserException;
}
