/*
 * Wraps an SSLSocket for one request and reply at a time in either role: performRequest sends a
 * message and reads and checks the answer, while processRequest reads a message, gives it with the
 * peer's address to a handler and writes the handler's reply. startSession must be called first,
 * because both paths read and write through the streams it opens. A second request while one is
 * running is rejected with an exception rather than made to wait.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/** Provides methods to service ADSAP2 requests. */
public class Adsap2Session {

  private SSLSocket socket = null;
  private OutputStream outputStream = null;
  private DataInputStream inputStream = null;
  /**
   * Set and cleared only under this object's lock through setRequestInProgress; each request path
   * clears it again in a finally block.
   */
  private boolean requestInProgress = false;

  public Adsap2Session(SSLSocket pSocket) {
    socket = pSocket;
  }

  /**
   * Started only when both streams exist; startSession sets them together.
   */
  public synchronized boolean isSessionStarted() {
    if (outputStream == null) {
      return false;
    }
    if (inputStream == null) {
      return false;
    }
    return true;
  }

  /**
   * Starts the session. The input and output streams of the socket are opened. If the session is
   * already started then an exception is thrown.
   */
  public synchronized void startSession() throws ExceptionRequestFailed, IOException {
    if (isSessionStarted()) {
      Trace.logError(obfuscatedStrings[1], obfuscatedStrings[0]);
      throw new ExceptionRequestFailed();
    }
    outputStream = socket.getOutputStream();
    inputStream = new DataInputStream(socket.getInputStream());
  }

  public synchronized boolean isRequestInProgress() {
    return requestInProgress;
  }

  /**
   * Passing true claims the flag and returns false if it is already held; passing false always
   * clears it and returns true.
   */
  private synchronized boolean setRequestInProgress(boolean pInProgress) {
    if (pInProgress) {
      if (isRequestInProgress()) {
        Trace.logError(Adsap2Session.obfuscatedStrings[1], Adsap2Session.obfuscatedStrings[13]);
        return false;
      }
      requestInProgress = true;
      if (!Adsap2Message.breakAfterFirst) {
        return true;
      }
    }
    requestInProgress = false;
    return true;
  }

  /**
   * A null message or a null serialization is rejected before any byte is written; flush pushes
   * the whole message to the peer at once.
   */
  private void sendMessage(Adsap2Message pMessage) throws ExceptionRequestFailed, IOException {
    if (pMessage == null) {
      Trace.logError(obfuscatedStrings[1], obfuscatedStrings[2]);
      throw new ExceptionRequestFailed();
    }
    byte[] data = pMessage.toByteArray();
    if (data == null) {
      Trace.logError(obfuscatedStrings[1], obfuscatedStrings[3]);
      throw new ExceptionRequestFailed();
    }
    outputStream.write(data);
    outputStream.flush();
  }

  /**
   * Framing and parsing happen in Adsap2Message.readMessage, on the stream opened by startSession.
   */
  private Adsap2Message receiveMessage() throws ExceptionRequestFailed, IOException {
    return Adsap2Message.readMessage(inputStream);
  }

  /**
   * Performs a request. The request is sent and the reply is read and validated. There are several
   * reasons that a request can fail: 1. the request is not valid. 2. another request is in
   * progress. 3. the reply is not valid. 4. there is an I/O exception. If a request fails then an
   * exception is thrown.
   */
  public Adsap2Message performRequest(Adsap2Message pRequest)
      throws ExceptionRequestFailed, IOException {
    Adsap2Message reply = null;
    // A null request is rejected before the flag is claimed, so there is nothing to release on
    // this path.
    if (pRequest == null) {
      Trace.logError(obfuscatedStrings[1], obfuscatedStrings[10]);
      throw new ExceptionRequestFailed();
    }
    if (!setRequestInProgress(true)) {
      Trace.logError(obfuscatedStrings[1], obfuscatedStrings[4]);
      throw new ExceptionRequestFailed();
    }
    try {
      // Validation sits inside the try, so an invalid request, an I/O error or a rejected reply
      // still clears the flag in the finally block.
      if (!pRequest.isValid()) {
        Trace.logError(obfuscatedStrings[1], obfuscatedStrings[8]);
        throw new ExceptionRequestFailed();
      }
      sendMessage(pRequest);
      reply = receiveMessage();
      if (!pRequest.isReplyValid(reply)) {
        Trace.logError(obfuscatedStrings[1],
            obfuscatedStrings[12] + pRequest.getCommandId()
                + obfuscatedStrings[9] + obfuscatedStrings[11] + reply.getCommandId() + "");
        throw new ExceptionRequestFailed();
      }
    } finally {
      setRequestInProgress(false);
    }
    return reply;
  }

  /**
   * Processes a request. A request handler is passed to an instance of Adsap2Session. If the request
   * handler fails then an exception is thrown.
   */
  public void processRequest(InterfaceAdsap2RequestHandler pRequestHandler)
      throws ExceptionRequestFailed, ExceptionNotSupported, IOException {
    // The flag is claimed before reading, so this session cannot start a performRequest while
    // waiting for a peer's message.
    Adsap2Message request = null;
    if (pRequestHandler == null) {
      Trace.logError(obfuscatedStrings[1], obfuscatedStrings[6]);
      throw new ExceptionRequestFailed();
    }
    if (!setRequestInProgress(true)) {
      Trace.logError(obfuscatedStrings[1], obfuscatedStrings[4]);
      throw new ExceptionRequestFailed();
    }
    try {
      request = receiveMessage();
      String clientAddress = socket.getInetAddress().getHostAddress();
      Trace.logInfo(obfuscatedStrings[1], obfuscatedStrings[5]);
      // The peer's IP address comes from the socket; a null reply from the handler makes
      // sendMessage throw ExceptionRequestFailed.
      Adsap2Message reply = pRequestHandler.handleRequest(clientAddress, request);
      Trace.logInfo(obfuscatedStrings[1], obfuscatedStrings[7]);
      sendMessage(reply);
    } finally {
      setRequestInProgress(false);
    }
  }

  /**
   * Built at class load through stringToChars and charsToString; the entries are used as log
   * messages and sources.
   */
  private static final String[] obfuscatedStrings = {
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")), charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars(""))};

  /**
   * Only a one-character string has its character XORed with 21 here; other lengths pass through
   * unchanged.
   */
  private static char[] stringToChars(final String pString) {
    final char[] obfuscated = pString.toCharArray();
    if (obfuscated.length == 1) {
      obfuscated[0] ^= 21;
    }
    return obfuscated;
  }

  /**
   * XORs each character in place with a key chosen by position mod 5 (72, 60, 127, 51, 21); for
   * example, index 9 gives 9 % 5 = 4 and key 21. The result is interned.
   */
  private static String charsToString(final char[] pMangledChars) {
    int charMod = 0;
    final char[] obfuscateChars = pMangledChars;
    for (int i = 0, limit = obfuscateChars.length; i < limit; ++i) {
      switch (i % 5) {
        case 0:
          charMod = 72;
          break;
        case 1:
          charMod = 60;
          break;
        case 2:
          charMod = 127;
          break;
        case 3:
          charMod = 51;
          break;
        default:
          charMod = 21;
          break;
      }
      obfuscateChars[i] ^= charMod;
    }
    return (new String(obfuscateChars)).intern();
  }
}
