package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * <p>Used to create Password Based
 * Encrpytion (PBE) streams.</p>
 */
public class PBEIOStreamFactory
{
    /**
     * <p>Used for trace calls.</p>
     */
    public final static String TRACE_CONTEXT = unmask(toMaskedChars(""));
    /**
     * <p>Length of the salt. See PKCS #5</p>
     */
    public final static int SALT_LENGTH = 8;
    
    /**
     * <p>Generates a PBE InputStreams based on
     * the supplied parent stream and password. When
     * passwords are used to access streams, this
     * method should be used.</p>
     * 
     * <p>Any error creating the stream will result
     * in the passed stream being ignored.</p>
     * 
     * @param password char array of passwords
     * @param streamIn parent input stream
     * @return created InputStream with password
     * protected streaming.
     * @pre none
     * @post none
     * @exception IOException IO stream error
     * @exception Exception stream cannot be created
     * @see com.valtarex.lib.util.PBEIOStreamFactory#getOutputStream
     */        
    public static InputStream getInputStream(char[] password, InputStream streamIn) throws IOException, Exception
    {
        try
        {
        
            // The salt sits in a one-slot array so createCipher could replace it; for reading, the
            // slot keeps the salt taken from the stream.
            byte[][] salt = new byte[][]{new byte[SALT_LENGTH]};
            
            // The stream must begin with exactly SALT_LENGTH (8) unencrypted salt bytes, as
            // written by getOutputStream. A single read that returns fewer, including -1 at end of
            // stream, is an error.
            if(streamIn.read(salt[0]) != SALT_LENGTH)
            {
                IOException ie = new IOException();
                
                // This IOException is logged here and again by the IOException handler below
                // before it reaches the caller.
                Trace.logError(TRACE_CONTEXT, stringTable[4], ie);
                
                throw( ie );
            }
            //   Create the key
            Cipher cipher = createCipher(password, salt, false);
               
            // Everything after the salt is decrypted as it is read.
            return new CipherInputStream(streamIn, cipher);
               
        }
        catch(IOException ioe)
        {
            Trace.logError(TRACE_CONTEXT, stringTable[2], ioe);
            
            throw(ioe);
        }
        catch(Throwable t)
        {
            // Any other failure is logged and replaced by a bare Exception, so the cause appears
            // only in the log.
            Trace.logError(TRACE_CONTEXT, stringTable[3], t);
         
            throw(new Exception());
        }        
    }
    
    /**
     * <p>Generates a PBE OutputStreams based on
     * the supplied parent stream and password. When
     * passwords are used to access streams, this
     * method should be used.</p>
     * 
     * <p>Any error creating the stream will result
     * in the passed stream being ignored.</p>
     * 
     * @param password char array of passwords
     * @param streamOut parent output stream
     * @return created OutputStream with password
     * protected streaming.
     * @pre none
     * @post none
     * @exception Exception stream cannot be created
     * @see com.valtarex.lib.util.PBEIOStreamFactory#getInputStream
     */        
    public static OutputStream getOutputStream(char[] password, OutputStream streamOut) throws Exception
    {
        try
        {                
            // An empty slot; because encrypt is true, createCipher fills it with 8 fresh random
            // bytes.
            byte[][] salt = new byte[][]{new byte[0]};
        
            Cipher cipher = createCipher(password, salt, true);
                 
            // The salt must go out before the cipher stream wraps the output, so it precedes the
            // ciphertext unencrypted; getInputStream reads it back first.
            streamOut.write(salt[0]);
    
            return new CipherOutputStream(streamOut, cipher);            
        }
        catch(Throwable t)
        {
            Trace.logError(TRACE_CONTEXT, stringTable[0], t);

            throw(new Exception());
        }
    }
    
    /**
     * <p>Creates a PBE cipher supplied password and
     * salt. If salt is to be used to create and new 
     * and unique cipher, then salt should be empty
     * upom entry to this method. When empty, PBEIOStreamFactory
     * will create a 8 byte long salt. PBEIOStreamFactory will
     * return the 8 byte long salt to be used in a subsequent
     * call to this method for the same password. If one
     * needs to get back to an existing stream, they 
     * can use the supplied salt acquired above.</p>
     * 
     * @param password
     * @param salt
     * @return cipher based on password and salt
     * @pre encrypt number of passwords == 1
     * @post new salt created if needed
     */
    static Cipher createCipher(char[] password, 
                               byte[][] salt, 
                               boolean encrypt) throws Exception
    {
        // Encryption needs a non-null, non-empty holder to return the new salt in; otherwise a
        // bare Exception is thrown. Decryption skips this check and uses salt[0] as given.
        if(!encrypt || (salt != null && salt.length > 0))
        {
            if(encrypt)
            {  //  salt needed for encryption
                // Every encrypting call gets a fresh salt, so two streams with the same password
                // use different keys.
                byte[] bytes = new byte[SALT_LENGTH];
         
                //  mix up the bytes
                (new SecureRandom()).nextBytes(bytes);
         
                //  return salt
                salt[0] = bytes;
            } //else salt passed in from the file
     
            // Reading and writing must use the same iteration count and algorithm; changing either
            // makes existing streams unreadable.
            final int iterations = 1000;
         
            // Create PBE parameter set
            PBEParameterSpec params = new PBEParameterSpec(salt[0], iterations);
            PBEKeySpec      keySpec = new PBEKeySpec(password);

            Cipher          cipher;
            // The same algorithm name is used for key derivation and for the cipher.
            SecretKeyFactory kf = SecretKeyFactory.getInstance(stringTable[1]);
            SecretKey key = kf.generateSecret(keySpec);
                   
            cipher = Cipher.getInstance(stringTable[1]);
            cipher.init( encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, 
                         key, 
                         params);
        
            return cipher;
        }
        else
        {
            throw(new Exception());
        }
    }
    
    /**
     * A one-character input is XORed with 0x34 first; longer inputs pass through unchanged.
     */
    private static char[] toMaskedChars(String val)
    {
        char[] chars = val.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (0x34 ^ chars[0]);
        }
        return chars;
    }

    private static String unmask(char[] chars)
    {
        // The key cycles by index modulo 5 through 16, 38, 80, 103 and 52; index 6 gives 6 % 5 =
        // 1, so the key is 38.
        for (int i = 0, length = chars.length; i < length; i ++)
        {
            int val = 52;
            switch (i % 5)
            {
                case 0: val = 16; break;
                case 1: val = 38; break;
                case 2: val = 80; break;
                case 3: val = 103; break;
                default: val = 52;
            }
            chars[i] = (char) (chars[i] ^ val);
        }
        return (new String(chars)).intern();
    }

    private static final String [] stringTable = {
        /* 00 */ unmask(toMaskedChars("")),
        /* 01 */ unmask(toMaskedChars("")),
        /* 02 */ unmask(toMaskedChars("")),
        /* 03 */ unmask(toMaskedChars("")),
        /* 04 */ unmask(toMaskedChars("")),
    };
}
