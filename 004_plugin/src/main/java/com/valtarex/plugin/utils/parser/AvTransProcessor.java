package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.utils.parser.intf.ParserIntf;

import java.util.HashMap;
import java.util.Map;

/**
 * One processor per document kind; the kind "avtrans" is served by AvTransParser.
 */
public class AvTransProcessor {

  private static final Map<String, AvTransProcessor> processors = new HashMap<String, AvTransProcessor>();

  private final ParserIntf parser;

  private AvTransProcessor(ParserIntf parser) {
    this.parser = parser;
  }

  public static synchronized AvTransProcessor getInstance(String kind) {
    AvTransProcessor processor = processors.get(kind);
    if (processor == null) {
      if (!"avtrans".equals(kind)) {
        throw new IllegalArgumentException("no parser for " + kind);
      }
      processor = new AvTransProcessor(new AvTransParser());
      processors.put(kind, processor);
    }
    return processor;
  }

  public AvTransDocument createGetDocument(Map elements) {
    return parser.createGetDocument(elements);
  }

  public Map parseGetResponse(AvTransDocument document, Map optionMap) throws ApplicationException {
    return parser.parseGetResponse(document, optionMap);
  }
}
