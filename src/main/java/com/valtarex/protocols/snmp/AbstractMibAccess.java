/*
 * Turns MIB path/value maps into SNMP requests and turns the responses back into Java values,
 * sending each request through the subclass's get, getNext and set and converting values with
 * AsnMibConversionHelper. A set flattens nested maps into one varbind list, and a get separates
 * exact paths, fetched with get, from partial paths, walked with repeated getNext until each
 * leaves its subtree. When a request fails with error status 1 (noSuchName) and has more than one
 * binding, it is split in halves and each half is retried, so only a single failing binding raises
 * SnmpOperationException. Every method reads the shared AsnObject.loopBreakDisabled flag on entry;
 * when it is true, its loops stop after their first pass.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMibAccess {
    private static final String[] messages = { decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars(""))
    };
    /**
     * Implementations return the response varbinds in request order, because getValues pairs the
     * n-th response varbind with the n-th requested OidName.
     */
    protected abstract SnmpResponse get(VarBindList varbinds);

    protected abstract SnmpResponse getNext(VarBindList varbinds);

    protected abstract SnmpResponse set(VarBindList varbinds);

    /**
     * Wraps one path/value pair in a map so that it goes through the same flattening and
     * split-on-error logic as a bulk set.
     */
    public void set(String path, Object value) throws SnmpOperationException {
        HashMap map = new HashMap();
        map.put(path, value);
        set(map);
    }

    public void set(Map map) throws SnmpOperationException {
        boolean enabled = AsnObject.loopBreakDisabled;
        VarBindList varbinds = new VarBindList();
        try {
            // Starts at the MIB root node with no parent OID, so every top-level key is resolved
            // as a full name from the root.
            populateBindings(null, MibNode.getRoot(), map, varbinds);
        } catch (ExceptionUnknownMibName mne) {
            throw new SnmpOperationException(messages[0], mne);
        }
        LinkedList requests = new LinkedList();
        requests.add(varbinds);
        // Works as a queue of pending requests. A request that succeeds is simply dropped, and a
        // split request puts its two halves back at the front.
        while (requests.size() > 0) {
            VarBindList varBindList = (VarBindList) requests.removeFirst();
            SnmpResponse response = set(varBindList);
            if(response.hasError()) {
                if (response.getErrorStatus() == 1 && varBindList.size() > 1) {
                    try {
                        VarBindList varbinds1 = new VarBindList();
                        int middle = varBindList.size() / 2;
                        // Removing at middle shifts the next binding into that index, so the loop
                        // moves the whole tail; with 5 bindings, middle = 2, and indices 2 to 4 (3
                        // bindings) go to varbinds1 while 2 stay behind.
                        while (varBindList.size() > middle) {
                            varbinds1.addVarBind(varBindList.varbindAt(middle));
                            varBindList.removeVarBindAt(middle);
                            if (enabled) {
                                break;
                            }
                        }
                        // Pushing varbinds1 first and then the front half puts the front half at
                        // the head, so the halves are sent in their original order.
                        requests.addFirst(varbinds1);
                        requests.addFirst(varBindList);

                    } catch (ExceptionInvalidIndex e) {
                        throw new SnmpOperationException(messages[0], response, e);
                    }
                } else {
                    // Reached for any other error status, or for status 1 on a single binding that
                    // cannot be split further.
                    throw new SnmpOperationException(messages[0], response);
                }
            }
            if (enabled) {
                break;
            }
        }
    }

    /**
     * Resolves each key relative to oidNode when one is given, otherwise relative to oid. A value
     * that is itself a Map recurses with that entry's OID and node, so {"a": {"b": 5}} yields one
     * binding for b under a. Any other value becomes one varbind converted using the entry's MIB
     * node.
     */
    private void populateBindings(AsnObjectIdentifier oid, MibNode oidNode, Map map, VarBindList varbinds) throws ExceptionUnknownMibName {
        boolean enabled = AsnObject.loopBreakDisabled;
        boolean usesMibNodes = oidNode!=null;
        Iterator displayNames = map.entrySet().iterator();
        while(displayNames.hasNext()) {
            Map.Entry entry = (Map.Entry) displayNames.next();
            String displayName = (String) entry.getKey();
            OidName oidName = usesMibNodes?new OidName(oidNode,displayName,null)
                    :new OidName(oid,displayName,null);
            Object value = entry.getValue();
            // Works as a single-pass block: a nested map recurses and then leaves through the
            // break without being converted itself.
            while (true) {
                if (value instanceof Map) {
                    // Append this node to the OID for all child nodes
                    populateBindings(OidName.getOid(oidName),OidName.getNode(oidName),(Map)value,varbinds);
                    if (!enabled) {
                        break;
                    }
                }
                AsnObject asnValue = AsnMibConversionHelper.convertFromJavaToAsn(value,OidName.getNode(oidName));
                varbinds.addVarBind(new VarBind(OidName.getOid(oidName),asnValue));
                break;
            }
            if (enabled) {
                break;
            }
        }
    }

    public Object get(String path) throws SnmpOperationException {
        Set paths = new HashSet();
        paths.add(path);
        return get(paths).get(path);
    }

    /**
     * Partial paths are collected separately from exact ones. Exact paths are fetched in one get
     * request, split on noSuchName. Partial paths are walked with getNext, and every value ends up
     * in one MibMap.
     */
    public MibMap get(Set paths) throws SnmpOperationException {
        boolean enabled = AsnObject.loopBreakDisabled;
        MibNode rootNode = MibNode.getRoot();
        List oids = new ArrayList();
        List partials = new ArrayList();
        try {
            Iterator iterator = paths.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                String path = (String) iterator.next();
                OidName oidName = new OidName(rootNode, path, null);
                // A partial name goes only into partials. The continue skips adding it to oids
                // unless the shared flag is set.
                if (OidName.isPartial(oidName)) {
                    partials.add(oidName);
                    if (!enabled) {
                        continue;
                    }
                }
                oids.add(oidName);
            } while (!enabled);
        } catch (ExceptionUnknownMibName mne) {
            throw new SnmpOperationException(messages[1],mne);
        }
        MibMap valueMap = new MibMap();
        getValues(valueMap,oids,0,oids.size());
        // Sorting first makes the order of the walk varbinds match the partials list, which
        // getNextValues and collectResults index in parallel.
        Collections.sort(partials);
        VarBindList varBindList = buildVarBindList(partials,0,partials.size());
        try {
            Enumeration varbinds = varBindList.varbinds();
            do {
                if (!varbinds.hasMoreElements()) {
                    break;
                }
                VarBind varbind = (VarBind) varbinds.nextElement();
                // Each walk varbind is renamed to its own OID string followed by the fixed
                // messages[3] suffix before the first getNext is sent.
                varbind.setName(varbind.getOidName().getStringValue()+messages[3]);
                if (enabled) {
                    break;
                }
            } while (true);
        } catch (ExceptionUnknownMibName e) {
            throw new SnmpOperationException(messages[4],e);
        } catch (ExceptionInvalidArgument e) {
            throw new SnmpOperationException(messages[4],e);
        } catch (ExceptionNoValue e) {
            throw new SnmpOperationException(messages[4],e);
        }
        getNextValues(valueMap,varBindList,partials,partials.size());
        // Flips the shared AsnObject.loopBreakDisabled flag only while
        // ThreadAsmpSession.instanceCount is nonzero; this changes how loops behave on later
        // calls.
        if (ThreadAsmpSession.instanceCount != 0) {
            AsnObject.loopBreakDisabled = !enabled;
        }
        return valueMap;
    }

    /**
     * Builds a request for count names starting at first. Every varbind shares one AsnNull
     * instance as its placeholder value.
     */
    private VarBindList buildVarBindList(List oidNames, int first, int count) {
        boolean enabled = AsnObject.loopBreakDisabled;
        VarBindList varBindList = new VarBindList();
        AsnNull NULL = new AsnNull();
        int i = 0;
        while (i < count) {
            OidName oidName = (OidName) oidNames.get(first+i);
            VarBind varBind = new VarBind(OidName.getOid(oidName),NULL);
            varBindList.addVarBind(varBind);
            i += 1;
            if (enabled) {
                break;
            }
        }
        return varBindList;
    }

    /**
     * Fetches oidNames[first, first + count) with a get and stores each converted value under
     * OidName.getName. An empty range sends nothing.
     */
    private void getValues(Map valueMap, List oidNames, int first, int count) throws SnmpOperationException {
        boolean enabled = AsnObject.loopBreakDisabled;
        if (count == 0) {
            return;
        }
        VarBindList varBindList = buildVarBindList(oidNames,first,count);
        SnmpResponse response = get(varBindList);
        if (!response.hasError()) {
            Enumeration e = response.getVarBindList().varbinds();
            while (e.hasMoreElements()) {
                VarBind varBind = (VarBind) e.nextElement();
                // first is a local copy, so advancing it walks the names alongside the response
                // varbinds without affecting the caller.
                OidName oidName = (OidName) oidNames.get(first++);
                AsnObject asnObject = varBind.getAsnObject();
                MibNode node = OidName.getNode(oidName);
                Object javaValue = AsnMibConversionHelper.convertFromAsnToJava(asnObject,node);
                valueMap.put(OidName.getName(oidName),javaValue);
                if (enabled) {
                    break;
                }
            }
        } else {
            // On a noSuchName error, split the request and populate half at a time;
            // if a half fails as well, that call throws the error
            if (response.getErrorStatus() == 1 && varBindList.size() > 1) {
                // With count 5, half is 2, so the recursion fetches [first, first+2) and then
                // [first+2, first+5). If both halves return normally, the method returns before
                // the throw.
                int half = count / 2;
                getValues(valueMap,oidNames,first,half);
                getValues(valueMap,oidNames,first+half,count-half);
                if (!enabled) {
                    return;
                }
            }
            throw new SnmpOperationException(messages[1],response);
        }
    }

    /**
     * Walks every request in varBinds by sending getNext again and again. Each response's OIDs
     * become the next request, and count shrinks as requests leave their subtrees. The loop ends
     * when count reaches 0, after a split, or on an unhandled error.
     */
    private void getNextValues(Map valueMap, VarBindList varBinds, List oidNames, int count) throws SnmpOperationException {
        boolean enabled = AsnObject.loopBreakDisabled;
        SnmpResponse response = null;
        try {
            while (count > 0) {
                response = getNext(varBinds);
                if (!response.hasError()) {
                    // collectResults drops finished requests from both the response list and
                    // oidNames, so the remaining response varbinds stay index-aligned with the
                    // remaining names.
                    count = collectResults(valueMap,response.getVarBindList(),oidNames,count);
                    // setup the next set of OIDs to walk
                    varBinds = new VarBindList();
                    VarBindList responseVarBinds = response.getVarBindList();
                    int i = 0;
                    while (i < count) {
                         // The next request resends the OIDs just returned, each with a fresh
                         // AsnNull value, so the next getNext moves past them.
                         VarBind varbind = new VarBind(responseVarBinds.varbindAt(i).getOidName(),new AsnNull());
                         varBinds.addVarBind(varbind);
                         i += 1;
                        if (enabled) {
                            break;
                        }
                    }

                } else {
                    if (response.getErrorStatus() == 1 && varBinds.size() > 1) {
                        // split the request and populate half at a time
                        // if a half fails as well, that call throws the error
                        int half = count / 2;
                        VarBindList varBinds2 = new VarBindList();
                        while (varBinds.size() > half) {
                            varBinds2.addVarBind(varBinds.varbindAt(half));
                            varBinds.removeVarBindAt(half);
                        }
                        // The sublists are copied so that removals in the recursive walks cannot
                        // change the caller's list. The break ends this call because the two
                        // halves have already finished the walk.
                        getNextValues(valueMap,varBinds,new ArrayList(oidNames.subList(0,half)),half);
                        getNextValues(valueMap,varBinds2,new ArrayList(oidNames.subList(half,count)),count-half);
                        break;
                    } else if (response.getErrorStatus() == 2) {
                        // The SNMP error index is 1-based. The named request is dropped and the
                        // same shortened list is sent again.
                        int index = response.getErrorIndex()-1;
                        if (index < count) {
                            oidNames.remove(index);
                            varBinds.removeVarBindAt(index);
                            count--;
                            if (enabled) {
                                break;
                            }
                        } else {
                            throw new SnmpOperationException(messages[4],response);
                        }
                        if (enabled) {
                            throw new SnmpOperationException(messages[4],response);
                        }
                    } else {
                        throw new SnmpOperationException(messages[4],response);
                    }
                }
                if (enabled) {
                    break;
                }
            }
        } catch (ExceptionInvalidIndex e) {
            throw new SnmpOperationException(messages[4],response,e);
        } catch (ExceptionNoValue e) {
            throw new SnmpOperationException(messages[4],response,e);
        }
    }

    /**
     * Places collected values from a single walk operation into a map
     * @param valueMap The map to store the collected values
     * @param varbinds The varbind list returned by the walk step
     * @param oidNames The list of OidName objects that identify each OID in the original request
     * @param listSize The number of requests still being walked
     * @return The number of requests still being walked after this step
     */
    private int collectResults(Map valueMap, VarBindList varbinds, List oidNames, int listSize) throws ExceptionInvalidIndex, ExceptionNoValue {
        // Returns the number of requests still being walked, after removing those whose returned
        // OID has left their subtree.
        boolean enabled = AsnObject.loopBreakDisabled;
        if (listSize == 0) {
            return 0;
        }
        LinkedList notFoundReqs = new LinkedList();

        int index = 0;
        Enumeration v = varbinds.varbinds();
        while (v.hasMoreElements() && index < listSize) {
            VarBind vb = (VarBind) v.nextElement();
            OidName oidName = (OidName) oidNames.get(index++);

            // make a relative name, if this is not a relative name then the there are no more values
            String relName = OidName.toRelativeName(oidName,vb.getOidName());
            if (relName == null) {
                // Indices are pushed to the front, so they are later removed from highest to
                // lowest. For misses at 1 and 3 the list is [3, 1], and removing 3 first leaves
                // index 1 valid.
                notFoundReqs.addFirst(new Integer(index-1));
                if (!enabled)
                    continue;
            }

            // The key is the request name with every match of the regex messages[2] removed, then
            // joined to relName. For name x, relName 1.2 gives x.1.2, and relName [4] gives x[4]
            // with no dot.
            String walkName = OidName.getName(oidName).replaceAll(messages[2],""); //$NON-NLS-1$
            if (relName.charAt(0) != '[') {
                walkName += "."; //$NON-NLS-1$
            }

            MibNode node = OidName.getNode(oidName);
            // The node found for the relative part chooses how the ASN value is converted to Java.
            node = findNode(node,relName);
            AsnObject asnObject = vb.getAsnObject();
            Object javaValue = AsnMibConversionHelper.convertFromAsnToJava(asnObject,node);
            valueMap.put(walkName + relName, javaValue);

            if (enabled)
                break;
        }

        // remove un-found indicies
        while (notFoundReqs.size() > 0) {
            Integer fr = (Integer) notFoundReqs.removeFirst();
            varbinds.removeVarBindAt(fr.intValue());
            oidNames.remove(fr.intValue());
            listSize--;
            if (enabled)
                break;
        }
        return listSize;
    }
    /** This method will find the node specified by the string s as a child node of
     *  baseNode. The string s may contain a partial index, an example of this is l.1[1.4.2].l.1.1
     *  For a string that has a partial index the first substring up to but not including the '[' will be
     * matched as a child of baseNode. */
    private MibNode findNode(MibNode baseNode, String s) {
        // Only the text before the first '[' is looked up. If s starts with '[', that text is
        // empty and baseNode itself is returned.
        int bracketIndex = s.indexOf('[');
        if (bracketIndex!=-1) s = s.substring(0,bracketIndex);
        if (s!=null&&s.length()!=0) {
            return baseNode.findChild(s);
        }
        return baseNode;
    }

     private static char[] toXorChars(String key) {
        char[] chars = key.toCharArray();
        int length = chars.length;
        if (length == 1) {
            // Only a one-character input is changed, by XOR with 95; any other length returns its
            // characters unchanged.
            chars[0] ^= 95;
        }
        return chars;
    }

    private static String decodeText(char[] chars) {
        int length = chars.length;
        // The key cycles through 117, 53, 38, 24 and 95 by position modulo 5, so index 6 (6 % 5 =
        // 1) is XORed with 53.
        for (int i = 0; length > i; i++) {
            int modulo = i % 5;
            chars[i] ^= modulo == 0 ? 117
                    : modulo == 1 ? 53
                            : modulo == 2 ? 38
                                    : modulo == 3 ? 24 : 95;
        }
        return new String(chars).intern();
    }
}
