/*
 * Loads two properties files and reports how they differ: keys missing on either side and keys
 * whose values differ. Output goes to standard out, and load failures go to the trace log.
 * performCompare prints the settings, loads both files, and stops unless both loaded. It then
 * walks the left keys and then the right keys, sending each pair through compareEntry, which
 * counts and prints differences as the report flags allow. main maps 0, 2, 3 or 6 arguments onto
 * the two constructors.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <p>Compares two properties files and reports the situation
 * acccording to the configuration options selected.</p>
 */
public class PropertiesCompare
{
    /**
     * Path of the file whose keys are walked first.
     */
    private String  leftPath;
    private String  rightPath;
    /**
     * When true, difference lines also print the values involved.
     */
    private boolean printValues = true;
    private boolean reportMissingInRight = true;
    private boolean reportMissingInLeft = true;
    private boolean reportDifferentValues = true;
    /**
     * Nothing resets this, so a second performCompare on the same instance adds to the earlier
     * total.
     */
    private int     differenceCount = 0;
    
    /**
     * With no arguments, the two paths come from table entries 26 and 25 and every report flag is
     * on.
     */
    public PropertiesCompare()
    {   //  constructor
        //  defaults
        this(stringTable[26], stringTable[25], true, true, true, true);
    }
    
    /**
     * Stores the settings only; no file is touched until performCompare runs.
     */
    public PropertiesCompare(String leftPath, 
                             String rightPath,
                             boolean printValues,
                             boolean reportMissingInRight,
                             boolean reportMissingInLeft,
                             boolean reportDifferentValues)
    {   //  constructor
        super();
        
        this.leftPath = leftPath;
        this.rightPath = rightPath;
        this.printValues = printValues;
        this.reportMissingInRight = reportMissingInRight;
        this.reportMissingInLeft = reportMissingInLeft;
        this.reportDifferentValues = reportDifferentValues;
    }    
    
    /**
     * Example: left {a=1, b=2} and right {b=3, c=4}. The left pass counts a as missing in right
     * and b as differing; the right pass counts c as missing in left and skips b. The total is 3.
     */
    public void performCompare()
    {
        //
        // Compare every key within the left properties file with the right one,
        // then report the keys that are only in the right properties file.
        
        Properties propLeft = null;
        Properties propRight = null;
        
        //
        // print configuration
        
        printSettings();

        //
        // left

        try
        {
            // A missing or unreadable file sends control to the catch, which logs the path and
            // leaves the left side null.
            File file = new File(leftPath);
            FileInputStream fstream = new FileInputStream(file);
            propLeft = new Properties();
            propLeft.load(fstream);
            fstream.close();
        }
        catch( Exception e)
        {
            Trace.logError(stringTable[12], stringTable[13] + leftPath);
            
            // A null side makes isBothLoaded fail, so no keys are compared.
            propLeft = null;
        }
        
        //    right
        
        try
        {
            File file = new File(rightPath);
            FileInputStream fstream = new FileInputStream(file);
            propRight = new Properties();
            propRight.load(fstream);
            fstream.close();
        }
        catch( Exception e)
        {
            Trace.logError(stringTable[12], stringTable[15] + rightPath);
            
            propRight = null;
        }

        // Don't compare anything unless both are loaded            
        if(!isBothLoaded(propLeft, propRight))
            return;
        
        //    no errrors, can now report
        compareLeftKeys(propLeft, propRight);
        
        //    report right keys as excess if needed
        compareRightKeys(propLeft, propRight);
        
        //    total results count
        
        if(differenceCount > 0)
        {
            // The count includes differences that were counted even though their report flag
            // suppressed the line.
            System.out.println(stringTable[14] + differenceCount);
        }
        else
        {
            System.out.println(stringTable[16]);            
        }
    }

    //  helpers

    private void printSettings()
    {
        // Table entry 21 is printed before and after the settings, framing them.
        System.out.println(stringTable[21]);
        System.out.println(stringTable[20]);
        System.out.println(stringTable[17] + leftPath);
        System.out.println(stringTable[23] + rightPath);
        System.out.println(stringTable[19] + String.valueOf(printValues));
        System.out.println(stringTable[24] + String.valueOf(reportMissingInRight));
        System.out.println(stringTable[22] + String.valueOf(reportMissingInLeft));
        System.out.println(stringTable[18] + String.valueOf(reportDifferentValues));
        System.out.println(stringTable[21]);
    }

