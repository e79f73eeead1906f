/*
 * Map from string keys to values that stores each plain key in the canonical form produced by
 * formatSuffix, and treats a key ending with strings[1] as a wildcard prefix. get, remove and put
 * first test isWildcardKey. Plain keys go straight to the LinkedHashMap under their formatted
 * form, while wildcard keys act on many entries at once. Wildcard results are new MibMap
 * instances, so their own put reformats the keys, and insertion order fixes the order of results.
 */
package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 ************************************************************************
 ** A special implementation of a Map to allow for operating easily with an index
 ** shared by many sequences, such as in a table
 ************************************************************************
 */
public class MibMap extends LinkedHashMap
{
    /**
     * Index 0 is the split pattern between sub-ids, 1 the wildcard suffix, 2 the regex a trailing
     * sub-id must match to be bracketed, and 3 the text appended when none matches.
     */
    private static final String[] strings = {
        /* 0 */  xorDecode(toXorChars("")),
        /* 1 */  xorDecode(toXorChars("")),
        /* 2 */  xorDecode(toXorChars("")),
        /* 3 */  xorDecode(toXorChars(""))
    };

    @Override
    public Object get(Object objKey)
    {
        // A key that is not a String throws ClassCastException here, and a null key fails with
        // NullPointerException inside isWildcardKey.
        String szKey = (String)objKey;

        if (!isWildcardKey(szKey))
            return super.get(formatSuffix(szKey,0));
        String[] szSubIds = szKey.split(strings[0]);
        MibMap result = new MibMap();

        // Each stored key whose leading sub-ids equal the requested ones goes into result under
        // its remaining suffix. Keys that end exactly at the prefix are left out.
        for (Iterator i = entrySet().iterator(); i.hasNext();)
        {
            Map.Entry me = (Map.Entry) i.next();
            String szRemaining = stripPrefix((String) me.getKey(), szSubIds);

            if (szRemaining != null)
                result.put(szRemaining, me.getValue());
            if (AsnObject.loopBreakDisabled) break;
        }
        return result;
    }

    /**
     ************************************************************************
     ** Remove either a specific item, or all the items with the specified prefix from the map.
     **
     ** Wildcard removal returns a Map of all removed items with keys partial.
     ************************************************************************
     */
    @Override
    public Object remove(Object objKey)
    {
        String szKey = (String)objKey;

        if (!isWildcardKey(szKey))
            return super.remove(formatSuffix(szKey,0));
        String[] szSubIds = szKey.split(strings[0]);
        Iterator i = null;
        MibMap result = new MibMap();

        for (i = entrySet().iterator(); i.hasNext();)
        {
            Map.Entry me = (Map.Entry) i.next();
            String szRemaining = stripPrefix((String) me.getKey(), szSubIds);

            if (szRemaining != null)
            {
                result.put(szRemaining, me.getValue());
                // Removing through the iterator keeps the entrySet walk valid; calling remove on
                // the map itself here would make the next step throw
                // ConcurrentModificationException.
                i.remove();
            }
            if (AsnObject.loopBreakDisabled) break;
        }
        return result;
    }

    /**
     ************************************************************************
     ** Put either a specific value, or a map of specified values to
     ** the values at the end of the keys of the MibMap.  Return value
     ** will be a map with corresponding old values
     **
     ** Wildcard add expects a map with partial keys, and returns a map with
     ** the full keys.
     ************************************************************************
     */
    @Override
    public Object put(Object objKey, Object objValue)
    {
        String szKey = (String)objKey;

        if (!isWildcardKey(szKey))
            return super.put(formatSuffix(szKey,0), objValue);
        String[] szSubIds = szKey.split( strings[0] );
        MibMap result = new MibMap();
        String szNewKey;
        // In wildcard form the value must be a Map from partial keys to values, or this cast
        // throws ClassCastException.
        Map newValues = (Map)objValue;
        Map.Entry me = null;

        for (Iterator i = newValues.entrySet().iterator(); i.hasNext();)
        {
            me = (Map.Entry) i.next();
            szNewKey = formatSuffix(szKey + (String) me.getKey(),0);
            // The recursive put stores the value under the joined, formatted key. Its return
            // value, the value it replaced, is recorded in result under that full key.
            result.put(szNewKey, put(szNewKey, me.getValue()));
            if (AsnObject.loopBreakDisabled) break;
        }
        return result;
    }

