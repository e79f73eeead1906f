/*
 * Models a certificate-clearing request that is expected to carry no fields and uses command id 2
 * in the Adsap2Message superclass. isValid fails when any field is present. isReplyValid accepts
 * only a non-null reply with command id 130 that passes its own isValid. Log text comes from a
 * static table built at class load through xorToChars and then xorDecode.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

import java.util.Vector;

/**
 * Represents a request to clear certificates.
 * 
 */
public class Adsap2ClearCertificatesRequest extends Adsap2Message
{
  /**
   * Filled during class initialization, so both helpers run before any constructor or log call.
   * Index 1 is the first Trace argument in every log call here.
   */
  private static final String[] clearCertificatesStrings = new String[] { xorDecode(xorToChars("")), // 0
                                                                          xorDecode(xorToChars("")), // 1
                                                                          xorDecode(xorToChars("")), // 2
                                                                          xorDecode(xorToChars("")), // 3
                                                                          xorDecode(xorToChars("")), // 4
                                                                        };

  /**
   * Constructs an Adsap2ClearCertificatesRequest.
   */

  protected Adsap2ClearCertificatesRequest()
  {
    super(2, null);
  }

  /**
   * Constructs an Adsap2ClearCertificatesRequest.
   * 
   * @param aFields
   *          Vector of Adsap2Message fields.
   */

  protected Adsap2ClearCertificatesRequest(Vector aFields)
  {
    // Any field supplied here makes isValid return false, because it rejects a field count above
    // zero.
    super(2, aFields);
  }

  @Override
  public boolean isValid()
  {
    boolean result = true;
    if (getNumberOfFields() > 0)
    {
      Trace.logError(clearCertificatesStrings[1], clearCertificatesStrings[0]);
      result = false;
    }
    return result;
  }

  @Override
  public boolean isReplyValid(Adsap2Message reply)
  {
    boolean result = false;
    Trace.logInfo(clearCertificatesStrings[1], clearCertificatesStrings[3]);
    // A null reply is checked first so getCommandId is never called on null. After that, only id
    // 130 reaches the reply's own isValid.
    if (reply == null)
    {
      Trace.logError(clearCertificatesStrings[1], clearCertificatesStrings[4]);
      result = false;
    }
    else if (reply.getCommandId() != 130)
    {
      Trace.logError(clearCertificatesStrings[1], clearCertificatesStrings[2] + reply.getCommandId() + "");
      result = false;
    }
    else
      result = reply.isValid();
    return result;
  }

  /**
   * Creates and returns an Adsap2ClearCertificatesRequest
   * 
   * @return Adsap2ClearCertificatesRequest Adsap2ClearCertificatesRequest.
   */

  public static Adsap2ClearCertificatesRequest createClearCertificatesRequest()
  {
    // Uses the constructor without fields, which is the form isValid accepts.
    return new Adsap2ClearCertificatesRequest();
  }
  private static char[] xorToChars(String input)
  {
    char[] buffer = input.toCharArray();
    // Only a one-character input gets this extra XOR with 0x1c; longer inputs pass through
    // unchanged.
    if(buffer.length == 1)
      buffer[0] ^= (byte)0x1c;
    return buffer;
  }
  
  private static String xorDecode(char[] buffer)
  {
    for(int index = 0, len = buffer.length; index < len; index++)
    {
      int temp = buffer[index];
      int x = 0;
      // The key repeats every five characters. For example, index 7 gives 7%5=2, so that character
      // is XORed with 99.
      switch(index%5)
      {
        case 0:
          x = 9;
          break;
        case 1:
          x = 121;
          break;
        case 2:
          x = 99;
          break;
        case 3:
          x = 120;
          break;
        case 4:
        default:
          x = 28;
          break;
      }
      buffer[index] = (char)(temp^x);
    }
    return new String(buffer).intern();
  }
}
