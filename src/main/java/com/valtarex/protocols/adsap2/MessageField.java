package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.RSAEncodedPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * One field of an ADSAP2 record: a field id and its data. Numbers are big-endian (short 2 bytes,
 * long 8, byte 1), text is UTF-8, a certificate is its DER encoding, a public key the PKCS#1 DER
 * RSAPublicKey and a private key its PKCS#8 DER encoding. A typed getter returns null when the
 * data does not hold a value of its type.
 */
class MessageField
{
   private final int fieldId;
   private final byte[] fieldData;

   /**
    * Keeps the array reference as given. getFieldData returns that same array.
    */
   MessageField(int fieldId, byte[] fieldData)
   {
      this.fieldId = fieldId;
      this.fieldData = fieldData;
   }

   int getFieldId()
   {
      return this.fieldId;
   }

   byte[] getFieldData()
   {
      return this.fieldData;
   }

   Short getShort()
   {
      // The length must be exactly 2. Longer data yields null, not a truncated value.
      return fieldData.length == 2 ? Short.valueOf(ByteBuffer.wrap(fieldData).getShort()) : null;
   }

   Long getLong()
   {
      return fieldData.length == 8 ? Long.valueOf(ByteBuffer.wrap(fieldData).getLong()) : null;
   }

   Byte getByte()
   {
      return fieldData.length == 1 ? Byte.valueOf(fieldData[0]) : null;
   }

   String getUTF()
   {
      try{
         // A decoder reports malformed UTF-8 as an error, which becomes null, instead of replacing
         // bad bytes the way new String would.
         return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(fieldData)).toString();
      }
      catch(CharacterCodingException e){
         return null;
      }
   }

   X509Certificate getX509Cert()
   {
      try{
         // Every failure becomes null, including a certificate of another type (the
         // ClassCastException is caught too).
         return (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(fieldData));
      }
      catch(Exception e){
         return null;
      }
   }

   PublicKey getRSAPublicKey()
   {
      try{
         return KeyFactory.getInstance("RSA")
               .generatePublic(new RSAEncodedPublicKeySpec(fieldData).getKeySpec());
      }
      catch(Exception e){
         return null;
      }
   }

   PrivateKey getPrivateKey()
   {
      try{
         return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fieldData));
      }
      catch(Exception e){
         return null;
      }
   }

   static MessageField createMessageFieldShort(int fieldId, int value)
   {
      // Only the low 16 bits are kept. For example, 65535 is written as FF FF and read back by
      // getShort as -1.
      return new MessageField(fieldId, ByteBuffer.allocate(2).putShort((short) value).array());
   }

   static MessageField createMessageFieldLong(int fieldId, long value)
   {
      return new MessageField(fieldId, ByteBuffer.allocate(8).putLong(value).array());
   }

   static MessageField createMessageFieldByte(int fieldId, int value)
   {
      // Only the low 8 bits are kept, so 255 reads back as -1.
      return new MessageField(fieldId, new byte[] {(byte) value});
   }

   static MessageField createMessageFieldUTF(int fieldId, String value)
   {
      return new MessageField(fieldId, value.getBytes(StandardCharsets.UTF_8));
   }

   static MessageField createMessageFieldX509Cert(int fieldId, X509Certificate certificate)
         throws ExceptionRequestFailed
   {
      try{
         return new MessageField(fieldId, certificate.getEncoded());
      }
      catch(CertificateEncodingException e){
         throw new ExceptionRequestFailed(e);
      }
   }

   static MessageField createMessageFieldPublicKey(int fieldId, PublicKey key)
         throws ExceptionRequestFailed
   {
      // Only RSA keys can be encoded. Any other key fails before encoding starts.
      if(!(key instanceof RSAPublicKey)){
         throw new ExceptionRequestFailed();
      }
      try{
         // Encodes SEQUENCE { modulus INTEGER, publicExponent INTEGER }, the PKCS#1 form.
         // getEncoded() would instead give X.509 SubjectPublicKeyInfo, which getRSAPublicKey does
         // not read.
         DerOutputStream numbers = new DerOutputStream();
         numbers.putInteger(((RSAPublicKey) key).getModulus());
         numbers.putInteger(((RSAPublicKey) key).getPublicExponent());
         DerOutputStream sequence = new DerOutputStream();
         sequence.write(DerValue.tag_Sequence, numbers);
         return new MessageField(fieldId, sequence.toByteArray());
      }
      catch(IOException e){
         throw new ExceptionRequestFailed(e);
      }
   }

   static MessageField createMessageFieldPrivateKey(int fieldId, PrivateKey key)
   {
      // getPrivateKey reads this back only as an RSA PKCS#8 key.
      return new MessageField(fieldId, key.getEncoded());
   }
}
