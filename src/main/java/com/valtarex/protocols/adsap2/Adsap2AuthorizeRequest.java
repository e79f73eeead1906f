package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.PKIHelper;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Represents an Authorize Request Message.
 * 
 */

public class Adsap2AuthorizeRequest extends Adsap2Message
{
  private static final String[] authorizeStrings = new String[]{xorDecode(xorToChars("")), // 0
                                                                xorDecode(xorToChars("")), // 1
                                                                xorDecode(xorToChars("")), // 2
                                                                xorDecode(xorToChars("")), // 3
                                                                xorDecode(xorToChars("")), // 4
                                                                xorDecode(xorToChars("")), // 5
                                                                xorDecode(xorToChars("")), // 6
                                                                xorDecode(xorToChars("")), // 7
                                                                xorDecode(xorToChars("")), // 8
                                                                xorDecode(xorToChars("")), // 9
                                                                xorDecode(xorToChars("")), // 10
                                                                xorDecode(xorToChars("")), // 11
                                                                xorDecode(xorToChars("")), // 12
                                                                xorDecode(xorToChars("")), // 13
                                                                xorDecode(xorToChars("")), // 14
                                                                xorDecode(xorToChars("")), // 15
                                                                xorDecode(xorToChars("")), // 16
                                                                xorDecode(xorToChars("")), // 17
                                                                xorDecode(xorToChars("")), // 18
                                                                xorDecode(xorToChars("")), // 19
                                                                xorDecode(xorToChars("")), // 20
                                                                xorDecode(xorToChars("")), // 21
                                                                xorDecode(xorToChars("")), // 22
                                                                xorDecode(xorToChars("")), // 23
                                                                xorDecode(xorToChars("")), // 24
                                                                xorDecode(xorToChars("")), // 25
                                                                xorDecode(xorToChars("")), // 26
                                                                xorDecode(xorToChars("")), // 27
                                                                xorDecode(xorToChars("")), // 28
                                                                xorDecode(xorToChars("")), // 29
                                                                xorDecode(xorToChars("")), // 30
   };

  /**
   * Constructs an Adsap2AuthorizeRequest.
   * 
   * @param aFields
   *          Vector of Adsap2Message fields.
   * 
   */

  protected Adsap2AuthorizeRequest(Vector aFields)
  {
    super(4, aFields);
  }

  /**
   * Get the client session certificate.
   * 
   * @return X509Certificate representing client session.
   * @throws ExceptionRequestFailed On communication or certificate parsing failure.
   */
  public X509Certificate getSessionCertificate() throws ExceptionRequestFailed
  {
    return getFieldDataX509Cert(1);
  }

  /**
   * Get the client session certificate with fallback value.
   * 
   * @param defaultValue Fallback value if communication or certificate parsing fails.
   * @return X509Certificate representing client session.
   */
  public X509Certificate getSessionCertificate(X509Certificate defaultValue)
  {
    X509Certificate buffer = null;
    try
    {
      buffer = getSessionCertificate();
    }
    catch (ExceptionRequestFailed e)
    {
      Trace.logInfo(authorizeStrings[1], authorizeStrings[29]);
      buffer = defaultValue;
    }
    return buffer;
  }

  /**
   * Get username from request.
   * 
   * @return String representing username.
   * @throws ExceptionRequestFailed On communication failure.
   */

  public String getUsername() throws ExceptionRequestFailed
  {
    String result = null;
    if (isFieldAvailable(1))
    {
      X509Certificate cert = getSessionCertificate();
      result = PKIHelper.getCertificateSubjectCommonName(cert);
      if (result == null)
      {
        Trace.logInfo(authorizeStrings[1], authorizeStrings[30]);
        throw new ExceptionRequestFailed();
      }
    }
    else
      result = getFieldDataUTF(2);
    return result;
  }

  /**
   * Get username with fallback value from request.
   * 
   * @param defaultValue Fallback value if communication failed.
   * @return String representing username.
   */

