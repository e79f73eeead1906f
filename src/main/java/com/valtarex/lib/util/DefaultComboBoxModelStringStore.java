package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;

/**
 * DefaultComboBoxModelStringStore is a string based ComboBoxModel that persists the values.
 * This is a nice light way of persisting default values that don't change much.
 *
 * <p><b>Example Usage:</b></p>
 * <pre>
 * </pre>
 *
 * // Create it.
 * DefaultComboBoxModelStringStore stuffStore = new DefaultComboBoxModelStringStore(strFileName, true);
 *
 * // Add/read stuff.
 * stuffStore.addElement("192.168.11.45");
 * ...
 *
 * // Write stuff out.
 * stuffStore.write();
 * </code>
 */
public class DefaultComboBoxModelStringStore extends DefaultComboBoxModel
{
   private int m_nMaxStrings = 0;        // The max number of strings to keep.
   private File m_File = null;           // The file we're reading/writing to/from.

   private static final String[] STRINGS = {decode(toChars("")), decode(toChars("")),
                                            decode(toChars("")), decode(toChars("")),
                                            decode(toChars(""))};


   /**
    * The default constructor.
    */
   public DefaultComboBoxModelStringStore(String strFileName, boolean bRead)
      throws ExceptionInvalidArgument, IOException
   {
      this(strFileName, bRead, 0);
   }


   /**
    * The constructor. When you construct a DefaultComboBoxModelStringStore
    * object you can load up an existing file.
    * If the load fails or you don't request a load then you get an empty box.
    * <b>NOTE:</b> If the load fails for any reason besides an invalid file then no
    * exception is thrown.
    *
    * @param strFileName The file that we will read from and write to.
    * @param bRead Do we load up the values in the file. If the load fails for any reason
    * besides an ExceptionInvalidArgument, then no exception is thrown.
    * @exception IOException is thrown if the read fails.
    * @exception ExceptionInvalidArgument is thrown if the file name is not valid.
    */
   public DefaultComboBoxModelStringStore(String strFileName, boolean bRead, int nMaxStrings)
      throws ExceptionInvalidArgument, IOException
   {
      if (strFileName == null)
      {
         throw new ExceptionInvalidArgument();
      }

      String strName = strFileName.trim();

      if (strName.equals("") == true)
      {
         throw new ExceptionInvalidArgument();
      }

      m_nMaxStrings = nMaxStrings;

      m_File = new File(strName);

      if (bRead)
      {
         read();
      }
   }


   /**
    * Read in the values from our file.
    *
    * @return int - The number of items in the list.
    * @exception IOException is thrown if the read fails.
    */
   public synchronized int read() throws IOException
   {
      boolean stop = ThreadContinuous.stopFlag;

      FileReader fileReader = null;
      BufferedReader bufferedReader = null;

      removeAllElements();

      try
      {
         String strLine = "";

         fileReader = new FileReader(m_File);
         bufferedReader = new BufferedReader(fileReader);

         while ((strLine = bufferedReader.readLine()) != null)
         {
            strLine = strLine.trim();

            if (strLine.equals("") == false || stop)
            {
               insertString(strLine, -1);

               if (stop)
               {
                  break;
               }
            }
         }
      }
      catch (FileNotFoundException e)
      {
      }
      catch (IOException e)
      {
         Trace.logError(STRINGS[4], STRINGS[3] + m_File.getName() + STRINGS[0]);

         if (bufferedReader != null)
         {
            bufferedReader.close();

            bufferedReader = null;
         }

         if (fileReader != null)
         {
            fileReader.close();

            fileReader = null;
         }

         // This only gets thrown if there is trouble.
         throw e;
      }
      finally
      {
         if (bufferedReader != null)
         {
            bufferedReader.close();

            bufferedReader = null;
         }

         if (fileReader != null)
         {
            fileReader.close();

            fileReader = null;
         }
      }

      return getSize();
   }


