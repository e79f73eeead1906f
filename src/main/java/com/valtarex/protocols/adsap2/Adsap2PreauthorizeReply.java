/*
 * Preauthorize reply (command 131), built on Adsap2StatusReply, whose getStatus supplies the
 * status that the checks here branch on. Each of the four createPreauthorizeReply overloads
 * accepts only certain status values and builds the matching fields: the status in field 1 as a
 * short, a username in field 2, and a preemption level in field 3 and a session state in field 4
 * as bytes. isValid applies the same pairing of status and fields to a received reply. The getters
 * read fields 2 to 4 through the base class's typed lookups and throw ExceptionRequestFailed when
 * a field is missing.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

public class Adsap2PreauthorizeReply extends Adsap2StatusReply
{
   // masked log texts, decoded when the class is loaded
   private static final String[] STRINGS = {decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask(""))};

   protected Adsap2PreauthorizeReply(Vector fields)
   {
      // Fixes the command id at 131, the id that createMessage maps to this class and that
      // Adsap2PreauthorizeRequest expects in a reply.
      super(131, fields);
   }

   public String getUsername() throws ExceptionRequestFailed
   {
      return super.getFieldDataUTF(2);
   }

   public int getPreemptionLevel() throws ExceptionRequestFailed
   {
      return super.getFieldDataByte(3);
   }

   public int getSessionState() throws ExceptionRequestFailed
   {
      return super.getFieldDataByte(4);
   }

   /**
    * Starts as valid and clears the flag when a rule fails. Status 0 or 256 with more than one
    * field fails; 257 needs fields 3 and 4, 258 needs field 3 and 261 needs field 2. Any other
    * status passes, and so do 0 and 256 with at most one field. For example, status 257 with only
    * fields 1 and 3 fails for lack of field 4.
    */
   @Override
   public boolean isValid()
   {
      boolean isValid = true;
      Trace.logInfo(STRINGS[0], STRINGS[10]);

      try{
         int status = super.getStatus();
         if(!(((status == 0) || (status == 256)) && (super.getNumberOfFields() > 1))){
            if((status == 257) && (!super.isFieldAvailable(3) || !super.isFieldAvailable(4))){
               Trace.logError(STRINGS[0], STRINGS[9]);
               isValid = false;
            }
            else if((status == 258) && !super.isFieldAvailable(3)){
               Trace.logError(STRINGS[0], STRINGS[7]);
               isValid = false;
            }
            else if((status == 261) && !super.isFieldAvailable(2)){
               Trace.logError(STRINGS[0], STRINGS[6]);
               isValid = false;
            }
         }
         else{
            Trace.logError(STRINGS[0], STRINGS[8]);
            isValid = false;
         }
      }
      catch(ExceptionRequestFailed erf){
         // A status that cannot be read makes the reply invalid instead of propagating the
         // exception.
         Trace.logError(STRINGS[0], STRINGS[5]);
         isValid = false;
      }

      return isValid;
   }

   /**
    * Accepts only 0 to 3: the mask ~3 keeps every bit above the two low ones, so 2 passes while 4
    * or any negative value fails.
    */
   private static boolean isValidSessionState(int sessionState)
   {
      boolean isValid = false;

      if((sessionState & (~3)) == 0x0){  /* only the two low bits may be set */
         Trace.logInfo(STRINGS[0], STRINGS[4] + sessionState + "");
         isValid = true;
      }
      else{
         Trace.logInfo(STRINGS[0], STRINGS[3] + sessionState + "");
         isValid = false;
      }

      return isValid;
   }

   /**
    * Status-only reply; only 0 and 256 are accepted and anything else is logged and thrown. The
    * status lists of the overloads match the rules in isValid, so a change to one needs the same
    * change in the other.
    */
   public static Adsap2PreauthorizeReply createPreauthorizeReply(int status) throws ExceptionRequestFailed
   {
      Adsap2PreauthorizeReply messageReply = null;

      if((status == 0) || (status == 256)){
         //fields to send
         Vector fields = new Vector();
         fields.add(MessageField.createMessageFieldShort(1, status));
         //create message with these fields
         messageReply = new Adsap2PreauthorizeReply(fields);
      }
      else{
         Trace.logError(STRINGS[0], STRINGS[1] + status + "");
         throw new ExceptionRequestFailed();
      }

      return messageReply;
   }

   /**
    * Only status 261, with the username in field 2.
    */
   public static Adsap2PreauthorizeReply createPreauthorizeReply(int status, String username) throws ExceptionRequestFailed
   {
      Adsap2PreauthorizeReply messageReply = null;

      if(status == 261){
         //fields to send
         Vector fields = new Vector();
         fields.add(MessageField.createMessageFieldShort(1, status));
         fields.add(MessageField.createMessageFieldUTF(2, username));
         //create message with these fields
         messageReply = new Adsap2PreauthorizeReply(fields);
      }
      else{
         Trace.logError(STRINGS[0], STRINGS[1] + status + "");
         throw new ExceptionRequestFailed();
      }

      return messageReply;
   }

   /**
    * Only status 257, and only with a session state that passes isValidSessionState; the
    * preemption level is not range-checked here.
    */
   public static Adsap2PreauthorizeReply createPreauthorizeReply(int status, int preemptionLevel, int sessionState) throws ExceptionRequestFailed
   {
      Adsap2PreauthorizeReply messageReply = null;

      if(status == 257){
         if(Adsap2PreauthorizeReply.isValidSessionState(sessionState)){
            //fields to send
            Vector fields = new Vector();
            fields.add(MessageField.createMessageFieldShort(1, status));
            fields.add(MessageField.createMessageFieldByte(3, preemptionLevel));
            fields.add(MessageField.createMessageFieldByte(4, sessionState));
            //create message with these fields
            messageReply = new Adsap2PreauthorizeReply(fields);
         }
         else{
            Trace.logError(STRINGS[0], STRINGS[2] + sessionState + "");
            throw new ExceptionRequestFailed();
         }
      }
      else{
         Trace.logError(STRINGS[0], STRINGS[1] + status + "");
         throw new ExceptionRequestFailed();
      }

      return messageReply;
   }

   /**
    * Only status 258, carrying a preemption level and no session state.
    */
   public static Adsap2PreauthorizeReply createPreauthorizeReply(int status, int preemptionLevel) throws ExceptionRequestFailed
   {
      Adsap2PreauthorizeReply messageReply = null;

      if(status == 258){
         // fields to send
         Vector fields = new Vector();
         fields.add(MessageField.createMessageFieldShort(1, status));
         fields.add(MessageField.createMessageFieldByte(3, preemptionLevel));
         // create message with these fields
         messageReply = new Adsap2PreauthorizeReply(fields);
      }
      else{
         Trace.logError(STRINGS[0], STRINGS[1] + status + "");
         throw new ExceptionRequestFailed();
      }

      return messageReply;
   }

   /**
    * Same pass-through as in the other message classes, with this class's own one-character mask.
    */
   private static char[] unmask(String s)
   {
      char[] chars = s.toCharArray();
      if(chars.length == 1){
         chars[0] ^= 0x53;
      }
      return chars;
   }

   /**
    * Position-keyed XOR like Adsap2Message.decode but with its own five keys; the result is
    * interned.
    */
   private static String decode(char[] chars)
   {
      for(int i = 0; i < chars.length; i++){
         int key;
         switch(i % 5){
            case 0 :
               key = 42;
               break;
            case 1 :
               key = 74;
               break;
            case 2 :
               key = 115;
               break;
            case 3 :
               key = 80;
               break;
            default :
               key = 83;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

}