  public String getUsername(String defaultValue)
  {
    String buffer = null;
    try
    {
      buffer = getUsername();
    }
    catch (ExceptionRequestFailed e)
    {
      Trace.logInfo(authorizeStrings[1], authorizeStrings[25]);
      buffer = defaultValue;
    }
    return buffer;
  }

  /**
   * Get password from request.
   * 
   * @return String representing password.
   * @throws ExceptionRequestFailed On communication failure.
   */

  public String getPassword() throws ExceptionRequestFailed
  {
    String result = null;
    if (isFieldAvailable(1))
    {
      X509Certificate cert = getSessionCertificate();
      try
      {
        result = PKIHelper.getCertificateExtensionUTFValue(cert, authorizeStrings[8]);
        if(result == null)
        {
          Trace.logInfo(authorizeStrings[1], authorizeStrings[9]);
          throw new ExceptionRequestFailed();
        }
      }
      catch (IOException e)
      {
        Trace.logInfo(authorizeStrings[1], authorizeStrings[3]);
        throw new ExceptionRequestFailed();
      }
    }
    else
      result = getFieldDataUTF(3);
    return result;
  }
  /**
   * Get password from request with fallback value.
   * 
   * @param defaultValue Fallback value if communication failed.
   * @return String representing password.
   */

  public String getPassword(String defaultValue)
  {
    String buffer = null;
    try
    {
      buffer = getPassword();
    }
    catch (ExceptionRequestFailed e)
    {
      Trace.logInfo(authorizeStrings[1], authorizeStrings[17]);
      buffer = defaultValue;
    }
    return buffer;
  }

  /**
   * Gets the session mode requested.
   * 
   * @return String representing session mode.
   * @throws ExceptionRequestFailed On parse or communication failure.
   */

  public String getSessionMode() throws ExceptionRequestFailed
  {
    String result = null;
    if (isFieldAvailable(1))
    {
      X509Certificate cert = getSessionCertificate();
      try
      {
        result = PKIHelper.getCertificateExtensionUTFValue(cert, authorizeStrings[2]);
        if(result == null)
        {
          Trace.logInfo(authorizeStrings[1], authorizeStrings[4]);
          throw new ExceptionRequestFailed();
        } 
      }
      catch (IOException e)
      {
        Trace.logInfo(authorizeStrings[1], authorizeStrings[3]);
        throw new ExceptionRequestFailed();
      }

    }
    else
      result = getFieldDataUTF(5);
    return result;
  }

  /**
   * Gets the session mode requested with fallback value.
   * 
   * @param defaultValue Fallback value if communication failed.
   * @return String representing session mode.
   */

  public String getSessionMode(String defaultValue)
  {
    String buffer = null;
    try
    {
      buffer = getSessionMode();
    }
    catch (ExceptionRequestFailed e)
    {
      Trace.logInfo(authorizeStrings[1], authorizeStrings[27]);
      buffer = defaultValue;
    }
    return buffer;
  }

  /**
   * Gets the Public Key requested.
   * 
   * @return PublicKey representing requested key.
   * @throws ExceptionRequestFailed On communication failure.
   */
  public PublicKey getPublicKey() throws ExceptionRequestFailed
  {
    return getFieldDataPublicKey(4);
  }

  /**
   * Gets the Public Key requested with fallback value.
   * 
   * @param defaultValue Fallback value if communication failed.
   * @return PublicKey representing requested key.
   */
  public PublicKey getPublicKey(PublicKey defaultValue)
  {
    PublicKey buffer = null;
    try
    {
      buffer = getPublicKey();
    }
    catch (ExceptionRequestFailed e)
    {
      Trace.logInfo(authorizeStrings[1], authorizeStrings[6]);
      buffer = defaultValue;
    }
    return buffer;
  }

  /**
   * Gets an individual address level string.
   * 
   * @param level AddressLevel index requested.
   * @return String representing the address at the specified level.
   * @throws ExceptionRequestFailed On an out-of-range level or retrieval failure.
   */

