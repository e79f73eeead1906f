/*
 * Shows a VarBindList as a three-column Swing table of name, syntax and value, with one row per
 * variable binding. Changes made through addVarBind, removeVarBindAt and setVarBindList fire a
 * full data-changed event so attached tables repaint. Edits made straight on the list from
 * getVarBindList fire nothing. The column headers come from a static array that is built once when
 * the class is initialized, and getValueAt turns any failure into an empty cell.
 */
package com.valtarex.protocols.snmp;

import javax.swing.table.AbstractTableModel;

public class AstractTableModelVarBinds extends AbstractTableModel
{
	VarBindList m_vblist = new VarBindList();
    /**
     * Headers are stored in the reverse order of columnTitles, so header 0 is columnTitles[2].
     * This instance initializer can read columnTitles because the static block fills it during
     * class initialization, before any instance exists.
     */
    String m_szColumns[] = new String[]{columnTitles[2], columnTitles[1], columnTitles[0]};

    private static final String columnTitles[];

    public void addVarBind(VarBind vb)
    {
        m_vblist.addVarBind(vb);

        this.fireTableDataChanged();
    }

    public void removeVarBindAt(int index)
    {
        try
        {
            // When the list rejects the index with ExceptionInvalidIndex, the event below is
            // skipped and the catch leaves the model untouched.
            m_vblist.removeVarBindAt(index);
            this.fireTableDataChanged();
        }
        catch (ExceptionInvalidIndex eii)
        {
        }
    }

    @Override
    public int getColumnCount()
    {
        return m_szColumns.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        try
        {
            // A failing lookup or accessor drops to the catch and yields an empty cell; a column
            // index above 2 also ends with an empty string.
            VarBind vb = m_vblist.varbindAt(rowIndex);

            if (columnIndex == 0)
            {
                // name  (oid)
                return vb.getName();
            }
            else if (columnIndex == 1)
            {
                // syntax
                return Integer.toString(vb.getSyntax());
            }
            else if (columnIndex == 2)
            {
                // value
                return vb.getStringValue();
            }
        }
        catch (Exception ex)
        {
            return "";
        }

    	return "";
    }

    @Override
    public int getRowCount()
    {
        return m_vblist.size();
    }

    @Override
    public String getColumnName(int column)
    {
        // There is no range check here, so a column outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return m_szColumns[column];
    }

    public VarBindList getVarBindList()
    {
        return m_vblist;
    }

    public void setVarBindList(VarBindList vblist)
    {
        // The list is kept by reference, not copied, so the caller and the model share it from
        // here on.
        m_vblist = vblist;
        this.fireTableDataChanged();
    }

    /**
     * Copies the string into a new char array; only a one-char string has that char XORed with a
     * fixed key, other lengths pass unchanged.
     */
    private static char[] toXorChars(String string)
    {
        char chars[] = string.toCharArray();
        
        if(chars.length== 1)
            chars[0] = (char)(chars[0]^(char)0x70);
        
        return chars;
    }
    private static String xorDecode(char string[])
    {
        int len = string.length;
        char dest[] = string;
        String sDest;

        int i = 0;
        // Each char is XORed in place with a key picked by its index modulo 5, so index 7 uses the
        // same key as index 2; the result is then interned.
        for(int count = len; i < count; i++)
        {
            char originalChar = dest[i];
            char xyzChar;
            switch((int)(i%(char)5))
            {
            	case 00: 
                {
                    xyzChar=(char)0x0006;
                    break;
                }
            	case 01: 
                {
                    xyzChar=(char)0x006C;
                    break;
                }
            	case 02: 
                {
                    xyzChar=(char)0x0057;
                    break;
                }
            	case 03:
                {
                    xyzChar=(char)0x002E;
                    break;
                }
            	default:
                {
                    xyzChar=(char)0x0070;
                    break;
                }            }
            dest[i] = (char)(originalChar ^ xyzChar);
        }
        sDest = new String(dest);
        sDest = sDest.intern();
        return sDest;
    }
	static
	{
	  columnTitles = (new String[] {
		      xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
		  });
	    
	}
}
