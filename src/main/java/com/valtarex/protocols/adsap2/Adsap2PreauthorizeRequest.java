/*
 * Preauthorize request (command 3) that carries one session certificate in field 1.
 * createPreauthorizeRequest builds it from a non-null certificate, and isValid checks that field 1
 * is present. isReplyValid accepts a reply only if its command id is 131 and its own isValid
 * passes; for a reply built by readMessage that check is Adsap2PreauthorizeReply.isValid.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2PreauthorizeRequest extends Adsap2Message
{
   // masked log texts, decoded when the class is loaded
   private static final String[] STRINGS = {decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask(""))};

   protected Adsap2PreauthorizeRequest(Vector fields)
   {
      super(3, fields);
   }

   /**
    * A missing field, or one that does not read as a certificate, throws ExceptionRequestFailed
    * from the base lookup.
    */
   public X509Certificate getSessionCertificate() throws ExceptionRequestFailed
   {
      return super.getFieldDataX509Cert(1);
   }

   /**
    * Checks only that field 1 is present, not that it reads as a certificate.
    */
   @Override
   public boolean isValid()
   {
      boolean isValid = true;
      if(!super.isFieldAvailable(1)){
         //session certificate not available for an prequest message
         Trace.logError(STRINGS[2], STRINGS[5]);
         isValid = false;
      }
      return isValid;
   }

   /**
    * The content rules come from the reply's own isValid through dynamic dispatch; this method
    * itself checks only null and the command id.
    */
   @Override
   public boolean isReplyValid(Adsap2Message reply)
   {
      boolean isReplyValid = true;
      Trace.logInfo(STRINGS[2], STRINGS[0]);
      if(reply == null){
         //non reply message was provided
         Trace.logError(STRINGS[2], STRINGS[1]);
         isReplyValid = false;
      }
      else if(reply.getCommandId() != 131){
         //Non-prequest reply received
         Trace.logError(STRINGS[2], STRINGS[3] + reply.getCommandId() + "");
         isReplyValid = false;
      }
      else{
         isReplyValid = reply.isValid();
      }
      return isReplyValid;
   }

   /**
    * Rejects a null certificate with a logged ExceptionRequestFailed instead of returning null or
    * building an empty request.
    */
   public static Adsap2PreauthorizeRequest createPreauthorizeRequest(X509Certificate certificate) throws ExceptionRequestFailed
   {
      Adsap2PreauthorizeRequest message = null;

      if(certificate != null){
         //set the fields
         Vector fields = new Vector();
         fields.add(MessageField.createMessageFieldX509Cert(1, certificate));
         //create message with these fields
         message = new Adsap2PreauthorizeRequest(fields);
      }
      else{
         //null certificate is not supported for prerequest message
         Trace.logError(STRINGS[2], STRINGS[4]);
         throw new ExceptionRequestFailed();
      }

      return message;
   }

   /**
    * Same pass-through as in the other message classes, with this class's own one-character mask.
    */
   private static char[] unmask(String s)
   {
      char[] chars = s.toCharArray();
      if(chars.length == 1){
         chars[0] ^= 0xa;
      }
      return chars;
   }

   /**
    * Position-keyed XOR with this class's five keys, interned like the others.
    */
   private static String decode(char[] chars)
   {
      for(int i = 0; i < chars.length; i++){
         int key;
         switch(i % 5){
            case 0 :
               key = 109;
               break;
            case 1 :
               key = 60;
               break;
            case 2 :
               key = 74;
               break;
            case 3 :
               key = 12;
               break;
            default :
               key = 10;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

}
