package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.IpAddress;

/**
 * A variable binding: a MIB variable name together with its value.
 *
 * <pre>
 * VarBind ::=
 *         SEQUENCE {
 *                  name
 *                          ObjectName,
 *
 *                  value
 *                          ObjectSyntax
 *                 }
 * </pre>
 *
 * Integer values are handled as signed. <br>
 * Counter32, Gauge32 and TimeTicks values are handled as unsigned.
 */
public class VarBind {
  AsnObjectIdentifier oid = null;
  AsnObject value = new AsnNull();


  public VarBind() {
    setNullValue();
  }


  public VarBind (String name)
            throws ExceptionUnknownMibName,
                   ExceptionInvalidArgument {
    setName(name);
    setNullValue();
  }


  public VarBind (AsnObjectIdentifier oid, AsnObject value) {
    this.oid = oid;
    this.value = value;
  }


  /**
   * Returns the ASN syntax.
   */
  public int getSyntax () {
    return value.getSyntax();
  }


  /**
   * Returns the ASN object.
   */
  public AsnObject getAsnObject () {
    return value;
  }


  /**
   * Returns the fully qualified MIB variable name.
   */
  public String getName () {
    return Mib.OidToName(oid);
  }


  public String getRelativeName () {
    return Mib.OidToRelativeName(oid);
  }


  public AsnObjectIdentifier getOidName() throws ExceptionNoValue {
    if (oid == null) throw new ExceptionNoValue();
    return oid;
  }


  /**
   * Set the fully qualified MIB variable name.
   *
   * @param name <code>String</code> containing the fully qualified MIB variable
   *             name.
   */
  public void setName (String name)
            throws ExceptionUnknownMibName,
                   ExceptionInvalidArgument {
    if (null == name) throw new ExceptionInvalidArgument();
    oid = Mib.NameToOid (name);
  }


  public void setNullValue () {
    value = new AsnNull();
  }


  public int getIntegerValue ()
              throws ExceptionVarBindIncompatibleSyntax {
    switch (value.getSyntax()) {
    case 2: // INTEGER
      return ((AsnInteger32) value).getIntegerValue();
    default:
      throw new ExceptionVarBindIncompatibleSyntax(value.getSyntax());
    }
  }


  public void setIntegerValue (int intValue) {
    value = new AsnInteger32 (intValue);
  }


  public long getUnsignedValue ()
              throws ExceptionVarBindIncompatibleSyntax {

    switch (value.getSyntax()) {
    case 65: // Counter32
      return ((AsnCounter32) value).getUnsignedValue();

    case 66: // Gauge32
      return ((AsnGauge32) value).getUnsignedValue();

    case 67: // TimeTicks
      return ((AsnTimeTicks) value).getUnsignedValue();

    default:
      throw new ExceptionVarBindIncompatibleSyntax(value.getSyntax());
    }
  }


  /**
   * Set the value to the unsigned integer value provided.
   *
   * @param unsignedValue A long integer containing the value. The 64-bit
   *                      long is used to contain up to the 32 unsigned bits of data.
   */
  public void setUnsignedValue (
                          long unsignedValue,
                          int syntax)
            throws ExceptionVarBindInvalidSyntax {

    unsignedValue &= 0x00000000FFFFFFFFL;

    switch(syntax) {
    case 65: // Counter32
      value = new AsnCounter32(unsignedValue);
      break;

    case 66: // Gauge32
      value = new AsnGauge32(unsignedValue);
      break;

    case 67: // TimeTicks
      value = new AsnTimeTicks(unsignedValue);
      break;

    default:
      throw new ExceptionVarBindInvalidSyntax(syntax);
    }
  }


