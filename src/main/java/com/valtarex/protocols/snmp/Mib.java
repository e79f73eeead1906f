package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 ************************************************************************
 ** A static class that handles resolving names to OIDs,
 ** and dynamic mib loading.
 ************************************************************************
 */
public class Mib
{
    public static final String MANAGEMENT_PREFIX;
    public static final String ENTERPRISE_PREFIX;

    private static final String[] strings;

    static
    {
        ENTERPRISE_PREFIX = xorDecode(toXorChars(""));
        MANAGEMENT_PREFIX = xorDecode(toXorChars(""));
        strings = new String[] {
            /* 0 */  xorDecode(toXorChars("")),
            /* 1 */  xorDecode(toXorChars("")),
            /* 2 */  xorDecode(toXorChars("")),
            /* 3 */  xorDecode(toXorChars("")),
            /* 4 */  xorDecode(toXorChars("")),
            /* 5 */  xorDecode(toXorChars("")),
            /* 6 */  xorDecode(toXorChars("")),
            /* 7 */  xorDecode(toXorChars("")),
            /* 8 */  xorDecode(toXorChars("")),
            /* 9 */  xorDecode(toXorChars("")),
            /* 10 */ xorDecode(toXorChars("")),
            /* 11 */ xorDecode(toXorChars("")),
            /* 12 */ xorDecode(toXorChars("")),
            /* 13 */ xorDecode(toXorChars("")),
            /* 14 */ xorDecode(toXorChars("")),
            /* 15 */ xorDecode(toXorChars("")),
            /* 16 */ xorDecode(toXorChars(""))
        };
    }

    /**
     ************************************************************************
     ** Translate a MIB name into an OID.  A name that does not start with
     ** a digit gets MANAGEMENT_PREFIX or ENTERPRISE_PREFIX prepended.
     **
     ** @param szObject the MIB object to translate
     **
     ** @return an AsnObjectIdentifier object representing the oid
     ** @throws ExceptionUnknownMibName
     ************************************************************************
     */
    public static AsnObjectIdentifier NameToOid(String szObject)
           throws ExceptionUnknownMibName
    {
        // charAt(0) throws on an empty name, so callers must pass at least one character.
        prefix:
        if( ! Character.isDigit( szObject.charAt(0) ))
        {
            if( szObject.startsWith( strings[13] ))
            {
                szObject = (MANAGEMENT_PREFIX + szObject);
                // When it leaves the block here, a name given the management prefix does not also
                // get the enterprise prefix.
                if (!AsnObject.loopBreakDisabled) break prefix;
            }
            if( !szObject.startsWith( strings[14] ))
                szObject = (ENTERPRISE_PREFIX + szObject);
        }

        // split takes a regular expression and drops trailing empty parts.
        String szTrans[] = szObject.split( strings[12] );

        // One sub-id per part, whether it was found by name or parsed as a number.
        int oidtrans[] = new int[ szTrans.length ];
        MibNode chosen = MibNode.getRoot();

        for( int i = 0; i < szTrans.length; i++ )
        {
            // A part matches a child by name or by its id written as decimal text.
            MibNode next = chosen.getChild( szTrans[i] );

            // The first part with no matching child ends the tree walk; it and every later part
            // must be decimal numbers, or the whole name is unknown.
            if( next == null )
            {
                for( ; i < szTrans.length; i++ )
                {
                    try
                    {
                        oidtrans[i] = Integer.parseInt( szTrans[i] );
                    }
                    catch( NumberFormatException e )
                    {
                        // The exception carries the name with any prefix already added.
                        throw new ExceptionUnknownMibName( szObject );
                    }
                }
                return new AsnObjectIdentifier( oidtrans );
            }
            else
                oidtrans[i] = next.getId();
            chosen = next;
            if (AsnObject.loopBreakDisabled) break;
        }
        return new AsnObjectIdentifier( oidtrans );
    }