    /**
     * Prints each side's key count when that side loaded, then one message for whichever side or
     * sides failed. It returns true only when both are non-null.
     */
    private boolean isBothLoaded(Properties propLeft, Properties propRight)
    {
        boolean isLoaded = false;
        
        System.out.println(" ");

        if( propLeft != null )
            System.out.println(stringTable[3] + propLeft.size());

        if( propRight != null )
            System.out.println(stringTable[1] + propRight.size());
                
        //    comprehensive if then evaluate since some may not have been initialized and so are null
        if( propLeft != null && propRight == null )
        {
            System.out.println(stringTable[4]);       //  != null
        }
        else if( propLeft == null && propRight != null)
        {
            System.out.println(stringTable[2]);      // != null
        }
        else if( propLeft == null && propRight == null )
        {
            System.out.println(stringTable[5]);      //  == null
        }
        else
            isLoaded = true;
    
        return( isLoaded );
    }
    
    /**
     * Checks every left key against the right file; keys present in both files are judged here and
     * only here.
     */
    private void compareLeftKeys(Properties propLeft, Properties propRight)
    {
        String key;
        String leftKeyVal, rightKeyVal;
        Enumeration enumLeft = propLeft.keys();
        
        while(enumLeft.hasMoreElements())
        {
            key = (String)enumLeft.nextElement();
            // Values read by Properties.load are strings, so this cast holds for loaded files.
            leftKeyVal = (String)propLeft.get(key);
        
            // If a key has no value, the message is printed and the loop breaks, so no further
            // left keys are checked.
            if(leftKeyVal == null)
            {
                System.out.println(key + stringTable[27]);
                
                break;
            }
            
            rightKeyVal = (String)propRight.get(key);            
            
            // compareEntry handles a null right value as a key missing in right.
            compareEntry(key, leftKeyVal, rightKeyVal);        
        }
    }
    
    /**
     * Walks the right keys only to find keys absent from the left file.
     */
    private void compareRightKeys(Properties propLeft, Properties propRight)
    {
        String rightKeyVal, key;
        String leftKeyVal;
        Enumeration enumRight = propRight.keys();
        
        while(enumRight.hasMoreElements())
        {
            key = (String)enumRight.nextElement();
            rightKeyVal = (String)propRight.get(key);
        
            if(rightKeyVal == null)
            {
                System.out.println(key + stringTable[0]);
                
                break;
            }
            
            leftKeyVal = (String)propLeft.get(key);            
            
            // Keys present on both sides were already compared in compareLeftKeys; skipping them
            // here stops a difference being counted twice.
            if(leftKeyVal == null)
                compareEntry(key, leftKeyVal, rightKeyVal);        
        }
    }
    
    /**
     * Every difference increments the counter whether or not it is printed. Each of the three
     * cases returns or ends early, so one call adds at most 1.
     */
    private void compareEntry(String key, String leftKeyVal, String rightKeyVal)
    {
        // The replacement happens before the equality test, so the values are compared in their
        // replaced forms.
        if(leftKeyVal != null) leftKeyVal = leftKeyVal.replaceAll("\n", stringTable[10]);                    
        if(rightKeyVal != null) rightKeyVal = rightKeyVal.replaceAll("\n", stringTable[10]);                    
        
        // A null left value can only come from compareRightKeys, meaning the key exists only in
        // the right file.
        if(leftKeyVal == null)
        {
            ++differenceCount;      //    even if configured not found, still count
            
            if(reportMissingInLeft)
            {
                if(printValues)
                    System.out.println(stringTable[11] + key + "" + rightKeyVal);
                else
                    System.out.println(stringTable[11] + key);    //    value not present
            }
            
            return;
        }
        
        // A null right value can only come from compareLeftKeys, meaning the key exists only in
        // the left file.
        if(rightKeyVal == null)
        {
            ++differenceCount;      //    even if configured not found, still count
            
            if(reportMissingInRight)
            {
                if(printValues)
                    System.out.println(stringTable[9] + key + "" + leftKeyVal);
                else
                    System.out.println(stringTable[9] + key);    //    value not present
            }
            
            return;
        }
        
        // Reached only when both values are present, so equals cannot be called on null here.
        if(!leftKeyVal.equals(rightKeyVal))
        {
            ++differenceCount;      //    even if configured not found, still count
            
            if(reportDifferentValues)
            {
                if(printValues)
                {
                    System.out.println(stringTable[8] + key);
                    System.out.println(stringTable[6] + leftKeyVal + "");
                    System.out.println(stringTable[7] + rightKeyVal + "");
                }
                else
                    System.out.println(stringTable[8] + key);                
            }
        }    
    }