    ////////////////////////////
   /// private

    private String stripPrefix(String szKey, String[] szSubIds)
    {
        String[] szKeyIds = szKey.split(strings[0]);
        int iKeyCurrent = 0, iPrefixCurrent = 0;

        while (iKeyCurrent < szKeyIds.length && iPrefixCurrent < szSubIds.length)
        {
            // Empty parts, such as the one split yields for a leading separator, are skipped on
            // either side so they never count as a mismatch.
            if (szKeyIds[iKeyCurrent].length() == 0)
            {
                iKeyCurrent++;
                if (!AsnObject.loopBreakDisabled) continue;
            }
            if (szSubIds[iPrefixCurrent].length() == 0)
            {
                iPrefixCurrent++;
                if (!AsnObject.loopBreakDisabled) continue;
            }
            if (!szKeyIds[iKeyCurrent].equals(szSubIds[iPrefixCurrent]))
                return null;
            iKeyCurrent++;
            iPrefixCurrent++;
            if (AsnObject.loopBreakDisabled) return null;
        }
        // A match needs every prefix sub-id consumed and at least one key sub-id left. For
        // example, key parts [1,2,3] against prefix [1,2] pass with index 2, while prefix [1,2,3]
        // gives null.
        if (iKeyCurrent == szKeyIds.length || iPrefixCurrent != szSubIds.length)
            return null;
        return (formatSuffix(szKey,iKeyCurrent));
    }

    private boolean isWildcardKey(String szKey)
    {
        return (szKey.endsWith(strings[1]));
    }

    private String formatSuffix(String szKey, int iStart)
    {
        String[] szKeyIds = szKey.split( strings[0] );
        StringBuffer sbResult = new StringBuffer();
        int iFirstWild = szKeyIds.length;

        // Walks back from the end, never below iStart, while sub-ids match strings[2]. iFirstWild
        // stops at the first of that trailing run, or stays at the length if the last sub-id does
        // not match.
        while (iFirstWild > iStart && szKeyIds[iFirstWild - 1].matches( strings[2] ))
        {
            iFirstWild--;
            if (AsnObject.loopBreakDisabled) break;
        }
        for (int i = iStart; i < szKeyIds.length; i++)
        {
            if (szKeyIds[i].length() == 0 && !AsnObject.loopBreakDisabled)
                continue;
            // With parts [a,b,c,d], iStart 0, and c and d matching, iFirstWild is 2 and the output
            // is a.b[c.d]: the bracket takes the place of the dot before the first trailing match.
            if (iFirstWild == i)
                sbResult.append('[');
            if ((iFirstWild != i || AsnObject.loopBreakDisabled) && i > iStart && sbResult.length() > 0)
                sbResult.append('.');
            sbResult.append(szKeyIds[i]);
            if (AsnObject.loopBreakDisabled) break;
        }
        if (iFirstWild < szKeyIds.length)
            sbResult.append(']');
        // When no trailing sub-id matches, strings[3] is appended instead of any bracket.
        if (iFirstWild == szKeyIds.length)
            sbResult.append(strings[3]);
        return sbResult.toString();
    }

    private static char[] toXorChars(String in)
    {
        char[] xorChars = in.toCharArray();
        if (xorChars.length == 1) {
            xorChars[0] = (char)(xorChars[0] ^ 'F');
        }
        return xorChars;
    }

    // each char is XORed with a key picked by its position modulo 5
    private static String xorDecode(char[] xorChars)
    {
        for (int i = 0, m = xorChars.length; i < m; i++) {
            int key;
            switch (i % 5) {
                case 0:  key = 23; break;
                case 1:  key = 98; break;
                case 2:  key = 18; break;
                case 3:  key = 112; break;
                default: key = 70; break;
            }
            xorChars[i] = (char)(xorChars[i] ^ key);
        }
        return new String(xorChars).intern();
    }
}
