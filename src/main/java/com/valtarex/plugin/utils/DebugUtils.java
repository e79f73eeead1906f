package com.valtarex.plugin.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns nested maps and lists into "path=value" lines for the logs.
 */
public class DebugUtils {

  /**
   * Lines follow the map's own iteration order. Keys are joined with dots and list positions go in
   * brackets, so {a={b=[1,2]}} gives "a.b[0]=1" and "a.b[1]=2".
   */
  public static List<String> flattenMapToList(Map map) {
    List<String> lines = new ArrayList<String>();
    flatten("", map, lines);
    return lines;
  }

  private static void flatten(String prefix, Object value, List<String> lines) {
    if (value instanceof Map) {
      Iterator i = ((Map) value).entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = (Map.Entry) i.next();
        // A top-level key takes no leading dot. Keys pass through String.valueOf, so a null key
        // prints as "null".
        flatten(prefix.length() == 0 ? String.valueOf(e.getKey()) : prefix + "." + e.getKey(), e.getValue(), lines);
      }
    } else if (value instanceof List) {
      List list = (List) value;
      for (int i = 0; i < list.size(); i++) {
        flatten(prefix + "[" + i + "]", list.get(i), lines);
      }
    } else {
      // A null leaf prints as "path=null". An empty map or list adds no line at all.
      lines.add(prefix + "=" + value);
    }
  }
}