  public String getAddressLevel(int level) throws ExceptionRequestFailed
  {
    String result = null;
    if (level >= 0 && level < 128)
    {
      if (isFieldAvailable(1))
      {
        X509Certificate cert = getSessionCertificate();
        try
        {
          result = PKIHelper.getCertificateExtensionUTFValue(cert, authorizeStrings[18]
              + (128 + level));
          if(result == null)
          {
            Trace.logInfo(authorizeStrings[1], authorizeStrings[20] + level + authorizeStrings[19]);
            throw new ExceptionRequestFailed();
          }
        }
        catch (IOException e)
        {
          Trace.logInfo(authorizeStrings[1], authorizeStrings[3]);
          throw new ExceptionRequestFailed();
        }

      }
      else
        result = getFieldDataUTF(128 + level);
    }
    else
    {
      Trace.logError(authorizeStrings[1], authorizeStrings[21] + level + "");
      throw new ExceptionRequestFailed();
    }
    return result;
  }

  /**
   * Gets an individual address level string with fallback value.
   * 
   * @param level AddressLevel requested.
   * @param defaultValue Fallback value if communication failed.
   * @return String representing the address at the specified level.
   */

  public String getAddressLevel(int level, String defaultValue)
  {
    String buffer = null;
    try
    {
      buffer = getAddressLevel(level);
    }
    catch (ExceptionRequestFailed e)
    {
      Trace.logInfo(authorizeStrings[1], authorizeStrings[0]);
      buffer = defaultValue;
    }
    return buffer;
  }

  /**
   * Gets the address requested as an array of string for each level.
   * 
   * @return String array representing the address at each level.
   */

  public String[] getAddressLevels()
  {
    boolean singleMode = breakAfterFirst;
    String[] result = null;
    Vector buffer = new Vector();
    for (int index = 0; index < 128; index++)
    {
      String temp = getAddressLevel(index, null);
      if (temp != null || singleMode)
        buffer.add(temp);
      else
        break;
      if (singleMode)
        break;
    }
    Trace.logInfo(authorizeStrings[1], authorizeStrings[24] + buffer.size() + authorizeStrings[23]);
    if (buffer.size() > 0)
    {
      result = new String[buffer.size()];
      buffer.toArray(result);
    }
    return result;
  }

  /**
   * Gets the Authentication Token from the request.
   * 
   * @return Long representing the authentication token.
   * @throws ExceptionRequestFailed On communication failure.
   */
  public long getAuthenticationToken() throws ExceptionRequestFailed
  {
    long result = 0;
    if (isFieldAvailable(1))
    {
      X509Certificate cert = getSessionCertificate();
      try
      {
        String data = PKIHelper.getCertificateExtensionUTFValue(cert, authorizeStrings[22]);
        if(data == null)
        {
          Trace.logInfo(authorizeStrings[1], authorizeStrings[4]);
          throw new ExceptionRequestFailed();
        }
        result = Long.parseLong(data);
      }
      catch (IOException e)
      {
        Trace.logInfo(authorizeStrings[1], authorizeStrings[3]);
        throw new ExceptionRequestFailed();
      }
    }
    else
      result = getFieldDataLong(6);
    return result;
  }

  /**
   * Gets the Authentication Token from the request.
   * 
   * @param defaultValue Fallback value if communication failed.
   * @return Long representing the Authentication token.
   */
  public long getAuthenticationToken(long defaultValue)
  {
    long buffer = -1;
    try
    {
      buffer = getAuthenticationToken();
    }
    catch (ExceptionRequestFailed e)
    {
      Trace.logInfo(authorizeStrings[1], authorizeStrings[5]);
      buffer = defaultValue;
    }
    return buffer;
  }

  /**
   * Returns true if the Access rights are requested.
   * 
   * @return Boolean indicating whether access rights were requested.
   */
  public boolean areAccessRightsRequested()
  {
    boolean result = false;
    if (isFieldAvailable(127))
    {
      try
      {
        if ((getFieldDataShort(127) & 0x1) == 1)
          result = true;
      }
      catch (ExceptionRequestFailed e)
      {
        Trace.logInfo(authorizeStrings[1], authorizeStrings[26]);
      }
    }
    else
      result = false;
    return result;
  }