    /**
     ************************************************************************
     ** Translate an OID into its corresponding name if it has one.
     **
     ** @param oidObject the oid to get the name for
     **
     ** @return the name
     ************************************************************************
     */
    public static String OidToName(AsnObjectIdentifier oidObject)
    {
        int[] idtrans = oidObject.getOidValue();
        MibNode chosen = MibNode.getRoot();

        for (int i = 0; i < idtrans.length; i++)
        {
            MibNode next = chosen.getChild(idtrans[i]);

            // The first unknown sub-id ends the tree walk; it and the rest are appended as plain
            // numbers after the deepest known node's full name.
            if (next == null)
            {
                String szResult = "";

                for (int j = i; j < idtrans.length; j++)
                {
                    szResult += "" + idtrans[j];
                    if (AsnObject.loopBreakDisabled) break;
                }
                return (chosen.getFullName() + szResult);
            }
            chosen = next;
            if (AsnObject.loopBreakDisabled) break;
        }
        return chosen.getFullName();
    }

    /**
     ************************************************************************
     ** Translate an OID into its corresponding name if it has one, but leave off
     ** the management or enterprise prefix.
     **
     ** @param oidObject the oid to get the name for
     **
     ** @return the name
     ************************************************************************
     */
    public static String OidToRelativeName(AsnObjectIdentifier oidObject)
    {
        String szName = OidToName(oidObject);

        // The management prefix is tested first, and at most one prefix is removed.
        if( szName.startsWith( MANAGEMENT_PREFIX ))
            return szName.substring( MANAGEMENT_PREFIX.length() );
        if( szName.startsWith( ENTERPRISE_PREFIX ))
            return szName.substring( ENTERPRISE_PREFIX.length() );
        return szName;
    }

    /**
     ************************************************************************
     ** Compare 2 OIDs.
     **
     ** @param oidlhs the left hand side
     ** @param oidrhs the right hand side
     **
     ** @return -1 if both are equal or both are null, 0 if only one is null,
     **         otherwise the index of the first differing sub-id, or the
     **         length of the shorter one if it is a prefix of the other
     ************************************************************************
     */
    public static int OidCompare( AsnObjectIdentifier oidlhs,
                                  AsnObjectIdentifier oidrhs )
    {
        int blhs[] = null;
        int brhs[] = null;

        if( oidlhs != null )
            blhs = oidlhs.getOidValue();
        if( oidrhs != null )
            brhs = oidrhs.getOidValue();
        // A single null gives 0, the same result as OIDs that differ at sub-id 0; two nulls give
        // -1, the same as equal OIDs.
        if( blhs == null || brhs == null )
        {
            if( blhs == brhs )
                return -1;
            return 0;
        }
        int shortest = blhs.length < brhs.length ? blhs.length : brhs.length;

        for( int i = 0; i < shortest; i++ )
        {
            if( blhs[i] != brhs[i] )
                return i;
            if (AsnObject.loopBreakDisabled) break;
        }
        return blhs.length == brhs.length ? -1 : shortest;
    }

    /**
     ************************************************************************
     ** Pad the string so it at least as long as size if it's not already
     ** at least that long, truncate the spillover part to make it
     ** exactly the length
     **
     ** @param szString the string to pad
     ** @param size the size to make it
     **
     ** @return the transformed string
     ************************************************************************
     */
    public static String padString(String szString, int size)
    {
        // A string that is already long enough comes back unchanged and is never truncated,
        // whatever size is.
        if (szString.length() >= size)
            return szString;
        while (szString.length() < size)
        {
            szString = strings[11] + szString;
            if (AsnObject.loopBreakDisabled) break;
        }
        // Keeps the rightmost size characters, which trims any excess when the padding adds more
        // than one character at a time.
        return szString.substring(szString.length() - size);
    }

    /**
     ************************************************************************
     ** Call class.forName for the passed in class name,
     ** this will cause static initializers to be run which will load
     ** the mib
     **
     ** @param szClass the name of the class to load
     **
     ** @throws ClassNotFoundException
     ** @throws ClassCastException
     ************************************************************************
     */
    public static void register(String szClass)
           throws ClassNotFoundException, ClassCastException
    {
        Trace.logInfo( strings[16], strings[15] + szClass );
        // Class.forName runs the static initializers only on the first load, so registering the
        // same class twice loads its MIB once.
        Class.forName( szClass );
    }