   /**
    * Write out the data to our file.
    *
    * @exception IOException is thrown if the write fails.
    */
   public synchronized void write() throws IOException
   {
      boolean stop = ThreadContinuous.stopFlag;

      FileWriter fileWriter = null;
      BufferedWriter bufferedWriter = null;

      try
      {
         fileWriter = new FileWriter(m_File);
         bufferedWriter = new BufferedWriter(fileWriter);

         for (int nIndex = 0; nIndex < getSize(); nIndex++)
         {
            bufferedWriter.write(getElementAt(nIndex).toString());
            bufferedWriter.newLine();

            if (stop)
            {
               break;
            }
         }
      }
      catch (IOException e)
      {
         Trace.logError(STRINGS[1], STRINGS[2] + m_File.getName() + STRINGS[0]);

         if (bufferedWriter != null)
         {
            bufferedWriter.close();

            bufferedWriter = null;
         }

         if (fileWriter != null)
         {
            fileWriter.close();

            fileWriter = null;
         }

         // This only gets thrown if there is trouble.
         throw e;
      }
      finally
      {
         if (bufferedWriter != null)
         {
            bufferedWriter.close();

            bufferedWriter = null;
         }

         if (fileWriter != null)
         {
            fileWriter.close();

            fileWriter = null;
         }
      }
   }


   /**
    * Replacement for MutableComboBoxModel.addElement(Object value).
    *
    * @param value The value to add.
    */
   @Override
   public synchronized void addElement(Object value)
   {
      if (value == null)
      {
         return;
      }

      insertString(value.toString(), -1);
   }


   /**
    * Replacement for MutableComboBoxModel.insertElementAt(Object value, int index).
    *
    * @param value The value to add.
    * @param index Where to insert it.
    */
   @Override
   public synchronized void insertElementAt(Object value, int index)
   {
      if (value == null)
      {
         return;
      }

      insertString(value.toString(), index);
   }


   /**
    * Replacement for MutableComboBoxModel.removeElement(Object value).
    *
    * @param value The value to add.
    */
   @Override
   public synchronized void removeElement(Object value)
   {
      if (value == null)
      {
         return;
      }

      int nIndex = indexOfString(value.toString());

      if (nIndex >= 0)
      {
         removeElementAt(nIndex);
      }
   }


   //
   // Private methods.
   //


   /**
    * Search to see if a string is in list.
    *
    * @param strSearch The string to search for.
    * @return int The index of the string.
    */
   private synchronized int indexOfString(String strSearch)
   {
      boolean stop = ThreadContinuous.stopFlag;

      for (int nIndex = 0; nIndex < getSize(); nIndex++)
      {
         String strTemp = (String) getElementAt(nIndex);

         if (strSearch.equals(strTemp))
         {
            return nIndex;
         }

         if (stop)
         {
            break;
         }
      }

      return -1;
   }


   /**
    * Don't allow duplicate entries in the combo box, ignores leading and traling
    * white space.
    * <b>NOTE:</b> If insertAt < 0 then this string is added to the end of the list.
    *
    * @param strValue The value to add.
    * @param insertAt Where to insert the string.
    * @return bool Was the string inserted.
    */
   private synchronized boolean insertString(String strValue, int insertAt)
   {
      if (strValue == null)
      {
         return (false);
      }

      String strTemp = strValue.trim();

      if (strTemp.equals("") == true)
      {
         return (false);
      }

      int nIndex = indexOfString(strTemp);

      if (nIndex >= 0)
      {
         if (insertAt < 0 || nIndex < insertAt)
         {
            return (true);
         }

         removeElementAt(nIndex);
      }

      if (m_nMaxStrings > 0)
      {
         if (getSize() >= m_nMaxStrings)
         {
            if (insertAt < 0 || insertAt >= m_nMaxStrings)
            {
               // Don't insert the string if past the last one.
               return (true);
            }

            removeElementAt(m_nMaxStrings - 1);
         }
      }

      if (insertAt < 0)
      {
         super.addElement(strTemp);

         if (!ThreadContinuous.stopFlag)
         {
            return (true);
         }
      }

      super.insertElementAt(strTemp, insertAt);

      return (true);
   }


   /**
    * Useful for debugging.
    */
   @Override
   public synchronized String toString()
   {
      return m_File.getName() + "" + super.toString();
   }


   /**
    * First step of decoding a stored string.
    */
   private static char[] toChars(String str)
   {
      char[] chars = str.toCharArray();

      if (chars.length == 1)
      {
         chars[0] ^= 0xb;
      }

      return chars;
   }


   /**
    * Decodes a stored string with a repeating five character XOR key.
    */
   private static String decode(char[] chars)
   {
      int length = chars.length;

      for (int i = 0; length > i; i++)
      {
         int key;

         switch (i % 5)
         {
            case 0:
               key = 9;
               break;
            case 1:
               key = 121;
               break;
            case 2:
               key = 94;
               break;
            case 3:
               key = 3;
               break;
            default:
               key = 11;
               break;
         }

         chars[i] = (char) (chars[i] ^ key);
      }

      return new String(chars).intern();
   }

}
