/*
 * Walks a directory tree under a base directory plus a left subdirectory. For each regular file it
 * builds the matching path under a right subdirectory and runs a full PropertiesCompare on the
 * pair, or prints a notice when the right file is absent. Subdirectories are handled by recursion.
 * The base path is a static field set by the constructor and read when paths are built, so any
 * later instance replaces it for the whole class.
 */
package com.valtarex.lib.util;

import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * <p>Generates a report for properties file 
 * differences. Created to automate the reporting
 * process based on PropertiesCompare.
 *</p>
 */
public class PropertiesReport
{
    /**
     * Static and overwritten by each constructor call, so every instance shares the latest value.
     */
    private static String   baseDirectory = "";
    private static String   leftSubDir = unmask(toMaskedChars(""));
    private static String   rightSubDir = unmask(toMaskedChars(""));
    private String[]        resFileNames;
    static ResourceBundle   resourceBundle = null;
    static final String     lineSeparator = System.getProperty(unmask(toMaskedChars("")));
    
    public PropertiesReport(String rootBuildDir)
    {   //  constructor
        super();    
        
        // In main, the constructor runs before the arguments to compareDirectory are evaluated, so
        // baseDirectory already holds the new root when it is read there.
        baseDirectory = rootBuildDir;
        
        if(!baseDirectory.endsWith(""))
            baseDirectory = baseDirectory + "";
    }

    /**
     * The new array holds the same element references, not copies. System.arraycopy throws
     * ArrayStoreException if any element is not a String.
     */
    public void setResFileNames(Object[] acdcResPathNames)
    {
        resFileNames = new String[acdcResPathNames.length];
        System.arraycopy(acdcResPathNames, 0, 
                         resFileNames, 0, 
                         resFileNames.length);
    }
    
    /**
     * Returns the stored array itself, so a caller's edits change this object.
     */
    public String[] getResFileNames()
    {
        return (resFileNames);
    }

    /**
     * Every report flag is on, so each pair gets the full comparison.
     */
    private void comparePair(String szPathLeft, String szPathRight)
    {
        PropertiesCompare propertiesCompare = null;
            
        propertiesCompare = 
            new PropertiesCompare(szPathLeft, szPathRight, true, true, true, true);
                
        propertiesCompare.performCompare();
        
        System.out.println(lineSeparator + lineSeparator);
    }
                                                                        
    /**
     * The parameter hides the static field. The listed directory is the parameter plus the
     * subdirectory path, while the compared paths are built from the static field. The
     * subdirectory path grows by one name at each level of recursion.
     */
    private void compareDirectory(String baseDirectory, String szSubDirCombination)
    {
        String szPathLeftFull, szPathRightFull;
        String szBase = baseDirectory + szSubDirCombination;
        File fileTarget = null;
        File file;
        File[] fileAttrs;
        
        fileTarget = new File(szBase);                
	
        // listFiles returns null when the path is not a directory; that case ends at the check
        // just below.
        fileAttrs = fileTarget.listFiles();
    
        if(!fileTarget.isDirectory())
        {
            System.out.println(stringTable[6] + szBase + stringTable[5]);
            System.out.println(stringTable[7]);
            // Exits the JVM with status -1, ending the whole report, including any directories
            // still waiting up the recursion.
            System.exit(-1);
        }
    
        for(int i = 0, iFileLen = fileAttrs.length; fileAttrs != null && i < iFileLen; i++)
        {
            file = fileAttrs[i];

            if(file.isFile())
            {
                szPathLeftFull = PropertiesReport.baseDirectory + leftSubDir + szSubDirCombination + "" + file.getName();
                szPathRightFull  = PropertiesReport.baseDirectory + rightSubDir + szSubDirCombination + "" + file.getName();
                
                // A left file with no right counterpart is only mentioned; it is not counted as a
                // difference.
                if(new File(szPathRightFull).exists())
                    comparePair(szPathLeftFull, szPathRightFull);
                else
                    System.out.println(stringTable[8] + file.getName() + stringTable[4]);
            }
            
            // Descending with the same first argument keeps every level rooted at the same left
            // tree.
            if(file.isDirectory())
                compareDirectory(baseDirectory, szSubDirCombination + "" + file.getName());
        }    
    }

    /**
     * <p>Command line arguments processor. Only one required
     * parameter, the base directory of branch reports.</p>
     */
    public static void main(String[] args)
    {
        // Anything other than exactly one argument only prints the usage text.
        if(args == null || args.length != 1)
        {
            System.out.println(lineSeparator + stringTable[0] + lineSeparator);
        }
        else
        {
            // generate the report
            System.out.println(stringTable[2]);
            System.out.println(stringTable[3]);
            System.out.println(stringTable[1] + (new Date()).toString());
            System.out.println(stringTable[2] + lineSeparator);
            // The walk starts with an empty subdirectory path, so the top level of the left tree
            // is listed first.
            new PropertiesReport(args[0]).compareDirectory(baseDirectory + leftSubDir, "");
        }
    }
    
    /**
     * Only a one-character input is changed, by XOR with 0x13; input of any other length is
     * returned unchanged.
     */
    private static char[] toMaskedChars(String val)
    {
        char[] chars = val.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (0x13 ^ chars[0]);
        }
        return chars;
    }

    /**
     * XORs each char with a key picked by index modulo 5. For example, index 5 gives 5 % 5 = 0, so
     * that char is XORed with 120.
     */
    private static String unmask(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i ++)
        {
            int val = 19;
            switch (i % 5)
            {
                case 0: val = 120; break;
                case 1: val = 77; break;
                case 2: val = 82; break;
                case 3: val = 70; break;
                default: val = 19;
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
        /* 05 */ unmask(toMaskedChars("")),
        /* 06 */ unmask(toMaskedChars("")),
        /* 07 */ unmask(toMaskedChars("")),
        /* 08 */ unmask(toMaskedChars("")),
    };
}
