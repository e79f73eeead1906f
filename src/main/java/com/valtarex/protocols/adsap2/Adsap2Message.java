/*
 * Models a protocol message as a command id plus an ordered list of typed fields, and converts it
 * to and from a framed byte layout. toByteArray writes a start marker, a protocol identifier, the
 * command byte, the record length from getRecordLength, one id/length/data record per field, an
 * end-of-record byte and an end marker. readMessage checks the same frame, splits the record into
 * MessageField objects and passes them to createMessage, which picks the subclass from the command
 * id. The typed getters look a field up by id and throw ExceptionRequestFailed when it is absent
 * or unreadable as the requested type. The static breakAfterFirst flag is shared by all instances
 * and makes length counting, writing and parsing stop after the first field.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Message implements InterfaceAdsap2
{
   /**
    * Command byte on the wire; createMessage knows requests 1 to 4 and replies 129 to 132.
    */
   private int commandId = 0;
   /**
    * Fields in wire order; never null after construction. The constructor stores the caller's
    * Vector itself, not a copy, so later changes to that Vector change this message.
    */
   private Vector fields = null;
   /**
    * Static and mutable, read by getRecordLength, toByteArray and readMessage; when true each of
    * them handles only the first field, for every message in the process at once.
    */
   static public boolean breakAfterFirst;

   // masked log texts, decoded when the class is loaded
   private static final String[] STRINGS = {decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask(""))};

   /**
    * Protected so messages come from the subclass factories or readMessage; a null list becomes an
    * empty one so the iterating methods need no null checks.
    */
   protected Adsap2Message(int commandId, Vector fields)
   {
      this.commandId = commandId;
      this.fields = fields;
      
      if(this.fields == null){
      	this.fields = new Vector();
      }
   }

   public int getCommandId()
   {
      return this.commandId;
   }

   /**
    * Counts the bytes between the length word and the end marker: 3 header bytes per field plus
    * its data, plus one EOR byte if anything was counted. Fields of 4 and 10 data bytes give
    * (4+3)+(10+3)+1 = 21; with no fields the result stays 0, matching toByteArray, which then
    * writes no EOR.
    */
   public int getRecordLength()
   {
      int recordLength = 0;

      for(Enumeration e = this.fields.elements(); e.hasMoreElements();){
         MessageField field = (MessageField) e.nextElement();
         // total length is sum of all fields, each field includes 1 byte for fieldId and 2 bytes for length
         recordLength += (field.getFieldData().length + 1 + 2); 
         // Keeps the length in step with toByteArray, which also stops after the first field under
         // this flag.
         if (Adsap2Message.breakAfterFirst) break;
      }

      // add 1 for EOR
      if(recordLength != 0){
         recordLength += 1;
      }

      return recordLength;
   }

   /**
    * Linear scan; true if at least one field carries the id.
    */
   public boolean isFieldAvailable(int fieldId)
   {
      for(Enumeration e = this.fields.elements(); e.hasMoreElements();){
         MessageField field = (MessageField) e.nextElement();
         if(field.getFieldId() == fieldId){
            return true;
         }
      }

      return false;
   }

   public int getNumberOfFields()
   {
      return this.fields.size();
   }

   /**
    * Returns the first field with the id, so when an id repeats the later copies are never seen by
    * the getters; null when absent.
    */
   private MessageField findField(int fieldId)
   {
      for(Enumeration e = this.fields.elements(); e.hasMoreElements();){
         MessageField field = (MessageField) e.nextElement();
         if(field.getFieldId() == fieldId){
            return field;
         }
      }

      return null;
   }

   /**
    * Two failure cases, both logged and thrown as ExceptionRequestFailed: no field with the id, or
    * a field whose typed accessor gives null. The Long, Byte, UTF, certificate and key getters
    * below follow the same pattern.
    */
   public int getFieldDataShort(int fieldId) throws ExceptionRequestFailed
   {
      MessageField field = this.findField(fieldId);

      if(field != null){
         Short data = field.getShort();
         if(data != null){
            return data.intValue();
         }
         else{
            Trace.logError(STRINGS[2], STRINGS[33]);
            throw new ExceptionRequestFailed();
         }
      }
      else{
         Trace.logError(STRINGS[2], STRINGS[1] + fieldId + "");
         throw new ExceptionRequestFailed();
      }
   }

   public long getFieldDataLong(int fieldId) throws ExceptionRequestFailed
   {
      MessageField field = this.findField(fieldId);

      if(field != null){
         Long data = field.getLong();
         if(data != null){
            return data.longValue();
         }
         else{
            Trace.logError(STRINGS[2], STRINGS[31]);
            throw new ExceptionRequestFailed();
         }
      }
      else{
         Trace.logError(STRINGS[2], STRINGS[1] + fieldId + "");
         throw new ExceptionRequestFailed();
      }
   }

   public int getFieldDataByte(int fieldId) throws ExceptionRequestFailed
   {
      MessageField field = this.findField(fieldId);

      if(field != null){
         Byte data = field.getByte();
         if(data != null){
            // Byte.intValue widens with the sign, giving -128 to 127.
            return data.intValue();
         }
         else{
            Trace.logError(STRINGS[2], STRINGS[32]);
            throw new ExceptionRequestFailed();
         }
      }
      else{
         Trace.logError(STRINGS[2], STRINGS[1] + fieldId + "");
         throw new ExceptionRequestFailed();
      }
   }

   public String getFieldDataUTF(int fieldId) throws ExceptionRequestFailed
   {
      MessageField field = this.findField(fieldId);

      if(field != null){
         String data = field.getUTF();
         if(data != null){
            return data;
         }
         else{
            Trace.logError(STRINGS[2], STRINGS[0]);
            throw new ExceptionRequestFailed();
         }
      }
      else{
         Trace.logError(STRINGS[2], STRINGS[1] + fieldId + "");
         throw new ExceptionRequestFailed();
      }
   }

   public X509Certificate getFieldDataX509Cert(int fieldId) throws ExceptionRequestFailed
   {
      MessageField field = this.findField(fieldId);

      if(field != null){
         X509Certificate data = field.getX509Cert();
         if(data != null){
            return data;
         }
         else{
            Trace.logError(STRINGS[2], STRINGS[3]);
            throw new ExceptionRequestFailed();
         }
      }
      else{
         Trace.logError(STRINGS[2], STRINGS[1] + fieldId + "");
         throw new ExceptionRequestFailed();
      }
   }

   public PublicKey getFieldDataPublicKey(int fieldId) throws ExceptionRequestFailed
   {
      MessageField field = this.findField(fieldId);

      if(field != null){
         PublicKey data = field.getRSAPublicKey();
         if(data != null){
            return data;
         }
         else{
            Trace.logError(STRINGS[2], STRINGS[8]);
            throw new ExceptionRequestFailed();
         }
      }
      else{
         Trace.logError(STRINGS[2], STRINGS[1] + fieldId + "");
         throw new ExceptionRequestFailed();
      }
   }

   public PrivateKey getFieldDataPrivateKey(int fieldId) throws ExceptionRequestFailed
   {
      MessageField field = this.findField(fieldId);

      if(field != null){
         PrivateKey data = field.getPrivateKey();
         if(data != null){
            return data;
         }
         else{
            Trace.logError(STRINGS[2], STRINGS[4]);
            throw new ExceptionRequestFailed();
         }
      }
      else{
         Trace.logError(STRINGS[2], STRINGS[1] + fieldId + "");
         throw new ExceptionRequestFailed();
      }
   }

   /**
    * Default for messages without a reply rule of their own; Adsap2PreauthorizeRequest overrides
    * it to check the reply's command id and content.
    */
   public boolean isReplyValid(Adsap2Message reply)
   {
      boolean replyValid = false;

      /* base class always reports false */
      Trace.logInfo(STRINGS[2], STRINGS[9]);
      replyValid = false;

      return replyValid;
   }

   /**
    * Base messages impose no field rules; subclasses override this to require the fields their
    * command needs.
    */
   public boolean isValid()
   {
      boolean valid = false;

      /* nothing to validate by default.  base class reports always true */
      Trace.logInfo(STRINGS[2], STRINGS[5]);
      valid = true;

      return valid;
   }

   /**
    * Encodes: byte 1, the protocol identifier written one low byte per char by writeBytes, the low
    * byte of the command id, the 4-byte big-endian record length, then per field an id byte, a
    * 2-byte length and the data, then 0xFF if there were fields, then byte 13. Returns null
    * instead of throwing if a write fails.
    */
   public byte[] toByteArray()
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      
      try{
         // write the start of message marker
         dos.writeByte(1);
         // write the protocol identifier
         dos.writeBytes(STRINGS[7]);
         // write the command id
         dos.writeByte(this.getCommandId());
         // write the length
         dos.writeInt(this.getRecordLength());	
         // write the data - a record field for each message field 
         for(Enumeration e = this.fields.elements(); e.hasMoreElements();){
            MessageField field = (MessageField) e.nextElement();	
            dos.writeByte(field.getFieldId());
            // Unsigned-short length prefix, read back with readUnsignedShort in readMessage.
            dos.writeShort(field.getFieldData().length);
            dos.write(field.getFieldData());
            if (Adsap2Message.breakAfterFirst) break;
         }
         // write the EOR
         if(this.fields.size() > 0){
            // Tied to a non-empty field list, mirroring the +1 in getRecordLength, so the length
            // word always includes this byte.
            dos.writeByte(0xFF);   
         }
         // write the end of message marker
         dos.writeByte(13);
      }
      catch(IOException ioe){
         // Callers get null here rather than an exception, so they must check the result.
         Trace.logError(STRINGS[2], STRINGS[6], ioe);
         return null;
      }

      return baos.toByteArray();
   }

   /**
    * Maps a wire command id to its class; each reply id is its request id plus 128, so
    * preauthorize is 3 and 131. Ids 129 and 130 both give Adsap2StatusReply, with the id passed
    * through.
    */
   private static Adsap2Message createMessage(int commandId, Vector fields) throws ExceptionNotSupported 
   {
      Adsap2Message message = null;

      switch(commandId){
         // requests
         case 1 :
            message = new Adsap2SetCertificatesRequest(fields);
            break;

         case 2 :
            message = new Adsap2ClearCertificatesRequest(fields);
            break;

         case 3 :
            message = new Adsap2PreauthorizeRequest(fields);
            break;

         case 4 :
            message = new Adsap2AuthorizeRequest(fields);
            break;

         // replies
         case 129 :
            message = new Adsap2StatusReply(commandId, fields);
            break;

         case 130 :
            message = new Adsap2StatusReply(commandId, fields);
            break;

         case 131 :
            message = new Adsap2PreauthorizeReply(fields);
            break;

         case 132 :
            message = new Adsap2AuthorizeReply(fields);
            break;

         // Any other id, such as 5 or 128, is refused with ExceptionNotSupported, which
         // readMessage turns into ExceptionRequestFailed.
         default :
            Trace.logError(STRINGS[2], STRINGS[34] + commandId + "");
            throw new ExceptionNotSupported();
      }

      return message;
   }

   /**
    * Reads one frame in the order toByteArray writes it and throws ExceptionRequestFailed on a bad
    * start marker, identifier, length or end marker; input that ends early surfaces as an
    * IOException (EOFException) from readByte or readFully. The whole record is read before the
    * end marker is checked, and it is split into fields only after that check.
    */
   public static Adsap2Message readMessage(DataInputStream in) throws ExceptionRequestFailed, IOException
   {
      Adsap2Message message = null;
      int commandId = 0;
      int length = 0;
      byte[] data = null;
      Vector fields = new Vector();

      Trace.logInfo(STRINGS[2], STRINGS[12]);

      try{
         // read the start of message marker
         Trace.logInfo(STRINGS[2], STRINGS[11]);
         byte som = in.readByte();
         if(som != 1){
            Trace.logError(STRINGS[2], STRINGS[13] + som + "");
            throw new ExceptionRequestFailed();
         }
         // read the identifier
         Trace.logInfo(STRINGS[2], STRINGS[27]);
         // Exactly six bytes are read, so a frame from toByteArray parses only if the identifier
         // text it writes is six characters long; the bytes become text with the platform default
         // charset and are compared ignoring case.
         byte[] protocolCode = new byte[6];
         in.readFully(protocolCode, 0, 6);
         String protocolCodeString = new String(protocolCode);
         Trace.logInfo(STRINGS[2], STRINGS[17] + protocolCodeString);
         if(!protocolCodeString.equalsIgnoreCase(STRINGS[7])){
            Trace.logError(STRINGS[2], STRINGS[14]);
            throw new ExceptionRequestFailed();
         }
         // read the command id
         Trace.logInfo(STRINGS[2], STRINGS[29]);
         // Read unsigned so reply ids above 127 arrive as 129 to 132, not as negative values.
         commandId = in.readUnsignedByte();
         Trace.logInfo(STRINGS[2], STRINGS[19] + commandId);
         // read the length
         Trace.logInfo(STRINGS[2], STRINGS[24]);
         length = in.readInt();
         Trace.logInfo(STRINGS[2], STRINGS[26] + length);
         // Limits the buffer allocated below; because the int is signed, negative values are
         // refused here too.
         if(length > 8192 || length < 0){
            Trace.logError(STRINGS[2], STRINGS[23]);
            throw new ExceptionRequestFailed();
         } 
         // read the data
         Trace.logInfo(STRINGS[2], STRINGS[30]);
         data = new byte[length];
         in.readFully(data, 0, length);
         // read the end of message marker
         Trace.logInfo(STRINGS[2], STRINGS[21]);
         Trace.logInfo(STRINGS[2], STRINGS[16]);
         // Compared as a signed byte; only 13 passes.
         byte eom = in.readByte();
         if(eom != 13){
            Trace.logError(STRINGS[2], STRINGS[28] + eom);
            throw new ExceptionRequestFailed();
         }
         Trace.logInfo(STRINGS[2], STRINGS[18]);
         // Process the data
         if(length > 0){
            Trace.logInfo(STRINGS[2], STRINGS[15]);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Stops with one byte left, the EOR, which is skipped and not checked. For a 21-byte
            // record with fields of 4 and 10 bytes, 7 bytes are consumed, then 13, leaving 1, and
            // the loop ends.
            while(dis.available() > 1){ //remember that we have EOR at the end
               int fieldId = dis.readUnsignedByte();
               int fieldLength = dis.readUnsignedShort();
               Trace.logInfo(STRINGS[2], STRINGS[10] + fieldId + STRINGS[25] + fieldLength);
               byte[] fieldData = new byte[fieldLength];
               // A field length that reaches past the record makes readFully throw EOFException,
               // which leaves this method as an IOException.
               dis.readFully(fieldData, 0, fieldLength);
               MessageField field = new MessageField(fieldId, fieldData);
               fields.add(field);
               if (Adsap2Message.breakAfterFirst){
                  ThreadAsmpSession.instanceCount++;
                  break;
               }
            }

            if (Adsap2Message.breakAfterFirst)
            	Trace.logInfo(STRINGS[2], STRINGS[20]);
         }
         else{
            Trace.logInfo(STRINGS[2], STRINGS[20]);
         }
         // Construct the message based on the commandId
         message = createMessage(commandId, fields);
      }
      catch(ExceptionNotSupported ens){
         // Unknown command ids are logged with the cause and reported as ExceptionRequestFailed,
         // so this method does not declare ExceptionNotSupported.
         Trace.logError(STRINGS[2], STRINGS[22], ens);
         throw new ExceptionRequestFailed();
      }

      return message;
   }

   /**
    * Produces the char array for decode; a one-character string first has its single char XORed
    * with a fixed value, and any other string passes through unchanged.
    */
   private static char[] unmask(String s)
   {
      char[] chars = s.toCharArray();
      if(chars.length == 1){
         chars[0] ^= 0x21;
      }
      return chars;
   }

   /**
    * XORs each char in place with one of five keys chosen by its position modulo 5, then interns
    * the resulting string.
    */
   private static String decode(char[] chars)
   {
      for(int i = 0; i < chars.length; i++){
         int key;
         switch(i % 5){
            case 0 :
               key = 35;
               break;
            case 1 :
               key = 68;
               break;
            case 2 :
               key = 63;
               break;
            case 3 :
               key = 95;
               break;
            default :
               key = 33;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

}
