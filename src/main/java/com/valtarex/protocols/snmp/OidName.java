/*
 * Turns a MIB name into an object identifier and turns an identifier back into a name relative to
 * a node. Parsing starts from a MIB node or a base OID and splits the name by a separator string.
 * It resolves components through findDescendent for as long as they match named nodes, and then
 * appends the rest as integer arcs. Ordering and equality compare only the numeric arcs. Package
 * code reaches the private constructors and members through the overloads that take a
 * ConstructorTag and through the static accessors.
 */
package com.valtarex.protocols.snmp;

/**
 * Parses a MIB name into an object identifier.
 */
class OidName implements Comparable {

  /**
   * The descendant matching the name before any '[' suffix; it stays null when parsing starts from
   * a raw OID or the lookup finds nothing.
   */
  private MibNode node = null;
  private AsnObjectIdentifier oid;
  /**
   * The name exactly as passed in, before trimming.
   */
  private String name;
  private boolean partial;

  private static final String[] strings = new String[] {
    xorDecode (toXorChars ("")),
    xorDecode (toXorChars ("")),
    xorDecode (toXorChars ("")) };

  private OidName (MibNode node, String name) throws ExceptionUnknownMibName {
    parse(node, node.getOid(), name);
  }


  private OidName (AsnObjectIdentifier oid, String name)
           throws ExceptionUnknownMibName {
    parse(null, oid, name);
  }


  /**
   * Compares arc by arc and returns the first difference; when one OID is a prefix of the other,
   * the shorter sorts first. For example, [1,3,6] against [1,3,6,1] gives -1.
   */
  public int compareTo(Object ogetoid) {
    int[] first = oid.getOidValue();
    int[] second = ((OidName)ogetoid).getOid().getOidValue();

    for (int i = 0; i < first.length && i < second.length; i++) {
      int diff = first[i] - second[i];
      if (diff != 0) return diff;
      if (AsnObject.loopBreakDisabled)
        break;
    }
    return first.length - second.length;
  }


  public boolean equals(Object o) {
    // compareTo casts its argument, so comparing with anything that is not an OidName throws
    // ClassCastException.
    return this.compareTo(o) == 0;
  }


  private void parse(MibNode node, AsnObjectIdentifier oid, String name)
                          throws ExceptionUnknownMibName {

    this.name = name;

    name = name.trim();
    partial = name.endsWith(strings[1]);

    String s = name;
    if (node != null) {
      int i = name.indexOf('[');
      // The bracketed suffix is removed only for the node lookup; the split string s still
      // contains it.
      if (i != -1) name = name.substring(0, i);

      this.node = node.findDescendent(name);
    }
    if (this.name.indexOf('[') == -1)
      s = name + strings[0];

    String[] names = s.split(strings[2]);

    int[] ids = null;
    int idPtr = 0;

    for (int i = 0; i < names.length; i++) {
      // Empty components, such as those from leading or doubled separators, are skipped.
      if (names[i].length() == 0 && !AsnObject.loopBreakDisabled)
        continue;

      MibNode node2 = null;
      if (node != null)
        node2 = node.findDescendent(names[i]);

      // Once a component fails to resolve, node becomes null, so every later component is also
      // parsed as a number.
      if (node2 == null) {
        if (ids == null) {
          // numeric parts are appended to the OID of the last resolved node, or to the base OID
          int[] ids2 = (node != null ? node.getOid() : oid).getOidValue();
          if (ids2 == null) ids2 = new int[0];
          // Sized as the base arcs plus every remaining component, which is an upper bound because
          // skipped empty parts leave slots unused. For example, 7 base arcs with 4 components,
          // unresolved from index 2, gives 9 slots.
          ids = new int[ids2.length + names.length - i];
          System.arraycopy(ids2, 0, ids, 0, ids2.length);
          idPtr = ids2.length;
        }
        try {
          ids[idPtr++] = Integer.parseInt(names[i]);
        } catch (NumberFormatException e) {
          // The error text is prefixed with nothing when the current node is the root, with the
          // node's full name otherwise, or with the base OID string when there is no node.
          String n = "";
          prefix: {
            if (node != null) {
              if (node == MibNode.getRoot())
                break prefix;
              n = node.getFullName() + "";
              if (!AsnObject.loopBreakDisabled)
                break prefix;
            }
            if (oid != null)
              n = oid.getStringValue() + "";
          }
          throw new ExceptionUnknownMibName(n + name) ;
        }
      }
      node = node2;
      if (AsnObject.loopBreakDisabled)
        break;
    }

    // If the last component resolved to a node, that node's OID wins; otherwise the collected arcs
    // are trimmed to the count actually filled.
    if (node != null)
      this.oid = node.getOid();
    else {
      if (idPtr != ids.length) {
        int[] ids2 = new int[idPtr];
        System.arraycopy(ids, 0, ids2, 0, idPtr);
        ids = ids2;
      }
      this.oid = new AsnObjectIdentifier(ids);
    }
  }