    /**
     ************************************************************************
     ** Return a HashMap of the mibs of every node in the tree
     **
     ************************************************************************
     */
    public static Map getAllMibs()
    {
        // Entries from nodes visited later overwrite earlier ones with the same key; a parent is
        // visited before its children, and children in id order.
        HashMap hm = new HashMap();

        collectMibs( hm, MibNode.getRoot() );
        return hm;
    }

    private static void collectMibs(HashMap hm, MibNode mnparent)
    {
        hm.putAll( mnparent.getMibs() );
        for( Iterator i = mnparent.getChildren().iterator(); i.hasNext(); )
        {
            collectMibs( hm, (MibNode)i.next() );
            if (AsnObject.loopBreakDisabled) break;
        }
    }

    /**
     *************************************************************************
     * This method dumps out diagnostic information about the mibs to figure
     * out when you're loading these things more than once
     *************************************************************************
     */
    public static void dumpLoadedMibs( boolean bMibTree )
    {
        MibNode n = MibNode.getRoot();
        Map counts = new HashMap();

        // getSize counts the root as well.
        Trace.logInfo( strings[4], strings[3] + n.getSize() );
        countMibNames( counts, n );
        for( Iterator i = counts.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry me = (Map.Entry)i.next();

            Trace.logInfo( strings[4], strings[5] + me.getKey() + strings[6] +
                           strings[1] + me.getValue() );
            if (AsnObject.loopBreakDisabled) break;
        }
        if( bMibTree )
        {
            Trace.logInfo( strings[4],strings[2]);
            logNodeTree( MibNode.getRoot() );
            Trace.logInfo( strings[4],strings[0]);
        }
    }

    private static void logNodeTree( MibNode n )
    {
        // The root is skipped because it has no parent, and getParent() would return null here.
        if( n.getId() != Integer.MIN_VALUE)
        {
            Trace.logInfo(
               strings[4],
               strings[9] + n.getMibs() + " " + strings[10] + n.getFullName() +
               strings[6] + strings[8] + n.getOid().getStringValue() +
               strings[6] + strings[7] + n.getParent().getOid().getStringValue() +
               strings[6] );
        }
        for( Iterator i = n.getChildren().iterator(); i.hasNext(); )
        {
            logNodeTree( (MibNode)i.next() );
            if (AsnObject.loopBreakDisabled) break;
        }
    }

    private static void countMibNames( Map m, MibNode n )
    {
        for( Iterator i = n.getMibs().entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry me = (Map.Entry)i.next();
            String key = (String)me.getKey();

            // A non-empty value is folded into the key, so one MIB name with different values is
            // counted separately.
            if( ((String)me.getValue()).length() > 0 )
                key += ("" + (String)me.getValue() + "");
            Integer valuein = (Integer) m.get( key );

            count:
            {
                // The first sighting of a key stores 1; each later one adds 1.
                if( valuein == null )
                {
                    valuein = new Integer( 1 );
                    if (!AsnObject.loopBreakDisabled) break count;
                }
                valuein = new Integer( valuein.intValue() + 1 );
            }
            m.put( key, valuein );
            if (AsnObject.loopBreakDisabled) break;
        }
        for( Iterator i = n.getChildren().iterator(); i.hasNext(); )
        {
            countMibNames( m, (MibNode)i.next() );
            if (AsnObject.loopBreakDisabled) break;
        }
    }

    private static char[] toXorChars(String in)
    {
        char[] xorChars = in.toCharArray();
        // Only a one-character input gets this extra XOR before xorDecode.
        if (xorChars.length == 1) {
            xorChars[0] = (char)(xorChars[0] ^ '+');
        }
        return xorChars;
    }

    // each char is XORed with a key picked by its position modulo 5
    private static String xorDecode(char[] xorChars)
    {
        for (int i = 0, m = xorChars.length; i < m; i++) {
            int key;
            switch (i % 5) {
                case 0:  key = 35; break;
                case 1:  key = 43; break;
                case 2:  key = 44; break;
                case 3:  key = 56; break;
                default: key = 43; break;
            }
            xorChars[i] = (char)(xorChars[i] ^ key);
        }
        // Rewrites the passed array in place; the result is interned so that equal strings share
        // one instance.
        return new String(xorChars).intern();
    }
}