    /**
     * <p>Command line processor</p>
     *
     * <p>Accepts 0, 2, 3 or 6 parameters; omitted ones
     * take defaults. The parameters are:
     *<ol>
     *<li>leftPath</li>
     *<li>rightPath</li>
     *<li>printValues</li>
     *<li>missingInRight</li>
     *<li>missingInLeft</li>
     *<li>differentValues</li>
     *</ol>
     *</p>
     */
    public static void main(String[] args)
    {
        PropertiesCompare propertiesCompare = null;
                                                     
        // Boolean.valueOf gives true only for "true" in any letter case; any other text turns that
        // flag off.
        if(args != null && args.length == 6)
        {  //  all parameters entered
            propertiesCompare = 
                new PropertiesCompare(
                                args[0], args[1], 
                                Boolean.valueOf(args[2]).booleanValue(),
                                Boolean.valueOf(args[3]).booleanValue(),
                                Boolean.valueOf(args[4]).booleanValue(),
                                Boolean.valueOf(args[5]).booleanValue());
        }
        else if(args != null && args.length == 3)
        {   //  default to report every case
          // The three-argument form sets printValues; the three report flags stay on.
          propertiesCompare = 
              new PropertiesCompare(
                              args[0], 
                              args[1], 
                              Boolean.valueOf(args[2]).booleanValue(),
                              true, true, true);
        }
        else if(args != null && args.length == 2)
        {   //  default to report every case
            propertiesCompare = 
                new PropertiesCompare(args[0], args[1], true, true, true, true);
        }
        else if(args != null && args.length > 0)
        {
            // A count of 1, 4, 5 or more than 6 ends the run without comparing or printing
            // anything.
            return; //   failed startup due to parameters format
        }
        else
            propertiesCompare = new PropertiesCompare();
        
        // Reached only when one of the branches above built an instance.
        propertiesCompare.performCompare();
    }
    
    /**
     * Only a one-character input is changed, by XOR with 0x9; input of any other length is
     * returned as is.
     */
    private static char[] toMaskedChars(String val)
    {
        char[] chars = val.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (0x9 ^ chars[0]);
        }
        return chars;
    }

    /**
     * XORs each char with a key picked by index modulo 5. For example, index 3 gives 3 % 5 = 3, so
     * that char is XORed with 51.
     */
    private static String unmask(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i ++)
        {
            int val = 9;
            switch (i % 5)
            {
                case 0: val = 25; break;
                case 1: val = 108; break;
                case 2: val = 12; break;
                case 3: val = 51; break;
                default: val = 9;
            }
            chars[i] = (char) (chars[i] ^ val);
        }
        return (new String(chars)).intern();
    }

    /**
     * Indexed directly throughout the class, so adding or moving an entry shifts every use after
     * it.
     */
    private static final String [] stringTable = {
        /* 00 */ unmask(toMaskedChars("")),
        /* 01 */ unmask(toMaskedChars("")),
        /* 02 */ unmask(toMaskedChars("")),
        /* 03 */ unmask(toMaskedChars("")),
        /* 04 */ unmask(toMaskedChars("")),
        /* 05 */ unmask(toMaskedChars("")),
        /* 06 */ unmask(toMaskedChars("")),
        /* 07 */ unmask(toMaskedChars("")),
        /* 08 */ unmask(toMaskedChars("")),
        /* 09 */ unmask(toMaskedChars("")),
        /* 10 */ unmask(toMaskedChars("")),
        /* 11 */ unmask(toMaskedChars("")),
        /* 12 */ unmask(toMaskedChars("")),
        /* 13 */ unmask(toMaskedChars("")),
        /* 14 */ unmask(toMaskedChars("")),
        /* 15 */ unmask(toMaskedChars("")),
        /* 16 */ unmask(toMaskedChars("")),
        /* 17 */ unmask(toMaskedChars("")),
        /* 18 */ unmask(toMaskedChars("")),
        /* 19 */ unmask(toMaskedChars("")),
        /* 20 */ unmask(toMaskedChars("")),
        /* 21 */ unmask(toMaskedChars("")),
        /* 22 */ unmask(toMaskedChars("")),
        /* 23 */ unmask(toMaskedChars("")),
        /* 24 */ unmask(toMaskedChars("")),
        /* 25 */ unmask(toMaskedChars("")),
        /* 26 */ unmask(toMaskedChars("")),
        /* 27 */ unmask(toMaskedChars("")),
    };
}
