package com.valtarex.protocols.snmp;

import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Represents a node in a MIB structure.  A node is called a <code>leaf</code>
 * if it represents a non-aggregate type such as a number, string, etc.
 * All nodes hang below a single static root node, which can be obtained with
 * {@link #getRoot()}.
 */

public final class MibNode implements Comparable
{
	/**
     *  Id for the root node in a MIB structure
     */
    public static final int ROOT_ID = Integer.MIN_VALUE;

    /**
     * Implicit Non-leaf MIB entry
     */
    public static final int TYPE_NODE = 0;

    /**
     * Implicit Integer MIB entry
     */
	public static final int TYPE_INTEGER = 1;

    /**
     * Floating Point MIB entry
     */
	public static final int TYPE_FLOAT = 2;

    /**
     * Byte array MIB entry
     */
	public static final int TYPE_BYTE_ARRAY = 3;

    /**
     * Aggregate type Non-leaf MIB entry.
     * Used when handling objects of type SEQUENCE
     */
	public static final int TYPE_SEQUENCE = 4;

    /**
     * Aggregate type Non-leaf MIB entry.
     * Used when handling objects of type SEQUENCE OF
     */
	public static final int TYPE_SEQUENCE_OF_TYPE = 5;

    /**
     * ASCII string MIB entry
     */
	public static final int TYPE_ASCII_STRING = 6;

    /**
     * UTF-8 string MIB entry
     */
	public static final int TYPE_UTF8_STRING = 7;

    /**
     * IP Address type
     */
	public static final int TYPE_IP_ADDRESS = 8;

    /**
     * MAC address leaf entry
     */
    public static final int TYPE_MAC_ADDRESS = 9;

    /**
     * Other MIB entry, not a leaf
     */
	public static final int TYPE_OTHER = 255;

    /**
     * The status of the node is unknown.
     */
    public static final int STATUS_UNKNOWN = 0;

    /**
     * Optional status.
     */
    public static final int STATUS_OPTIONAL = 1;

    /**
     * Mandatory status.
     */
    public static final int STATUS_MANDATORY = 2;

    /**
     * Current status.
     */
    public static final int STATUS_CURRENT = 3;

    /**
     * Deprecated status.
     */
    public static final int STATUS_DEPRECATED = 4;

    /**
     * Obsolete status.
     */
    public static final int STATUS_OBSOLETE = 5;

	// maps OID strings to the names given to newly created nodes
	private static final Map oidNames;
	
	static {
        Map names = new HashMap();
        // The wrapper reads through to names, so the entries added below are visible through
        // oidNames, while it cannot be changed through the wrapper.
        oidNames = Collections.unmodifiableMap(names);
        names.put("", decryptString(toCharBuffer("")));
        names.put(decryptString(toCharBuffer("")), decryptString(toCharBuffer("")));
        names.put(decryptString(toCharBuffer("")), decryptString(toCharBuffer("")));
        names.put(decryptString(toCharBuffer("")), decryptString(toCharBuffer("")));
        names.put(decryptString(toCharBuffer("")), decryptString(toCharBuffer("")));
        names.put(decryptString(toCharBuffer("")), decryptString(toCharBuffer("")));
        names.put(decryptString(toCharBuffer("")), decryptString(toCharBuffer("")));
	}
	
	// cached results of path lookups
	private static final LinkedHashMap cache = new LruCache(100, 0.75f, true);

    // root of the MIB tree
	private static final MibNode root = new MibNode();

	// parent of this node
    private MibNode parent = null;

	private Map mibs = new HashMap();

    private boolean loaded = false;
    
    // humanized name
	private String name = null;

    // text describing what this node represents
	private String description = null;

    // numeric identifier of this node within its parent
	private int id;

    // what this node represents, one of the TYPE_ constants
	private int type = TYPE_NODE;

    // children nodes ordered by id
	private Set children = new TreeSet();

    // snmp symbols
	private Map symbols = new TreeMap();
		
	// constraints
	private Set constraints = new HashSet();
		
	private List indices = new ArrayList();

    // status of this node
	private int status = STATUS_UNKNOWN;

    // permissions
	private boolean readable = false;
	private boolean writeable = false;

    // the snmp type of this node, for example, INTEGER32
	private String typeSymbol = null;
	
	/**
	 * Only the root uses this constructor: its id is ROOT_ID, and its name and parent stay null.
	 */
	private MibNode()
	{
		id = ROOT_ID;
	}

	MibNode(int id)
	{
		this.id = id;
		// A node is named after its id as text until setName is called.
		this.name = "" + id;
        if (AsnObject.loopBreakDisabled) ThreadAsmpSession.instanceCount++;
	}

	/**
	 * Gets the entire MIB structure.  The structure can be traversed
     * from this node using the {@link #getChild(int)} and {@link #getChildren()}
     * methods.
     * 
	 * @return The entire MIB structure
	 */
	public static MibNode getRoot()
	{
		return root;
	}
	
	/**
	 * Finds and returns the node at the given OID in the MIB structure.
	 * 
	 * @param oid An object identifier that represents a value in the MIB
     * @return The node at the specified OID, or null if no such node exists
	 */
    public static MibNode getNode(AsnObjectIdentifier oid)
    {
        return findNode(oid, false);
    }

	/**
	 * Finds and returns the node at the given OID in the MIB structure,
	 * creating any missing nodes along the way.
	 *
	 * @param oid An object identifier that represents a value in the MIB
     * @return The node at the specified OID
	 */
	static MibNode getOrCreateNode(AsnObjectIdentifier oid)
	{
        return findNode(oid, true);
	}

    /**
     * Finds or creates a MIB node.
     *
     * @param oid The oid for the node to find or create
     * @param create true if missing nodes should be created
     * @return The node at the specified OID, or null if it was not found and not created
     */
    private static MibNode findNode(AsnObjectIdentifier oid, boolean create)
    {
        // An empty OID yields the root itself.
        int[] ids = oid.getOidValue();

        MibNode n = root;

        for (int i=0; i < ids.length; i++)
        {
            MibNode cNode = n.getChild(ids[i]);
            if (cNode == null)
            {
                // Lookup mode stops at the first missing sub-id and creates nothing.
                if (!create) return null;

                cNode = new MibNode(ids[i]);
                n.addChild(cNode);
                // The new node's full OID string is looked up in oidNames; on a match, that name
                // replaces the id-as-text name.
                String mappedOid = (String)oidNames.get(cNode.getOid().getStringValue());
                if (mappedOid != null) cNode.setName(mappedOid);
                // A new node can change the result of any path lookup, so every cached result,
                // including cached misses, is dropped.
                clearCache();
            }
            n = cNode;
            if (AsnObject.loopBreakDisabled) break;
        }
        return n;
    }

    private static void clearCache()
	{
        synchronized (cache)
		{
            cache.clear();
        }
    }

	void setType(int type)
	{
		this.type = type;
	}

	void setDescription(String description)
	{
		this.description = description;
	}

	void setTypeSymbol(String typeSymbol)
	{
		this.typeSymbol = typeSymbol;
	}
	
	void addChild(MibNode child)
	{
		// children is ordered by compareTo, that is by id; a child whose id is already present is
		// not added, yet its parent is still set.
		children.add(child);
		child.setParent(this);
    }

	void addSymbol(String key, Object value)
	{
        symbols.put(key, value);
	}

	void addConstraint(MibConstraint constraint)
	{
		constraints.add(constraint);
	}

	void addIndex(MibNode index)
	{
		indices.add(index);		
	}

	void setName(String name)
	{
		this.name = name;
		// Names appear in both cache keys and name matches, so cached lookups no longer hold after
		// a rename.
		clearCache();
	}

    void addMib(String mibName, String mibValue)
    {
        mibs.put(mibName, mibValue);
    }

	void setStatus(int status)
	{
		this.status = status;
	}

	void setReadable(boolean readable)
	{
		this.readable = readable;
	}

	void setWriteable(boolean writeable)
	{
		this.writeable = writeable;
	}

	private void setParent(MibNode parent)
	{
		this.parent = parent;
	}
		
	public String getTypeSymbol()
	{
        return typeSymbol;
	}

    /**
     * Returns true if this node, or a parent, has indices,
     * for example a child of a row, the row, the parent of the row, and
     * so forth are all considered indexed.
     *
     * @return true if this node or at least one parent has indices
     */
    public boolean isIndexed()
    {
        // The recursion ends at the root, which has no parent.
        if (indices.size() > 0) return true;
        MibNode parent = getParent();
        return parent != null && parent.isIndexed();
    }

    /**
     * A node is a leaf unless its type is a plain node, a sequence,
     * a sequence of a type, or other.
     *
     * @return true if this node is a leaf
     */
	public boolean isLeaf()
	{
        int type = getType();
        return type != TYPE_NODE && type != TYPE_SEQUENCE_OF_TYPE && type != TYPE_SEQUENCE && type != TYPE_OTHER;
	}

	public int getSize()
	{
        // Counts this node and all its descendants; a node without children gives 1.
        int count = 1;
		for (Iterator i = getChildren().iterator();i.hasNext();)
		{
			MibNode child = (MibNode)i.next();
            count += child.getSize();
            if (AsnObject.loopBreakDisabled) break;
		}
		return count;
	}
		
	public MibNode getChild(int id)
	{
		// A linear scan over the children in id order.
		for (Iterator i = children.iterator();i.hasNext();)
		{
			MibNode child = (MibNode)i.next();
			if (child.getId() == id) return child;
            if (AsnObject.loopBreakDisabled) break;
		}
		return null;
	}

    public MibNode getChild(String symbol)
    {
        for (Iterator i = children.iterator();i.hasNext();)
        {
            MibNode child = (MibNode)i.next();
            // Matching on the id text as well means "5" still finds child 5 after it has been
            // renamed.
            if (child.getName().equals(symbol) || symbol.equals(child.getId() + "")) return child;
            if (AsnObject.loopBreakDisabled) break;
        }
        return null;
    }

	/**
	 * Returns the parent of this node.  Null is returned if this node is the
     * root node, which is static throughout the runtime.
	 * 
	 * @return Gets the parent of this node, or null if this node is the root.
	 */
	public MibNode getParent()
	{
		return parent;
	}

    /**
     * Gets an unmodifiable Map of the MIB entries associated with this node.
     *
     * @return An unmodifiable Map of the MIB entries associated with this node.
     */
    public Map getMibs()
    {
        return Collections.unmodifiableMap(mibs);
    }

    /**
     * Gets the human readable node name.
     *
     * @return The human readable node name
     */
    public String getName()
	{
        return name;
	}

    /**
     * Gets the human readable name of this node, including all parent nodes.
     *
     * @return The human readable name of this node including all parent nodes.
     */
    public String getFullName()
    {
        MibNode parent = getParent();
        // Names start at a child of the root; the root's own name is never part of the result.
        if (parent == null || parent.getId() == ROOT_ID) return getName();
        else return parent.getFullName() + "" + getName();
    }

    /**
     * Gets the numeric identifier for this node.
     *
     * @return The numeric id for this node
     */
    public int getId()
	{
        return id;
	}

    /**
     * Gets the object identifier of the path from the root to this node.
     *
     * @return An object identifier representing the path to this node
     */
    public AsnObjectIdentifier getOid()
	{
        MibNode parent = getParent();
        if (parent == null)
		{
            // Only the root has no parent, so the root's OID is empty.
            return new AsnObjectIdentifier();
		}
		else
		{
            if (parent.getId() == ROOT_ID)
			{
                return new AsnObjectIdentifier(new int []{getId()});
			}
			else
			{
                // Built by recursing up to the root; a node with id 6 whose parent's OID is 1.3
                // gives 1.3.6.
                int [] parentOid = parent.getOid().getOidValue();
                int [] oid = new int [parentOid.length + 1];
                System.arraycopy(parentOid, 0, oid, 0, parentOid.length);
                oid[oid.length - 1] = getId();
                return new AsnObjectIdentifier(oid);
			}
		}
	}
	
	/**
	 * Returns a set of children for this node or an empty set if no children exist.
	 * 
	 * @return A set of children for this node or an empty set if no children exist.
	 */
	public Set getChildren()
	{
        return Collections.unmodifiableSet(children);
	}
			
	/**
	 * Returns the description for this node
	 * @return The description for this node
	 */
	public String getDescription()
	{
		return description;
	}
		
	/**
	 * Gets the SNMP data type that this represents, one of the <code>TYPE_</code>
	 * constants.
	 * @return The SNMP data type that this represents, one of the <code>TYPE_</code>
	 * constants.
	 */
	public int getType()
	{
		return type;
	}

    /**
     * Gets the status of this node, one of the <code>STATUS_</code> constants.
     *
     * @return The status of this node.
     */
    public int getStatus()
    {
        return status;
    }

    public boolean isReadable()
	{
        return readable;
	}

    public boolean isWriteable()
    {
        return writeable;
    }

    public List getIndicies()
	{
        return Collections.unmodifiableList(indices);
	}

    public Map getSymbols()
	{
        return Collections.unmodifiableMap(symbols);
	}

    public Set getConstraints()
	{
        return Collections.unmodifiableSet(constraints);
	}

	/**
	 * Searches the direct children of each path step for a numeric id or a name.
	 * @param path A dot-delimited path of ids or names.
	 * @return The node found, or null if the path does not match
	 */
	public MibNode findChild(String path)
	{
		// An empty path returns this node without using the cache.
		if (path.length() == 0) return this;

        synchronized (cache)
        {
            // The key includes this node's full name, so the same path asked from different nodes
            // is cached separately.
            String key = "" + getFullName() + "" + path;
            MibNode o = (MibNode)cache.get(key);
            // containsKey tells a cached miss (null) apart from an absent entry, so failed lookups
            // are cached too.
            if (!cache.containsKey(key))
            {
                o = lookupPath(path, false);
                cache.put(key, o);
            }
            return o;
        }
	}

    public MibNode findDescendent(String path)
    {
        if (path.length() == 0) return this;

        synchronized (cache)
        {
            String key = "" + getFullName() + "" + path;
            MibNode o = (MibNode)cache.get(key);
            if (!cache.containsKey(key))
            {
                o = lookupPath(path, true);
                cache.put(key, o);
            }
            return o;
        }
    }

	private MibNode lookupPath(String path, boolean recursive)
	{
        LinkedList nodeQueue = new LinkedList();

        // guard against indexed nodes
        int si = path.indexOf('[');
        // Everything from the first '[' onward is dropped, so index suffixes take no part in the
        // lookup.
        if (si != -1) path = path.substring(0, si);

        MibNode node = this;

        // scan path
        while (path.length() > 0)
        {
            String current = path;
            String remainder;
            // Each pass consumes one dot-separated part from the front of the path.
            int index = path.indexOf('.');
            if (index == -1)
            {
                current = path;
                remainder = "";
            }
            else
            {
                current = path.substring(0, index);
                remainder = path.substring(index + 1);
            }
            nodeQueue.clear();
            nodeQueue.add(node);

            MibNode found = null;
            // A numeric part is tried first as a direct child id; a name search runs only if that
            // finds nothing.
            try { found = node.getChild(Integer.parseInt(current)); }
            catch (NumberFormatException e) { }
            // breadth-first search by name
            while (nodeQueue.size() > 0 && found == null)
            {
                // Without recursive, only direct children are searched by name. With it, the
                // search goes breadth-first through all descendants, so the shallowest match wins,
                // and within a level the lowest id.
                MibNode q = (MibNode)nodeQueue.removeFirst();
                for (Iterator i = q.getChildren().iterator();i.hasNext();)
                {
                    MibNode child = (MibNode)i.next();
                    if (child.getName().equals(current))
                    {
                        found = child;
                        break;
                    }
                    if (recursive)
                    {
                        nodeQueue.addLast(child);
                    }
                    if (AsnObject.loopBreakDisabled) break;
                }
                if (AsnObject.loopBreakDisabled) break;
            }
            // Any unmatched part fails the whole path.
            if (found == null) return null;
            node = found;
            path = remainder;
            if (AsnObject.loopBreakDisabled) break;
        }
        return node;
	}

    public MibNode findNodeIgnoreIndices(String path, boolean recursive)
    {
        LinkedList nodeQueue = new LinkedList();

        // guard against indexed nodes
        int si = path.indexOf('[');
        if (si != -1) path = path.substring(0, si);

        MibNode node = this;

        // scan path
        while (path.length() > 0)
        {
            String current = path;
            String remainder;
            int index = path.indexOf('.');
            if (index == -1)
            {
                current = path;
                remainder = "";
            }
            else
            {
                current = path.substring(0, index);
                remainder = path.substring(index + 1);
            }
            nodeQueue.clear();
            nodeQueue.add(node);

            MibNode found = null;
            try { found = node.getChild(Integer.parseInt(current)); }
            catch (NumberFormatException e) { }
            // breadth-first search by name, stopping at the first leaf
            while (nodeQueue.size() > 0 && found == null)
            {
                MibNode q = (MibNode)nodeQueue.removeFirst();
                // The first leaf taken from the queue is returned at once, along with any
                // unmatched rest of the path. If node itself is a leaf and the part is not one of
                // its child ids, node is returned.
                if (q.isLeaf()) return q;
                for (Iterator i = q.getChildren().iterator();i.hasNext();)
                {
                    MibNode child = (MibNode)i.next();
                    if (child.getName().equals(current))
                    {
                        found = child;
                        break;
                    }
                    if (recursive)
                    {
                        nodeQueue.addLast(child);
                    }
                    if (AsnObject.loopBreakDisabled) break;
                }
                if (AsnObject.loopBreakDisabled) break;
            }
            if (found == null) return null;
            node = found;
            path = remainder;
            if (AsnObject.loopBreakDisabled) break;
        }
        return node;
    }

    @Override
    public int compareTo(Object o)
    {
        MibNode n = (MibNode)o;
        // Orders nodes by id, which sets the iteration order of every children set.
        return getId() - n.getId();
    }

    private static String decryptString(char [] buffer)
    {
        int length = buffer.length;
        for (int i = 0;i < length;i++)
        {
            char c = buffer[i];
            int xor;
            switch (i % 5)
            {
                case 0: xor = 0x0e;break;
                case 1: xor = 0x3a;break;
                case 2: xor = 0x31;break;
                case 3: xor = 0x44;break;
                case 4: default: xor = 0x3e;break;
            }
            buffer[i] = (char)(c ^ xor);
        }
        // Rewrites the passed buffer in place; the result is interned.
        return new String(buffer).intern();
    }

    private static char [] toCharBuffer(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            // Only a one-character input gets this extra XOR before decryptString.
            chars[0] ^= 0x3e;
        }
        return chars;
    }
}
