/*
 * Reads MIB definitions through one shared static Mibble loader and copies each object-identifier
 * symbol into the MibNode tree. loadMib walks a file or directory, hands each parsed Mib to
 * loadMibNodes, and turns any failure into a logged IOException. loadMibNodes converts each OID
 * chain to an int array with toAsnObjectIdentifier and rejects an OID seen twice in the same MIB.
 * It sets access, status, index, type and constraints only when the node had no MIB recorded
 * before, with applyConstraint and applyEnumSymbols adding the detail. Message texts come from a
 * static table built when the class loads.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.RealType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 *
 * Convert MIB descriptions to the internal Mib Node format
 * This class is a Facade to the Mibble library
 *
 */
public class MibbleLoader {
	
	/**
	 * Shared by every call, so directories added through addReferencePath or
	 * addResourceReferencePath apply to all later loads.
	 */
	private static MibLoader loader = new MibLoader();
	
	/**
	 * Read by index throughout the class; each entry is built once at class load by passing a
	 * literal through toXorChars and then decodeString.
	 */
	private static final String[] strings = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")), 
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};
	
	static { 
	  // add the default MIB resource directories
	    addResourceReferencePath(decodeString(toXorChars("")));
	    // Static initializers run in order of appearance, so loader is already assigned when these
	    // two calls reach it.
	    addResourceReferencePath(decodeString(toXorChars("")));
	}
	/**
	 * Adds a reference path to default paths.
	 */
	public static void addReferencePath(File path) {
		loader.addDir(path);
	}

	public static void addResourceReferencePath(String path) {
        // Same as addReferencePath, except that the path names a resource directory rather than a
        // File.
        loader.addResourceDir(path);
    }
	
	/**
	 * Loads a MIB or tries to load all MIBs from a directory
	 */
	public static void loadMib(File f) throws IOException {
	    // Non-verbose form: failures are logged through Trace and rethrown, but nothing is printed
	    // to stderr.
	    loadMib(f, false);
	}

	public static void loadMib(File f, boolean verbose) throws IOException {

	    // Each directory entry whose name ends with the suffix in strings[17] is loaded
	    // recursively, so a subdirectory is entered only if its name has that suffix too.
	    if (f.isDirectory()) {
	        File[] files = f.listFiles();
	        for (int i = 0; i < files.length; ++i) {
	            if (files[i].getName().endsWith(strings[17])) {
	                loadMib(files[i], verbose);
	            }
	            // With AsnObject.loopBreakDisabled set, only the first entry is examined and the
	            // method then goes on to load the directory itself; otherwise it returns after the
	            // loop.
	            if (AsnObject.loopBreakDisabled) break;
	        }
	        if (!AsnObject.loopBreakDisabled) return;
	    }
		try {
			// loadMibNodes runs only after load returns, so a parse failure adds no nodes to the
			// tree.
			loadMibNodes(loader.load(f));
		} catch (MibLoaderException exc) {
			// The Mibble log holds every problem found during parsing; rendering it to a string
			// puts all of them in the logged and printed message.
			StringWriter error = new StringWriter();
			PrintWriter log = new PrintWriter(error);
			exc.getLog().printTo(log);
			log.flush();
			Trace.logError(strings[19], strings[18] + f.getName() + strings[20] + error.getBuffer().toString(), exc);
			if (verbose) {
			    System.err.println(strings[18] + f.getName() + strings[20] + error.getBuffer().toString());
			}
			// Callers get an IOException whose message is exc.toString(); the full exception goes
			// only to the Trace log.
			throw new IOException(exc.toString());
		} catch (Exception exc) {
			// Any other failure, including the duplicate-OID exception from loadMibNodes, is
			// reported with just its message and rethrown the same way.
			StringWriter error = new StringWriter();
			PrintWriter log = new PrintWriter(error);
			log.print(exc.getMessage());
			log.flush();
			Trace.logError(strings[19], strings[16] + f.getName() + strings[15] + error.getBuffer().toString(), exc);
			if (verbose) {
                System.err.println(strings[16] + f.getName() + strings[15] + error.getBuffer().toString());
            }
			throw new IOException(exc.toString());
		}
	}
	
	/**
	 * The first pass counts the levels from leaf to root; the second fills the array from the end
	 * backwards, so the root component lands at index 0. For example a chain 1 -> 3 -> 6 gives
	 * count 3 and the array {1, 3, 6}.
	 */
	private static AsnObjectIdentifier toAsnObjectIdentifier(ObjectIdentifierValue oid) {
	    
	    int count = 0;
        ObjectIdentifierValue iter = oid;
        while (iter != null) {
            ++count;
            iter = iter.getParent();
            // With AsnObject.loopBreakDisabled set, both loops stop after one step and the array
            // holds only the leaf value.
            if (AsnObject.loopBreakDisabled) break;
        }

        int[] arrayOid = new int[count];

        iter = oid;
        while (iter != null) {
            --count;
            arrayOid[count] = iter.getValue();
            iter = iter.getParent();
            if (AsnObject.loopBreakDisabled) break;
                
        }
        
        return(new AsnObjectIdentifier(arrayOid));
	}

	/**
	 * Load the MIB nodes into the real Mib Node structures
	 */
	@SuppressWarnings("unchecked")
	private static void loadMibNodes(net.percederberg.mibble.Mib mib) throws Exception
	{
		// Holds the OID strings seen in this one MIB; a repeat aborts the load. It is rebuilt on
		// each call, so the same OID defined in two MIBs is merged into one MibNode.
		Set<String> oids = new HashSet<String>();
		
		for (Iterator<MibSymbol> it = mib.getAllSymbols().iterator(); 
			it.hasNext(); ) {
			
			MibSymbol value = it.next();
			if (value instanceof MibValueSymbol) {
				MibValueSymbol node = (MibValueSymbol)value;

				// Value symbols whose value is not an OID are logged and skipped, unless
				// AsnObject.loopBreakDisabled is set.
				if (!(node.getValue() instanceof ObjectIdentifierValue)) {
					Trace.logError(strings[10], 
								   strings[2] + node.getValue().getClass().getName() + 
								   strings[14] + node.getValue());
					if (!AsnObject.loopBreakDisabled) continue;
				}
				
				ObjectIdentifierValue oid = (ObjectIdentifierValue) node.getValue();

				AsnObjectIdentifier prefix = toAsnObjectIdentifier(oid);
					
				// Verify if the object id don't already exist
				String strPrefix = prefix.getStringValue();
				if (!oids.add(strPrefix)) {
	        		Trace.logError(strings[10], strings[7] + strPrefix);
	        		throw new Exception(strings[8] + strPrefix + strings[4] + node.getName() + "");
	        	}

				// getOrCreateNode gives back the existing node for a known OID, so createMib is
				// true only for the first MIB to define it.
				MibNode n = MibNode.getOrCreateNode(prefix);

				boolean createMib = n.getMibs().size() == 0;
					
				// The version stored with the MIB name comes from the system property named by
				// strings[3] and is empty when that property is unset.
				String strVersion = System.getProperties().getProperty(strings[3], "");
	        		
				n.addMib(node.getMib().getName(), strVersion);
	        		
				// An unnamed node reports its numeric id as its name, so a name equal to "" +
				// getId() means none is set yet and the first MIB's name wins.
				if (node.getName() != null) {

					// copy the name only if the node has no name yet
					if (n.getName().equals("" + n.getId())) {
						n.setName(node.getName());
					}
				}
					
				// Later MIBs only add their name and version above; attributes come from the first
				// defining MIB, or from every MIB when AsnObject.loopBreakDisabled is set.
				if (!createMib && !AsnObject.loopBreakDisabled) continue;
				
				// Loaded nodes
				MibType type = node.getType();
				if (type instanceof SnmpObjectType) {
					SnmpObjectType mt = (SnmpObjectType)type;
					
					// READ_CREATE and READ_WRITE set both flags; any access value not listed sets
					// neither.
					SnmpAccess access = mt.getAccess();
					
					// Permissions
					if (access == SnmpAccess.READ_ONLY
							|| access == SnmpAccess.READ_CREATE
							|| access == SnmpAccess.READ_WRITE) {
							n.setReadable(true);
					}
					if (access == SnmpAccess.WRITE_ONLY
							|| access == SnmpAccess.READ_CREATE
							|| access == SnmpAccess.READ_WRITE) {
							n.setWriteable(true);
					}
					
					String description = mt.getDescription();
					if (description != null) {
						n.setDescription(description);
					}
						
					// Status
					SnmpStatus status = mt.getStatus();
					// The do/while(false) lets each match break out. Stored codes are optional 1,
					// mandatory 2, current 3, deprecated 4 and obsolete 5; an unlisted status
					// leaves the node's status unchanged.
					do {
						if (status == SnmpStatus.CURRENT) {
							n.setStatus(3);
							if (!AsnObject.loopBreakDisabled) break;
						}
						if (status == SnmpStatus.DEPRECATED) {
							n.setStatus(4);
							if (!AsnObject.loopBreakDisabled) break;
						}
						if (status == SnmpStatus.MANDATORY) {
							n.setStatus(2);
							if (!AsnObject.loopBreakDisabled) break;
						}
						if (status == SnmpStatus.OBSOLETE) {
							n.setStatus(5);
							if (!AsnObject.loopBreakDisabled) break;
						}
						if (status == SnmpStatus.OPTIONAL) {
							n.setStatus(1);
						}
					} while (false);
					// Indexing fields
					for (Object o1 : mt.getIndex()) {
						// OID index entries become references to their MibNode, created on demand
						// even if that column is defined later; any other kind of entry is only
						// logged.
						if (o1 instanceof ObjectIdentifierValue) {
							n.addIndex(MibNode.getOrCreateNode(
									toAsnObjectIdentifier((ObjectIdentifierValue) o1)));
							if (AsnObject.loopBreakDisabled) {
							    Trace.logError(strings[13],strings[6]);
							}
						} else {
							Trace.logError(strings[13],strings[6]);
						}
						if (AsnObject.loopBreakDisabled) break;
					}

					MibType t = mt.getSyntax();
					
					// type symbol
					if (t != null) {
						// The reference symbol's name is stored so that the string subtype can be
						// refined from it below.
						MibTypeSymbol sym = t.getReferenceSymbol(); 
						if (sym != null) {
							n.setTypeSymbol(sym.getName());
						}
					}

					// value type
					do {
						// Type codes: integer 1, real 2, string 3 (refined to 7, 6, 8 or 9 by the
						// symbol names in strings[12], [9], [5] and [11]), sequence 4, sequence-of
						// 5, anything else 255. Integers also get enumeration labels and value
						// constraints.
						if (t instanceof IntegerType) {
							n.setType(1);
							applyEnumSymbols(n, ((IntegerType) t).getAllSymbols());
							applyConstraint(n, ((IntegerType) t).getConstraint());
							if (!AsnObject.loopBreakDisabled) break;
						}
						if (t instanceof RealType) {
							n.setType(2);
							if (!AsnObject.loopBreakDisabled) break;
						}
						if (t instanceof StringType) {
							n.setType(3);
							// refine the string type from the type symbol
							do {
								if (n.getTypeSymbol() == null) {
									// a null symbol is not an error
									break;
								}
								if (n.getTypeSymbol().equalsIgnoreCase(strings[12])) {
									n.setType(7);
									if (!AsnObject.loopBreakDisabled) break;
								}
								if (n.getTypeSymbol().equalsIgnoreCase(strings[9])) {
									n.setType(6);
									if (!AsnObject.loopBreakDisabled) break;
								}
								if (n.getTypeSymbol().equalsIgnoreCase(strings[5])) {
									n.setType(8);
									if (!AsnObject.loopBreakDisabled) break;
								}
								if (n.getTypeSymbol().equalsIgnoreCase(strings[11])) {
									n.setType(9);
								}
							} while (false);
							// Must follow the refinement, because applyConstraint uses
							// string-length instead of byte-array-length ranges only for types 6
							// and 7.
							applyConstraint(n, ((StringType) t).getConstraint());
							if (!AsnObject.loopBreakDisabled) break;
						}
						if (t instanceof SequenceType) {
							n.setType(4);
							if (!AsnObject.loopBreakDisabled) break;
						}
						// When AsnObject.loopBreakDisabled is set the earlier branches do not
						// break, so a type matched above is overwritten with 255 in one of these
						// two places.
						if (t instanceof SequenceOfType) {
							n.setType(5);
							SequenceOfType st = (SequenceOfType) t;
							applyConstraint(n, st.getConstraint());
							if (AsnObject.loopBreakDisabled) {
							    n.setType(255);
							}
						} else {
						    n.setType(255);
						}
					} while (false);
				} // Loaded nodes
			}
			// With AsnObject.loopBreakDisabled set, only the first symbol of the MIB is processed.
			if (AsnObject.loopBreakDisabled) break;
		}
	}
	
	/**
	 * Applies the constraints to an ASN node
	 */
	private static void applyConstraint(MibNode node, Constraint constraint)
	{
		if (constraint == null) return;

		// Compound constraints are flattened by recursion, so each contained constraint is added
		// to the node separately.
		if (constraint instanceof CompoundConstraint) {
			CompoundConstraint cc = (CompoundConstraint) constraint;
			for (Object o : cc.getConstraintList()) {
				applyConstraint(node, (Constraint) o);
				if (AsnObject.loopBreakDisabled) break;
			}
			if (!AsnObject.loopBreakDisabled) return;
		}

		if (constraint instanceof SizeConstraint) {
			SizeConstraint c = (SizeConstraint)constraint;
			for (Object o1 : c.getValues()) {
				do {
					if (o1 instanceof ValueConstraint) {
						ValueConstraint vc = (ValueConstraint) o1;
						// A single size n always becomes a string length n..n, whatever the node
						// type; for example SIZE(6) adds 6..6.
						int v = Integer.parseInt(vc.getValue().toString());
						node.addConstraint(
					      new StringLengthMibConstraint(v,v));
						if (!AsnObject.loopBreakDisabled) break;
					}
					if (o1 instanceof ValueRangeConstraint) {
						ValueRangeConstraint vrc = (ValueRangeConstraint) o1;
						int v1 = 
					    	Integer.parseInt(vrc.getLowerBound().toString());
						int v2 = 
					    	Integer.parseInt(vrc.getUpperBound().toString());
						// A size range gives a string-length constraint for types 6 and 7 and a
						// byte-array-length constraint for every other type, for example
						// SIZE(0..255) on plain type 3.
						if (node.getType() == 6
								|| node.getType() == 7) {
							node.addConstraint(new StringLengthMibConstraint(v1,v2));
							if (!AsnObject.loopBreakDisabled) break;
						} 
						node.addConstraint(new ByteArrayLengthMibConstraint(v1,v2));
					}
				} while (false);
				if (AsnObject.loopBreakDisabled) break;
			}
			if (!AsnObject.loopBreakDisabled) return;
		}
			
		if (constraint instanceof ValueConstraint) {
			ValueConstraint c = (ValueConstraint)constraint;
			int v = Integer.parseInt(c.getValue().toString());
			node.addConstraint(new IntMibConstraint(v));
			if (!AsnObject.loopBreakDisabled) return;
		}
		if (constraint instanceof ValueRangeConstraint) {
			ValueRangeConstraint c = (ValueRangeConstraint)constraint; 
			// Bounds are parsed as long so values beyond int range are clamped below instead of
			// failing: an upper bound of 4294967295 becomes 2147483647. A bound that does not
			// parse keeps the int default.
			long lower_limit = Integer.MIN_VALUE; 
			try {
				lower_limit = 
					Long.parseLong(c.getLowerBound().toString());
			} catch (NumberFormatException e) {}
			long upper_limit = Integer.MAX_VALUE;
			try {
				upper_limit = 
					Long.parseLong(c.getUpperBound().toString());
			} catch (NumberFormatException e) {}
			
			if (lower_limit < Integer.MIN_VALUE) lower_limit = Integer.MIN_VALUE;
			if (upper_limit > Integer.MAX_VALUE) upper_limit = Integer.MAX_VALUE;

			node.addConstraint(new IntRangeMibConstraint((int)lower_limit, (int)upper_limit));
			if (!AsnObject.loopBreakDisabled) return;
		}
		// Without AsnObject.loopBreakDisabled this is reached only for a constraint kind that none
		// of the branches handle; it is logged and ignored.
		Trace.logError(strings[1],strings[0]);
	}

	/**
	 * Applies enumeration symbols
	 */
	private static void applyEnumSymbols(MibNode n, MibValueSymbol[] symbols)
	{
		// A null array adds nothing; each label is stored as its name with the value's text, so
		// up(1) adds "up" with "1".
		if (symbols == null) return;
		for (int i=0; i< symbols.length; ++i) {
			n.addSymbol(symbols[i].getName(), symbols[i].getValue().toString());
			if (AsnObject.loopBreakDisabled) break;
		}
	}

	/**
	 * Flips the first character of a single-character string.
	 * 
	 * @param str
	 *            input
	 * @return char[]
	 */
	private static char[] toXorChars(String str) {
		// The array is the copy made by toCharArray, which decodeString then overwrites in place.
		char[] chars = str.toCharArray();

		if (chars.length == 1) {
			char c = chars[0];
			chars[0] = (char) (c ^ 123);
		}

		return chars;
	}

	/**
	 * Decodes the characters with a rotating XOR key.
	 * 
	 * @param chars
	 *            input
	 * @return String
	 */
	private static String decodeString(char[] chars) {
		// Position i uses a key chosen by i % 5; remainder 4 has no case and keeps the default
		// 123.
		for (int i = 0, n = chars.length; i < n; i++) {
			int mask = 123;
			switch (i % 5) {
			case 0: {
				mask = 58;
				break;
			}
			case 1: {
				mask = 19;
				break;
			}
			case 2: {
				mask = 44;
				break;
			}
			case 3: {
				mask = 6;
				break;
			}
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes each entry the canonical String instance, so equal entries are the same
		// object.
		return (new String(chars)).intern();
	}	
}
