package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MibXmlExporter
{
    private boolean _exportDescriptions = true; // by default should export descriptions
    
    private final StringBuffer _escapeXmlBuffer = new StringBuffer();
    
    private static final String[] strings;

    static
    {
        final String[] b = { "", "", "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "", "", "",
                             "" };
        final int n = b.length;
        final String[] s = new String[n];
        for (int i = 0; i < n; i++)
        {
            s[i] = decodeString(decodeChars(b[i]));
        }
        strings = s;
    }

    private static char[] decodeChars(String s)
    {
        char[] a = s.toCharArray();
        if (a.length == 1)
        {
            a[0] ^= 0x5f;
        }
        return a;
    }

    private static String decodeString(char[] a)
    {
        for (int i = 0, n = a.length; i < n; i++)
        {
            final int pad;
            switch (i % 5)
            {
            case 0:
                pad = 50;
                break;
            case 1:
                pad = 42;
                break;
            case 2:
                pad = 74;
                break;
            case 3:
                pad = 3;
                break;
            default:
                pad = 95;
            }
            a[i] ^= pad;
        }
        return new String(a).intern();
    }

    /**
     * Sets a flag that controls whether the export methods should include description 
     * text. 
     * 
     * @param exportDescriptions Set to <code>true</code> to enable description exporting
     * for the export methods. Set to <code>false</code> to disable it.
     */
    public void setExportDescriptions(boolean exportDescriptions)
    {
        _exportDescriptions = exportDescriptions;    
    }
    
    /**
     * Returns the current export description flag.
     * @return Whether the export methods should include description text in the output.
     */
    public boolean getExportDescriptions()
    {
        return _exportDescriptions;
    }
    
    /**
     * Replaces the characters that are special in XML with their escape strings.
     * @param str The input string to be escaped.
     * @return The escaped string.
     */
    private String escapeXml(String str)
    {
        final StringBuffer sb = _escapeXmlBuffer;
        sb.setLength(0);
        for (int i = 0; i < str.length(); i++)
        {
            char ch = str.charAt(i);
            switch (ch)
            {
            case '"':
                sb.append(strings[01]);
                break;
            case '\'':
                sb.append(strings[03]);
                break;
            case '<':
                sb.append(strings[04]);
                break;
            case '>':
                sb.append(strings[02]);
                break;
            case '&':
                sb.append(strings[00]);
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    /**
     * Exports the whole OID tree as xml to the specified output stream.
     * @param out The stream to receive the data
     * @throws IOException If there is an I/O problem
     */
    public void export(OutputStream out) throws IOException
    {
        export(null, out);
    }

    /**
     * Exports the portion of the OID tree that contains the specified mib as
     * xml to the specified output stream.
     * @param mibName The name of the mib, or null for the whole tree
     * @param out The stream to receive the data
     * @throws IOException If there is an I/O problem
     */
    public synchronized void export(String mibName, OutputStream out) 
        throws IOException
    {
        MibNode mibRoot = MibNode.getRoot();
        if (mibName != null)
        {
            mibRoot = findMibNode(mibRoot, mibName);
        }
        if (mibRoot == null)
        {
            return;
        }

        String mibFile = (String)mibRoot.getMibs().get(mibName);
        
        if (mibRoot.getId() != Integer.MIN_VALUE)
        {
            // use the parent so that the top node itself is exported as one of its children
            mibRoot = mibRoot.getParent();
        }

        String oid = "";
        if (mibRoot.getId() != Integer.MIN_VALUE)
        {
            oid = mibRoot.getOid().getStringValue();
        }
        
        // now we can dump the nodes under mibRoot
        PrintStream ps = new PrintStream(out);
        ps.println(strings[45] +
                        (mibName == null ? strings[48] : escapeXml(mibName)) +
                        strings[50] + escapeXml(oid)
                        + strings[46] + mibFile + strings[47]);
        exportChildren(strings[20], mibName, mibRoot, ps);
        ps.println(strings[49]);
        ps.flush();
    }

    /**
     * Recursively print out the contents of the specified node
     * @param prefix Indentation to print on this line
     * @param mibName Name of the mib to include, children not in this
     *        mib are excluded. If null, then all children are included.
     * @param node Node to print
     * @param ps Destinations stream for printing
     * @throws IOException If there is an I/O problem
     */
    private void exportNode(String prefix, String mibName, MibNode node, PrintStream ps)
        throws IOException
    {
        String type = strings[42];
        // node type codes
        switch (node.getType())
        {
            case 0:
                type = strings[33];
                break;
            case 3:
                type = strings[7];
                break;
            case 8:
                type = strings[37];
                break;
            case 6:
                type = strings[14];
                break;
            case 1:
                type = strings[23];
                break;
            case 5:
                type = strings[8];
                break;
            case 2:
                type = strings[19];
                break;
            case 9:
                type = strings[10];
                break;
            case 4:
                type = strings[11];
                break;
            case 7:
                type = strings[31];
                break;
        }

        String access = strings[22];
        if (node.isReadable() && node.isWriteable())
        {
            access = strings[16];
        }
        else if (node.isReadable())
        {
            access = strings[24];
        }
        else if (node.isWriteable())
        {
            access = strings[6];
        }

        String status = strings[34];
        if (node.getStatus() == 2)
        {
            status = strings[25];
        }
        else if (node.getStatus() == 1)
        {
            status = strings[15];
        }
        else if (node.getStatus() == 3)
        {
            status = strings[35];
        }
        else if (node.getStatus() == 4)
        {
            status = strings[13];
        }
        else if (node.getStatus() == 5)
        {
            status = strings[18];
        }

        String symbolicName = node.getTypeSymbol();
        if (symbolicName == null)
        {
            symbolicName = "";
        }
        else
        {
            symbolicName = strings[40] + escapeXml(symbolicName) + "";
        }

        ps.println(prefix + strings[30] + node.getId() + strings[17]
                        + escapeXml(node.getName()) + strings[5] + type
                        + strings[38] + access + strings[29] + status + ""
                        + symbolicName + "");
        ps.println();

        // description
        if (getExportDescriptions())
        {
            final String description = node.getDescription();
            if (description != null && description.trim().length() > 0)
            {
                ps.println(prefix + strings[26]);
                ps.println(prefix + strings[41]
                                + escapeXml(description.trim()));
                ps.println(prefix + strings[32]);
                ps.println();
            }
        }
        
        // constraints
        for (Iterator it = node.getConstraints().iterator(); it.hasNext();)
        {
            final Object constraint = it.next();
            if (constraint instanceof IntMibConstraint)
            {
                ps.println(prefix + strings[9]
                        + ((IntMibConstraint)constraint).getValue() +
                        strings[27]);
            }
            if (constraint instanceof IntRangeMibConstraint)
            {
                ps.println(prefix + strings[44]
                        + ((IntRangeMibConstraint)constraint).getLow() +
                        strings[28]
                        + ((IntRangeMibConstraint)constraint).getHigh() +
                        strings[27]);
            }
            if (constraint instanceof StringLengthMibConstraint)
            {
                ps.println(prefix + strings[12]
                        + ((StringLengthMibConstraint)constraint).getMinLength()
                        + strings[28] + ((StringLengthMibConstraint)constraint).
                        getMaxLength() + strings[27]);
            }
            if (constraint instanceof ByteArrayLengthMibConstraint)
            {
                ps.println(prefix + strings[12]
                        + ((ByteArrayLengthMibConstraint)constraint).getMinLength()
                        + strings[28] + ((ByteArrayLengthMibConstraint)constraint).
                        getMaxLength() + strings[27]);
            }
            if (!it.hasNext())
            {
                ps.println();
            }
        }

        // indexes
        for (Iterator it = node.getIndicies().iterator(); it.hasNext();)
        {
            final MibNode index = (MibNode) it.next();
            ps.println(prefix + strings[21]
                        + index.getOid().getStringValue()
                        + strings[27]);
            if (!it.hasNext())
            {
                ps.println();
            }
        }

        // symbols
        for (Iterator it = node.getSymbols().entrySet().iterator(); it.hasNext();)
        {
            final Map.Entry entry = (Map.Entry) it.next();
            ps.println(prefix + strings[39]
                                + escapeXml("" + entry.getKey())
                                + strings[43]
                                + escapeXml("" + entry.getValue())
                                + strings[27]);
            if (!it.hasNext())
            {
                ps.println();
            }
        }

        exportChildren(prefix + strings[20], mibName, node, ps);

        ps.println();
        ps.println(prefix + strings[36]);
    }

    private void exportChildren(String prefix, String mibName, MibNode parentNode, PrintStream ps)
        throws IOException
    {
        final Set children = parentNode.getChildren();
        for (Iterator it = children.iterator(); it.hasNext(); /* none */)
        {
            final MibNode childNode = (MibNode) it.next();
            if (containsMib(childNode, mibName))
            {
                exportNode(prefix, mibName, childNode, ps);
            }
        }
    }
    private boolean containsMib(MibNode node, String mibName)
    {
        if (mibName == null)
        {
            return true;
        }
        if (node.getMibs().containsKey(mibName))
        {
            return true;
        }

        final Set children = node.getChildren();
        for (Iterator it = children.iterator(); it.hasNext(); /* none */)
        {
            final MibNode childNode = (MibNode) it.next();
            if (containsMib(childNode, mibName))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Find the top node of the specified mib
     * @param node The node to search from
     * @param mibName The name of the mib to find
     * @return A node that contains all nodes belonging to the specified mib.
     *      null if the mib was not found
     */
    private MibNode findMibNode(MibNode node, String mibName)
    {
        if (mibName == null)
        {
            return node;
        }
        if (node.getMibs().containsKey(mibName))
        {
            return node;
        }
        MibNode resultNode = null;
        for (Iterator it = node.getChildren().iterator(); it.hasNext(); /* none */)
        {
            final MibNode n = findMibNode((MibNode) it.next(), mibName);
            if (resultNode == null)
            {
                resultNode = n;
            }
            else if (n != null)
            {
                // check for nulls here because just because the mib did not appear under
                // this child does not mean it wasn't under one of the other children.
                resultNode = commonAncestor(resultNode, n);
            }
        }
        
        return resultNode;
    }

    /**
     * Find the first ancestor that is an ancestor of both nodes
     * @param n1 Node 1
     * @param n2 Node 2
     * @return The closest ancestor shared by both nodes
     */
    private MibNode commonAncestor(MibNode n1, MibNode n2)
    {
        if (n1 == n2)
        {
            return n1;
        }

        // the closing dots make a node that is an ancestor of the other match up to its end
        final char[] s1 = (n1.getOid().getStringValue() + ".").toCharArray();
        final char[] s2 = (n2.getOid().getStringValue() + ".").toCharArray();

        int i = 0;
        while (i < s1.length && i < s2.length && s1[i] == s2[i])
        {
            i++;
        }

        final String mismatch = new String(s1, 0, i);
        final int lastDot = mismatch.lastIndexOf('.');
        if (lastDot == -1)
        {
            return MibNode.getRoot();
        }

        final String matchStr = mismatch.substring(0, lastDot);
        MibNode a = n1;
        while (a.getOid().getStringValue().equals(matchStr) == false)
        {
            a = a.getParent();
        }
        return a;
    }
}