  public String getStringValue ()
              throws ExceptionVarBindIncompatibleSyntax {

    if (value == null)
      return "";

    switch (value.getSyntax()) {
    case 2: // INTEGER
      return ((AsnInteger32) value).getStringValue();

    case 4: // OCTET STRING
      return ((AsnOctetString) value).getStringValue();

    case 6: // OBJECT IDENTIFIER
      return ((AsnObjectIdentifier) value).getStringValue();

    case 65: // Counter32
      return ((AsnCounter32) value).getStringValue();

    case 66: // Gauge32
      return ((AsnGauge32) value).getStringValue();

    case 67: // TimeTicks
      return ((AsnTimeTicks) value).getStringValue();

    case 64: // IpAddress
      return ((AsnIpAddress) value).getStringValue();

    case 5: // NULL
      return ((AsnNull) value).getStringValue();

    default:
      throw new ExceptionVarBindIncompatibleSyntax(value.getSyntax());
    }
  }


  public byte[] getOctetStringValue ()
              throws ExceptionVarBindIncompatibleSyntax {

    switch (value.getSyntax()) {
    case 4: // OCTET STRING
      return ((AsnOctetString) value).getOctetStringValue();

    default:
      throw new ExceptionVarBindIncompatibleSyntax(value.getSyntax());
    }
  }


  public void setOctetStringValue (byte[] bytes) {

    if (bytes == null)
      bytes = new byte[0];
    value = new AsnOctetString(bytes);
  }


  public void setStringValue (String stringValue) {
    value = new AsnOctetString(stringValue);
  }


  /**
   * Parses the string as a value of the given syntax. Any failure, including
   * an unknown syntax, is reported as <code>ExceptionAsnBadValue</code>.
   */
  public void setStringValue (
                          String stringValue,
                          int syntax)
            throws ExceptionAsnBadValue,
                   ExceptionVarBindInvalidSyntax {
    try {
      switch(syntax) {
      case 64: // IpAddress
        value = new AsnIpAddress(stringValue);
        break;

      case 2: // INTEGER
        value = new AsnInteger32(stringValue);
        break;

      case 4: // OCTET STRING
        value = new AsnOctetString(stringValue);
        break;

      case 6: // OBJECT IDENTIFIER
        value = Mib.NameToOid(stringValue);
        break;

      case 65: // Counter32
        value = new AsnCounter32(stringValue);
        break;

      case 66: // Gauge32
        value = new AsnGauge32(stringValue);
        break;

      case 67: // TimeTicks
        value = new AsnTimeTicks(stringValue);
        break;

      case 5: // NULL
        value = new AsnNull();
        break;

      default:
        throw new ExceptionVarBindInvalidSyntax(syntax);
      }
    } catch (Exception e) {
      throw new ExceptionAsnBadValue();
    }
  }


  public IpAddress getIpAddressValue ()
              throws ExceptionVarBindIncompatibleSyntax,
                     ExceptionInvalidArgument {

    switch (value.getSyntax()) {
    case 64: // IpAddress
      return new IpAddress(((AsnIpAddress) value).getIpAddressValue());

    default:
      throw new ExceptionVarBindIncompatibleSyntax(value.getSyntax());
    }
  }


  public void setIpAddressValue (IpAddress ipAddressValue)
                                          throws ExceptionInvalidArgument {

    if (ipAddressValue == null) throw new ExceptionInvalidArgument();
    byte[] bytes = ipAddressValue.getBytes();

    if (bytes.length != 4)
      throw new ExceptionInvalidArgument();
    value = new AsnIpAddress(bytes);
  }


  public int[] getOidValue ()
              throws ExceptionVarBindIncompatibleSyntax {
    switch (value.getSyntax()) {
    case 6: // OBJECT IDENTIFIER
      return ((AsnObjectIdentifier) value).getOidValue();

    default:
      throw new ExceptionVarBindIncompatibleSyntax(value.getSyntax());
    }
  }


  public void setOidValue (int[] oidValue)
                                throws ExceptionInvalidArgument {

    if (oidValue == null) throw new ExceptionInvalidArgument();
    value = new AsnObjectIdentifier(oidValue);
  }


  /**
   * Copy the value and name from the source to this VarBind.
   */
  public void copyFrom (VarBind source)
                                 throws ExceptionRequestFailed {

    if (source == null) throw new ExceptionRequestFailed();

    try {
      setName(source.getName());
      setStringValue(source.getStringValue(), source.getSyntax());
    } catch (Exception e) {
      throw new ExceptionRequestFailed();
    }
  }
}
