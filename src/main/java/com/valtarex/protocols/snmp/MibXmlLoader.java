/*
 * Reads MIB definitions from XML with a SAX parser and registers each described object identifier
 * as a MibNode. A root element sets the MIB name, the module name and a base OID. Each nested node
 * element extends that OID by one sub-identifier, looks up or creates the node and records its
 * name, access type, read/write rights, type symbol and status. Child elements attach constraints,
 * indexes, symbols and description text to the innermost open node, tracked by nodeStack. The
 * matching end element restores the parent OID. Element and attribute names are compared against
 * entries of a decoded string table chosen by index.
 */
package com.valtarex.protocols.snmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class can load mib definitions from the xml file format.
 */
public class MibXmlLoader extends DefaultHandler {
     /**
      * Taken from the root element and passed to addMib on every node read afterwards.
      */
     private String mibName = null;
     private String moduleName = null;
     /**
      * OID of the innermost open node element, or the base OID when no node element is open; it
      * grows by one sub-identifier per node start and shrinks by one per node end.
      */
     private AsnObjectIdentifier currentOid = null;
     /**
      * Open MibNode objects, innermost last, parallel to the sub-identifiers appended to
      * currentOid; constraint, index, symbol and description elements all write to the last entry.
      */
     private ArrayList nodeStack = new ArrayList();
     /**
      * Null except between the start and end of a description element, so characters collects text
      * only inside that element.
      */
     private String textValue = null;