  /**
   * Returns true if the AuthenticationToken is requested.
   * 
   * @return Boolean indicating whether authentication token was requested.
   */
  public boolean isAuthenticationTokenRequested()
  {
    boolean result = false;
    if (isFieldAvailable(127))
    {
      try
      {
        if ((getFieldDataShort(127) & 0x2) == 2)
          result = true;
      }
      catch (ExceptionRequestFailed e)
      {
        Trace.logInfo(authorizeStrings[1], authorizeStrings[26]);
      }
    }
    else
      result = false;
    return result;
  }

  @Override
  public boolean isValid()
  {
    boolean result = true;
    if (isFieldAvailable(1))
    {
      if (getNumberOfFields() > 1)
      {
        Trace.logError(authorizeStrings[1], authorizeStrings[14]);
        result = false;
      }
    }
    else if (isFieldAvailable(2))
    {
      if (!isFieldAvailable(3) && !isFieldAvailable(4))
      {
        Trace.logError(authorizeStrings[1], authorizeStrings[13]);
        result = false;
      }
      if (isFieldAvailable(3) && isFieldAvailable(4))
      {
        Trace.logError(authorizeStrings[1], authorizeStrings[15]);
        result = false;
      }
    }
    else if (!isFieldAvailable(6))
    {
      Trace.logError(authorizeStrings[1], authorizeStrings[16]);
      result = false;
    }
    return result;
  }

  @Override
  public boolean isReplyValid(Adsap2Message reply)
  {
    boolean result = false;
    Trace.logInfo(authorizeStrings[1], authorizeStrings[11]);
    if (reply == null)
    {
      Trace.logError(authorizeStrings[1], authorizeStrings[10]);
      result = false;
    }
    else if (reply.getCommandId() != 132)
    {
      Trace.logError(authorizeStrings[1], authorizeStrings[12] + reply.getCommandId() + "");
      result = false;
    }
    else
      result = reply.isValid();
    return result;
  }

  public static Adsap2AuthorizeRequest createAuthorizeRequest(X509Certificate clientSessionTLSCert) throws ExceptionRequestFailed
  {
    // check parameters for validity
    if (clientSessionTLSCert == null)
    {
      Trace.logError(authorizeStrings[1], authorizeStrings[28]);
      throw new ExceptionRequestFailed();
    }
    // build temporary vector for fields
    Vector fields = new Vector();
    // client session certificate
    fields.add(MessageField.createMessageFieldX509Cert(1, clientSessionTLSCert));
    return new Adsap2AuthorizeRequest(fields);
  }