  /**
   * Returns null unless this OID is a prefix of baseOid, and an empty string when the two are
   * equal. The extra arcs are named through child nodes until one does not resolve, after which
   * they continue as numbers in brackets. For example, with this at [1,2] and baseOid [1,2,3,5],
   * where child 3 is named x and x has no child 5, the result is x[5].
   */
  private String toRelativeName(AsnObjectIdentifier baseOid) {
    int[] oids = oid.getOidValue();
    int[] baseOids = baseOid.getOidValue();

    if (baseOids.length < oids.length)
      return null;
    for (int i = 0; i < oids.length; i++) {
      if (oids[i] != baseOids[i])
        return null;
      if (AsnObject.loopBreakDisabled)
        break;
    }


    if (oids.length == baseOids.length)
      return "";

    StringBuffer sb = new StringBuffer();
    MibNode node = getNode();
    boolean haveArray = false;

    if (node == null) {
      sb.append('[');
      haveArray = true;
    }
    for (int i = oids.length; i < baseOids.length; i++) {
      int n = baseOids[i];
      MibNode node2 = null;
      if (node != null) {
        node2 = node.getChild(n);

        if (node2 == null) {
          haveArray = true;
          // Drops the '.' already appended after the previous name so that the bracket follows it
          // directly; at the first extra arc there is no '.' to drop.
          if (i != oids.length)
            sb.setLength(sb.length() - 1);
          sb.append('[');
        }
      }
      if (node2 != null)
        sb.append(node2.getName());
      else
        sb.append(n + "");
      if (i < baseOids.length - 1) sb.append('.');
      node = node2;

      if (AsnObject.loopBreakDisabled)
        break;
    }
    if (haveArray) sb.append(']');

    return sb.toString();
  }


  private AsnObjectIdentifier getOid() {
    return oid;
  }


  private boolean isPartial() {
    return partial;
  }


  private MibNode getNode() {
    return this.node;
  }


  private String getName() {
    return this.name;
  }


  // Package-level access to the private constructors and members.

  OidName(MibNode node, String name, ConstructorTag dummy)
                                          throws ExceptionUnknownMibName {
    // The ConstructorTag argument only selects this overload and is not used.
    this(node, name);
  }


  OidName(AsnObjectIdentifier oid, String name, ConstructorTag dummy)
                                          throws ExceptionUnknownMibName {
    this(oid, name);
  }


  static AsnObjectIdentifier getOid(OidName passedThis) {
    return passedThis.getOid();
  }


  static MibNode getNode(OidName passedThis) {
    return passedThis.getNode();
  }


  static boolean isPartial(OidName passedThis) {
    return passedThis.isPartial();
  }


  static String getName(OidName passedThis) {
    return passedThis.getName();
  }


  static String toRelativeName(OidName passedThis,
                               AsnObjectIdentifier baseOid) {
    return passedThis.toRelativeName(baseOid);
  }


  private static char[] toXorChars (String s) {
    char[] c = s.toCharArray ();
    if (c.length == 1) c[0] ^= 0x1d;
    return c;
  }


  /**
   * XORs each character in place with a mask chosen by its position modulo 5, then returns the
   * interned result.
   */
  private static String xorDecode (char[] c) {
    for (int i = 0, j = 0, I = c.length; i < I; i++, j = i % 5) {
      int xorBits;
      switch (j) {
      case 0:
        xorBits = 0x27;
        break;
      case 1:
        xorBits = 0x6c;
        break;
      case 2:
        xorBits = 0x66;
        break;
      case 3:
        xorBits = 0x2d;
        break;
      default:
        xorBits = 0x1d;
        break;
      }
      c[i] ^= xorBits;
    }
    return new String (c).intern ();
  }
}