     /**
      * Built once at class initialisation: each literal passes through toXorChars and then
      * decodeString, and the handlers refer to the results only by index.
      */
     private final static String[] strings = new String[] { decodeString(toXorChars("")), 
                                                            decodeString(toXorChars("")), 
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 4
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 7
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 9
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 11
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 14
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 18
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 21
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 26
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 30
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")), // 35
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars("")),
                                                            decodeString(toXorChars(""))
     };

     /**
      * With the static flag clear, a directory loads every entry whose name ends with the suffix
      * at index 38 and then returns, so only a plain file reaches the final call.
      */
     public static void loadMib(File xmlFile) throws IOException {
          boolean loopBreakDisabled = AsnObject.loopBreakDisabled;
          if (xmlFile.isDirectory()) {
               File[] subFiles = xmlFile.listFiles();
               for (int i = 0; i < subFiles.length; i++) {
                    if (subFiles[i].getName().endsWith(strings[38])) {
                         // The stream overload closes each stream in its finally block, so none is
                         // left open here.
                         loadMib(new FileInputStream(subFiles[i]));
                    }
                    if (loopBreakDisabled) {
                         break;
                    }
               }
               if (!loopBreakDisabled) {
                    return;
               }
          }
          loadMib(new FileInputStream(xmlFile));
     }

     /**
      * A fresh handler is made per stream, so OID and stack state never carry over from one
      * document to the next.
      */
     public static void loadMib(InputStream inputStream) throws IOException {
          try {
               SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
               // external entities are not resolved
               saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               // With both entity features off, the parser does not fetch external general or
               // parameter entities named by the document.
               saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               SAXParser saxParser = saxParserFactory.newSAXParser();
               saxParser.parse(inputStream, new MibXmlLoader());
          } catch (ParserConfigurationException e) {
               e.printStackTrace();
               throw new IOException(e.toString());
          } catch (SAXException e) {
               e.printStackTrace();
               throw new IOException(e.toString());
          } finally {
               // Closes the stream on success and on failure alike, so a caller must not read it
               // again afterwards.
               inputStream.close();
          }
     }

     /**
      * Only loadMib creates instances, one per parse.
      */
     private MibXmlLoader() {
     }

     /**
      * Dispatches on the qualified name. While the flag is clear, each branch returns after
      * handling its element. A missing attribute gives getIndex a result of -1, and getValue then
      * returns null, which the null checks below depend on.
      */
     @Override
     public void startElement(String uri, String localName, String name, Attributes attributes) {
          // when the flag is set, the checks below run in turn instead of stopping at the first match
          boolean loopBreakDisabled = AsnObject.loopBreakDisabled;
          if (name.equals(strings[6])) {
               mibName = attributes.getValue(attributes.getIndex(strings[32]));

               String oidText = attributes.getValue(attributes.getIndex(strings[10]));
               moduleName = attributes.getValue(attributes.getIndex(strings[25]));

               // The OID text is split on the separator at index 31, and each part is parsed as a
               // decimal integer; a non-numeric part makes Integer.parseInt throw
               // NumberFormatException.
               String[] oidParts = oidText.split(strings[31]);

               int[] oid = new int[oidParts.length];

               for (int i = 0; i < oidParts.length; i++) {
                    oid[i] = Integer.parseInt(oidParts[i]);
                    if (loopBreakDisabled) {
                         break;
                    }
               }

               currentOid = new AsnObjectIdentifier(oid);
               if (!loopBreakDisabled) {
                    return;
               }
          }

          if (name.equals(strings[37])) {
               int subOid = Integer.parseInt(attributes.getValue(attributes.getIndex(strings[11])));

               int[] oidval = currentOid.getOidValue();
               int[] newOid = new int[oidval.length + 1];

               System.arraycopy(oidval, 0, newOid, 0, oidval.length);

               newOid[newOid.length - 1] = subOid;

               currentOid = new AsnObjectIdentifier(newOid);

               // getOrCreateNode returns the existing node for an OID that is already known, so
               // several documents describing the same OID all update one node.
               nodeStack.add(MibNode.getOrCreateNode(currentOid));

               MibNode node = (MibNode) nodeStack.get(nodeStack.size() - 1);

               node.addMib(mibName, moduleName);

               String symbol = attributes.getValue(attributes.getIndex(strings[32]));
               if (symbol != null) {
                    node.setName(symbol);
               }
               
               String access = attributes.getValue(attributes.getIndex(strings[12]));
               // Maps the access attribute to a numeric type code: table entries 37, 8, 23, 29,
               // 33, 16, 22, 13, 30 and 3 give 0, 1, 2, 3, 8, 9, 6, 7, 4 and 5. With the flag
               // clear, the first match leaves the block, and a value matching none of them
               // reaches the final else and gets 255.
               accessCheck:
               if (access != null) {
                    if (access.equals(strings[37])) {
                         node.setType(0);
                         if (!loopBreakDisabled) {
                              break accessCheck;
                         }
                    }
                    if (access.equals(strings[8])) {
                         node.setType(1);
                         if (!loopBreakDisabled) {
                              break accessCheck;
                         }
                    }
                    if (access.equals(strings[23])) {
                         node.setType(2);
                         if (!loopBreakDisabled) {
                              break accessCheck;
                         }
                    }
                    if (access.equals(strings[29])) {
                         node.setType(3);
                         if (!loopBreakDisabled) {
                              break accessCheck;
                         }
                    }
                    if (access.equals(strings[33])) {
                         node.setType(8);
                         if (!loopBreakDisabled) {
                              break accessCheck;
                         }
                    }
                    if (access.equals(strings[16])) {
                         node.setType(9);
                         if (!loopBreakDisabled) {
                              break accessCheck;
                         }
                    }
                    if (access.equals(strings[22])) {
                         node.setType(6);
                         if (!loopBreakDisabled) {
                              break accessCheck;
                         }
                    }
                    if (access.equals(strings[13])) {
                         node.setType(7);
                         if (!loopBreakDisabled) {
                              break accessCheck;
                         }
                    }
                    if (access.equals(strings[30])) {
                         node.setType(4);
                         if (!loopBreakDisabled) {
                              break accessCheck;
                         }
                    }
                    // This last test uses if/else rather than a labelled break, so its else branch
                    // is what catches every unmatched value.
                    if (access.equals(strings[3])) {
                         node.setType(5);
                         if (loopBreakDisabled) {
                              node.setType(255);
                         }
                    } else {
                         node.setType(255);
                    }
               }

               String rw = attributes.getValue(attributes.getIndex(strings[4]));
               // Entry 24 sets readable, entry 15 sets writeable and entry 35 sets both; any other
               // value leaves both flags unchanged.
               rwCheck:
               if (rw != null) {
                    if (rw.equals(strings[24])) {
                         node.setReadable(true);
                         if (!loopBreakDisabled) {
                              break rwCheck;
                         }
                    }
                    if (rw.equals(strings[15])) {
                         node.setWriteable(true);
                         if (!loopBreakDisabled) {
                              break rwCheck;
                         }
                    }
                    if (rw.equals(strings[35])) {
                         node.setReadable(true);
                         node.setWriteable(true);
                    }
               }

               String typeName = attributes.getValue(attributes.getIndex(strings[36]));
               if (typeName != null) {
                    node.setTypeSymbol(typeName);
               }

               String status = attributes.getValue(attributes.getIndex(strings[27]));
               // Maps status entries 1, 9, 7, 34 and 20 to codes 2, 1, 5, 4 and 3; an unmatched
               // value leaves the node's status untouched.
               statusCheck:
               if (status != null) {
                    if (status.equals(strings[1])) {
                         node.setStatus(2);
                         if (!loopBreakDisabled) {
                              break statusCheck;
                         }
                    }
                    if (status.equals(strings[9])) {
                         node.setStatus(1);
                         if (!loopBreakDisabled) {
                              break statusCheck;
                         }
                    }
                    if (status.equals(strings[7])) {
                         node.setStatus(5);
                         if (!loopBreakDisabled) {
                              break statusCheck;
                         }
                    }
                    if (status.equals(strings[34])) {
                         node.setStatus(4);
                         if (!loopBreakDisabled) {
                              break statusCheck;
                         }
                    }
                    if (status.equals(strings[20])) {
                         node.setStatus(3);
                    }
               }
               if (!loopBreakDisabled) {
                    return;
               }
          }

          // Starting from an empty string rather than null turns on text collection in characters
          // until the matching end element.
          if (name.equals(strings[14])) {
               textValue = "";
               if (!loopBreakDisabled) {
                    return;
               }
          }

          // Adds a single-value constraint to the innermost open node. A missing value attribute
          // becomes Integer.MIN_VALUE. With no node element open, nodeStack.get(-1) throws
          // IndexOutOfBoundsException, and the same holds for every child element below.
          if (name.equals(strings[17])) {
               MibNode node = (MibNode) nodeStack.get(nodeStack.size() - 1);

               String valString = attributes.getValue(attributes.getIndex(strings[0]));
               int val = Integer.MIN_VALUE;
               if (valString != null) {
                    val = Integer.parseInt(valString);
               }

               node.addConstraint(new IntMibConstraint(val));
               if (!loopBreakDisabled) {
                    return;
               }
          }

          // Missing bounds default to the full int range. For example, only a minimum of 0 gives a
          // range of 0 to Integer.MAX_VALUE.
          if (name.equals(strings[26])) {
               MibNode node = (MibNode) nodeStack.get(nodeStack.size() - 1);

               String minString = attributes.getValue(attributes.getIndex(strings[19]));
               int min = Integer.MIN_VALUE;
               if (minString != null) {
                    min = Integer.parseInt(minString);
               }

               String maxString = attributes.getValue(attributes.getIndex(strings[28]));
               int max = Integer.MAX_VALUE;
               if (maxString != null) {
                    max = Integer.parseInt(maxString);
               }

               node.addConstraint(new IntRangeMibConstraint(min, max));
               if (!loopBreakDisabled) {
                    return;
               }
          }

          if (name.equals(strings[18])) {
               MibNode node = (MibNode) nodeStack.get(nodeStack.size() - 1);

               String minString = attributes.getValue(attributes.getIndex(strings[19]));
               int min = Integer.MIN_VALUE;
               if (minString != null) {
                    min = Integer.parseInt(minString);
               }

               String maxString = attributes.getValue(attributes.getIndex(strings[28]));
               int max = Integer.MAX_VALUE;
               if (maxString != null) {
                    max = Integer.parseInt(maxString);
               }

               lengthCheck:
               {
                    // Type codes 6 and 7 come from the access mapping above, which runs in the
                    // node's own start element before any child element, so the access attribute
                    // decides whether a string or a byte-array length constraint is added.
                    if ((node.getType() == 6) ||
                          (node.getType() == 7)) {
                         node.addConstraint(new StringLengthMibConstraint(min, max));
                         if (!loopBreakDisabled) {
                              break lengthCheck;
                         }
                    }
                    node.addConstraint(new ByteArrayLengthMibConstraint(min, max));
               }
               if (!loopBreakDisabled) {
                    return;
               }
          }

          // The index attribute holds a full dotted OID rather than a sub-identifier. The
          // referenced node is fetched or created at once, so it may exist before its own node
          // element is read.
          if (name.equals(strings[5])) {
               MibNode node = (MibNode) nodeStack.get(nodeStack.size() - 1);

               String[] oidParts = attributes.getValue(attributes.getIndex(strings[21])).split(strings[31]);

               int[] indexOid = new int[oidParts.length];

               for (int i = 0; i < oidParts.length; i++) {
                    indexOid[i] = Integer.parseInt(oidParts[i]);
                    if (loopBreakDisabled) {
                         break;
                    }
               }

               node.addIndex(MibNode.getOrCreateNode(new AsnObjectIdentifier(indexOid)));
               if (!loopBreakDisabled) {
                    return;
               }
          }

          // Records a name and value pair on the innermost open node; either part is null when its
          // attribute is absent.
          if (name.equals(strings[2])) {
               MibNode node = (MibNode) nodeStack.get(nodeStack.size() - 1);

               node.addSymbol(attributes.getValue(attributes.getIndex(strings[32])), 
                              attributes.getValue(attributes.getIndex(strings[0])));
          }
     }

     @Override
     public void endElement(String uri, String localName, String name) {
          if (name.equals(strings[37])) {
               nodeStack.remove(nodeStack.size() - 1);

               int[] oidval = currentOid.getOidValue();
               int[] newCurrentOid = new int[oidval.length - 1];

               System.arraycopy(oidval, 0, newCurrentOid, 0, newCurrentOid.length);

               currentOid = new AsnObjectIdentifier(newCurrentOid);
               if (!AsnObject.loopBreakDisabled) {
                    return;
               }
          }

          // Stores the collected text on the innermost open node, then resets textValue to null so
          // text outside a description element is ignored.
          if (name.equals(strings[14])) {
               ((MibNode) nodeStack.get(nodeStack.size() - 1)).setDescription(textValue);
               textValue = null;
          }
     }

     /**
      * SAX may split one text run across several calls, so each chunk is appended rather than
      * assigned.
      */
     @Override
     public void characters(char[] ch, int start, int length) {
          if (textValue != null) {
               textValue = textValue + new String(ch, start, length);
          }
     }
     
     /**
      * Only a single-character string is changed, by XORing its one character with 0x21; a longer
      * or empty string is returned as its unchanged char array.
      */
     private static char[] toXorChars(String string) {
          char[] chars = string.toCharArray();

          if (chars.length == 1) {
               chars[0] ^=0x21;
          }

          return chars;
     }
     
     /**
      * XORs each character with a key chosen by its position modulo 5, from the cycle 0xa, 0x70,
      * 0x23, 0x25, 0x21. For example, position 7 gives 7 % 5 = 2 and uses 0x23. The input array is
      * overwritten in place, and the result is interned.
      */
     private static String decodeString(char[] characters) {
          String result = "";
          
          char[] temp = characters;

          for (int i = 0, 
                    n = temp.length; i < n; i++) {
               temp[i] = (char) ((int) temp[i] ^ ((i%5==0 ? 0xa : (i%5==1 ? 0x70 : (i%5==2 ? 0x23 : (i%5==3 ? 0x25 : 0x21))))));
          }
          
          result = new String(temp).intern();
          
          return result.intern();
     }
}
