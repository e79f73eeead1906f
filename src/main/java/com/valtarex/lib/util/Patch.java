package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import javax.swing.JDialog;

/**
 * <p>Class created as a patch to older classes
 * to correct functionality.</p>
**/
// ********************************************************************** */

public class Patch
{
    /**
     * <p>Fixes any non-resizeable dialog by stepping through a repack,
     * saving the resizeable flag, set to resizeable pack, then restore
     * resizeable flag.</p>
     *
     * @param dialog dialog to fix
     * @pre none
     * @post dialog will be either resizeable or non-resizeable based on preset state.
     * @exception no exceptions thrown (WILL NEVER THROW AN EXCEPTION FOR ANY REASON)
     */
    public void fixNonResizableDlg(JDialog dialog)
    {
        try
        {
            // The flag is saved so the dialog ends with its original resizable setting after
            // packing.
            boolean resizable = dialog.isResizable();
            // pack runs while the dialog is resizable, then the flag is restored. If pack throws,
            // the dialog is left resizable.
            dialog.setResizable(true);
            dialog.pack();
            dialog.setResizable(resizable);
        }
        catch(Exception e)
        {    //  never fail here
            // Any Exception, including a NullPointerException for a null dialog, is logged and
            // swallowed, so the caller never sees it.
            Trace.logInfo(stringTable[1], stringTable[0]);
        }
    }

    /**
     * A one-character input is XORed with 0x78 first.
     */
    private static char[] toMaskedChars(String val)
    {
        char[] chars = val.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (0x78 ^ chars[0]);
        }
        return chars;
    }

    private static String unmask(char[] chars)
    {
        // The key cycles by index modulo 5 through 47, 34, 36, 32 and 120.
        for (int i = 0, length = chars.length; i < length; i ++)
        {
            int val = 120;
            switch (i % 5)
            {
                case 0: val = 47; break;
                case 1: val = 34; break;
                case 2: val = 36; break;
                case 3: val = 32; break;
                default: val = 120;
            }
            chars[i] = (char) (chars[i] ^ val);
        }
        return (new String(chars)).intern();
    }

    private static final String [] stringTable = {
        /* 00 */ unmask(toMaskedChars("")),
        /* 01 */ unmask(toMaskedChars("")),
    };
}
