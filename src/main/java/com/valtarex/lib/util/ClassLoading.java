package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

/**
 * ClassLoading is a helper class to try and resolve a problem where classes are
 * loaded by plugins. In some case Class.forName() will not find the class so
 * as a work around we try to load the class using the context class loader.
 */
public class ClassLoading
{
   private static final String[] STRINGS = {decode(toChars("")),
                                            decode(toChars("")), decode(toChars(""))};

   /**
    * Tries Class.forName with the caller's loader first, then the thread's context class loader.
    * ClassNotFoundException is thrown only when both attempts fail.
    */
   public static Class forName(String strClassName) throws ClassNotFoundException
   {
      Class c = null;

      try
      {
         // Any failure here is only logged, so that the context class loader gets a chance.
         c = Class.forName(strClassName);
      }
      catch (Exception e)
      {
         Trace.logInfo(STRINGS[2], STRINGS[1] +
                       strClassName + STRINGS[0]);
      }

      if (c == null)
      {
         try
         {
            // Passing true initializes the class, as the one-argument Class.forName does.
            c = Class.forName(strClassName, true,
                              Thread.currentThread().getContextClassLoader());
         }
         catch (Exception e)
         {
            Trace.logInfo(STRINGS[2], STRINGS[1] +
                          strClassName);

            throw new ClassNotFoundException(strClassName);
         }
      }

      return (c);
   }


   /**
    * First step of decoding a stored string.
    */
   private static char[] toChars(String str)
   {
      char[] chars = str.toCharArray();

      // Only a one-character input is flipped here, before decode applies the cycling key.
      if (chars.length == 1)
      {
         chars[0] ^= 0x1c;
      }

      return chars;
   }


   /**
    * Decodes a stored string with a repeating five character XOR key.
    */
   private static String decode(char[] chars)
   {
      int length = chars.length;

      // The key repeats every five positions: index 0 uses 14, index 5 uses 14 again, and index 7
      // uses 95.
      for (int i = 0; length > i; i++)
      {
         int key;

         switch (i % 5)
         {
            case 0:
               key = 14;
               break;
            case 1:
               key = 10;
               break;
            case 2:
               key = 95;
               break;
            case 3:
               key = 106;
               break;
            default:
               key = 28;
               break;
         }

         chars[i] = (char) (chars[i] ^ key);
      }

      // Interned so that equal decoded strings share one instance.
      return new String(chars).intern();
   }
}