  public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, String password, String sessionMode, String[] addressLevels)
      throws ExceptionRequestFailed
  {
    boolean singleMode = breakAfterFirst;
    if (username == null || password == null || sessionMode == null || addressLevels == null || addressLevels.length <= 0
        || addressLevels.length > 128)
    {
      Trace.logError(authorizeStrings[1], authorizeStrings[7]);
      throw new ExceptionRequestFailed();
    }
    // build temporary vector for fields
    Vector fields = new Vector();
    // build username
    fields.add(MessageField.createMessageFieldUTF(2, username));
    // build password
    fields.add(MessageField.createMessageFieldUTF(3, password));
    // build sessionMode
    fields.add(MessageField.createMessageFieldUTF(5, sessionMode));
    // build addressLevels
    for (int index = 0; index < addressLevels.length; index++)
    {
      fields.add(MessageField.createMessageFieldUTF(128 + index, addressLevels[index]));
      if (singleMode)
        break;
    }
    return new Adsap2AuthorizeRequest(fields);
  }

  public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, PublicKey publicKey, String sessionMode, String[] addressLevels)
      throws ExceptionRequestFailed
  {
    boolean singleMode = breakAfterFirst;
    if (username == null || publicKey == null || sessionMode == null || addressLevels == null || addressLevels.length <= 0
        || addressLevels.length > 128)
    {
      Trace.logError(authorizeStrings[1], authorizeStrings[7]);
      throw new ExceptionRequestFailed();
    }
    // build temporary vector for fields
    Vector fields = new Vector();
    // build username
    fields.add(MessageField.createMessageFieldUTF(2, username));
    // build public key
    fields.add(MessageField.createMessageFieldPublicKey(4, publicKey));
    // build sessionMode
    fields.add(MessageField.createMessageFieldUTF(5, sessionMode));
    // build addressLevels
    for (int index = 0; index < addressLevels.length; index++)
    {
      fields.add(MessageField.createMessageFieldUTF(128 + index, addressLevels[index]));
      if (singleMode)
        break;
    }
    return new Adsap2AuthorizeRequest(fields);
  }

  public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, PublicKey publicKey, String sessionMode,
      boolean requestAccessRights, boolean requestAuthenticationToken, String[] addressLevels) throws ExceptionRequestFailed
  {
    boolean singleMode = breakAfterFirst;
    if (username == null || publicKey == null || sessionMode == null || addressLevels == null || addressLevels.length <= 0
        || addressLevels.length > 128)
    {
      Trace.logError(authorizeStrings[1], authorizeStrings[7]);
      throw new ExceptionRequestFailed();
    }
    // build temporary vector for fields
    Vector fields = new Vector();
    // build username
    fields.add(MessageField.createMessageFieldUTF(2, username));
    // build public key
    fields.add(MessageField.createMessageFieldPublicKey(4, publicKey));
    // build sessionMode
    fields.add(MessageField.createMessageFieldUTF(5, sessionMode));
    int tempVal = 0;
    if (requestAccessRights)
      tempVal |= 0x1;
    if (requestAuthenticationToken)
      tempVal |= 0x2;
    fields.add(MessageField.createMessageFieldShort(127, tempVal));

    // build addressLevels
    for (int index = 0; index < addressLevels.length; index++)
    {
      fields.add(MessageField.createMessageFieldUTF(128 + index, addressLevels[index]));
      if (singleMode)
        break;
    }
    return new Adsap2AuthorizeRequest(fields);
  }

  public static Adsap2AuthorizeRequest createAuthorizeRequest(long authenticationToken, String sessionMode, boolean requestAccessRights,
      boolean requestAuthenticationToken, String[] addressLevels) throws ExceptionRequestFailed
  {
    boolean singleMode = breakAfterFirst;
    if (sessionMode == null || addressLevels == null || addressLevels.length <= 0 || addressLevels.length > 128)
    {
      Trace.logError(authorizeStrings[1], authorizeStrings[7]);
      throw new ExceptionRequestFailed();
    }
    // build temporary vector for fields
    Vector fields = new Vector();
    // build authenticationToken
    fields.add(MessageField.createMessageFieldLong(6, authenticationToken));
    // build sessionMode
    fields.add(MessageField.createMessageFieldUTF(5, sessionMode));
    int tempVal = 0;
    if (requestAccessRights)
      tempVal |= 0x1;
    if (requestAuthenticationToken)
      tempVal |= 0x2;
    fields.add(MessageField.createMessageFieldShort(127, tempVal));
    // build addressLevels
    for (int index = 0; index < addressLevels.length; index++)
    {
      fields.add(MessageField.createMessageFieldUTF(128 + index, addressLevels[index]));
      if (singleMode)
        break;
    }
    return new Adsap2AuthorizeRequest(fields);
  }

  private static char[] xorToChars(String input)
  {
    char[] buffer = input.toCharArray();
    if(buffer.length == 1)
      buffer[0] ^= (byte)0x76;
    return buffer;
  }
  
  private static String xorDecode(char[] buffer)
  {
    for(int index = 0, len = buffer.length; index < len; index++)
    {
      int temp = buffer[index];
      int x = 0;
      switch(index%5)
      {
        case 0:
          x = 50;
          break;
        case 1:
          x = 26;
          break;
        case 2:
          x = 63;
          break;
        case 3:
          x = 88;
          break;
        case 4:
        default:
          x = 118;
          break;
      }
      buffer[index] = (char)(temp^x);
    }
    return new String(buffer).intern();
  }
}
