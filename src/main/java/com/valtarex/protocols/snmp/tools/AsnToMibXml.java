/*
 * Converts an ASN.1 MIB file into XML. main reads the command line into flags and search paths,
 * which it registers with MibbleLoader. It then loads the named MIB and exports each entry of
 * Mib.getAllMibs() through one MibXmlExporter, and can also write a module file for each export.
 * All option names and printed text come from the static descriptions table, which is built during
 * class initialization by passing each entry through prepareChars and then decodeString. The path
 * and import options are one-shot: they only mark how the next plain argument is used.
 */
package com.valtarex.protocols.snmp.tools;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

/**
 * Tool to convert an ASN.1 SMI MIB into an XML formatted MIB
 * 
 */
public class AsnToMibXml
{
	
	/**
	 * Code reads entries only by fixed index, up to index 70, so the table needs at least 71
	 * entries; reordering or removing entries changes which text appears where.
	 */
	private static final String[] descriptions = {
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars(""))};

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private AsnToMibXml()
	{
	}

	/**
	 * Prints the usage text and ends the process with status i: 0 when help is asked for, 1 after
	 * a usage error.
	 */
	private static void printUsageAndExit(int i)
	{
		System.out.println();
		System.out.println(descriptions[47]);
		System.out.println(descriptions[42]);
		System.out.println(descriptions[45] +
			AsnToMibXml.class.getName() + " " + descriptions[44]);
		System.out.println("");
		System.out.println(descriptions[43]);
		System.out.println(descriptions[48]);
		System.out.println(descriptions[46]);
		System.out.println(descriptions[41]);

		// System.exit halts the JVM, so control never returns to the parsing loop or the export
		// code in main.
		System.exit(i);
	}

	/**
	 * @param args
	 *            command line arguments
	 * @throws Exception
	 *             if loading or exporting a MIB fails
	 */
	public static void main(String[] args) throws Exception
	{
		// default to not exporting descriptions
		boolean exportDescriptions = false; 
		// Each flag is set by its option and cleared by the next plain argument that uses it, so
		// one option applies to exactly one following value.
		boolean importNextName = false, recursiveSearch = false, resourceSearch = false;
		Trace.startLogging(null);
		String mibName = null;
		String importModuleName = null;
		int argIndex = 0;
		// Options are compared with equals against table entries in this branch order, and the
		// first match wins.
		while (argIndex < args.length) {
			String arg = args[argIndex];
			if (arg.equals(descriptions[68])) {
				exportDescriptions = true;
				System.out.println(descriptions[51]);
			}
			else if (arg.equals(descriptions[62])) {
				importNextName = true;
			} else if (arg.equals(descriptions[61])) {
				recursiveSearch = true;
			}
			else if (arg.equals(descriptions[66])) {
				resourceSearch = true;
			}
			else if (arg.equals(descriptions[52]))
			{
				printUsageAndExit(0);
			}
			else if (arg.equals(descriptions[56]))
			{
				printUsageAndExit(0);
			}
			else if (arg.startsWith(""))
			{
				System.out.println(descriptions[67]);
				printUsageAndExit(1);
			}
			else
			{
				// Pending flags are served in a fixed order: reference path, then resource path,
				// then import name, then MIB name. For example, if both the recursive and import
				// options come before one value, that value becomes reference paths and the import
				// flag stays set for the next argument.
				if (recursiveSearch) {
					recursiveSearch = false;
					// On a system whose separator is ':', the value "a::b" splits into "a", "" and
					// "b"; the length check skips the empty part, so only a and b are registered.
					String[] argParts = arg.split(File.pathSeparator);
					for (int j = 0; j < argParts.length; j++) {
						if (argParts[j].length() > 0) {
							MibbleLoader.addReferencePath(new File(argParts[j]));
							System.out.println(descriptions[57] + argParts[j]);
						}
					}
				}
				else if (resourceSearch) {
					resourceSearch = false;
					String[] argParts = arg.split(File.pathSeparator);
					for (int j = 0; j < argParts.length; j++) {
						if (argParts[j].length() > 0) {
							MibbleLoader.addResourceReferencePath(argParts[j]);
							System.out.println(descriptions[69] + argParts[j]);
						}
					}
				}
				else if (importNextName) {
					importNextName = false;
					// The import module name may be given only once; a second value ends with
					// status 1.
					if (importModuleName != null) {
						System.out.println(descriptions[53]);
						printUsageAndExit(1);
					}
					importModuleName = arg;
				}				
				else if (mibName != null) {
					System.out.println(descriptions[50]);
					printUsageAndExit(1);
				}
				else {
					mibName = arg;
				}
			}
			argIndex++;
		}

		// A MIB name is required, even when only path options were given.
		if (mibName == null) {
			System.out.println(descriptions[49]);
			printUsageAndExit(1);
		}
		// Wall-clock milliseconds around loadMib; the difference is printed as the load time.
		long now = System.currentTimeMillis();
		System.out.println(descriptions[70] +
			mibName);
		MibbleLoader.loadMib(new File(mibName), true);
		long then = System.currentTimeMillis();
		System.out.println(descriptions[63] +
				(then - now) + descriptions[54]);
		Mib.dumpLoadedMibs(true);
		// The export loop walks every key of this map, not just the named file, so each MIB
		// present after loading gets its own output file.
		Map allMibs = Mib.getAllMibs();
		Trace.logInfo(descriptions[65],
			descriptions[58] + allMibs);
		MibXmlExporter exporter = new MibXmlExporter();
		exporter.setExportDescriptions(exportDescriptions);
		now = System.currentTimeMillis();
		// Keys are cast to String; any other key type would throw ClassCastException.
		for (Iterator i = allMibs.keySet().iterator(); i.hasNext();) {
			String curMibName = (String)i.next();
			System.out.println(descriptions[55] + curMibName +
				descriptions[59]);
			// The output name is the MIB name plus descriptions[59], resolved against the working
			// directory. The same name is passed to writeModuleFile as moduleFileName.
			FileOutputStream fos = new FileOutputStream(curMibName +
				descriptions[59]);
			exporter.export(curMibName, fos);
			fos.close();
			// The module file path depends only on importModuleName, and FileOutputStream
			// truncates, so with several MIBs the file is rewritten each time and ends up holding
			// the last MIB's file name.
			if (importModuleName != null) {
				System.out.println(descriptions[64] + importModuleName);
				writeModuleFile(importModuleName, curMibName + descriptions[59]);
			}
		}
		then = System.currentTimeMillis();
		System.out.println(descriptions[60] +
				(then - now) + descriptions[54]);
	}

	/**
	 * This is a boilerplate writing of module file information
	 * based on the module name intended and the generated mib
	 * xml file name.

	 * @param moduleName
	 *            the module name to use
	 * @param moduleFileName
	 *            the name of the generated xml file
	 * @throws IOException
	 *             if an error occurs
	 */
	private static void writeModuleFile(String moduleName, String moduleFileName) throws IOException
	{
		// Dots become path separators before the suffix is appended. For example, "com.acme.Foo"
		// on a '/' system gives "com/acme/Foo" followed by descriptions[17].
		String moduleFilePath = moduleName.replace('.', File.separatorChar) +
				descriptions[17];
		String packageName = null;
		// Splits at the last dot, so "com.acme.Foo" gives package "com.acme" and name "Foo".
		// Without a dot, packageName stays null and the package line is skipped.
		int dotPos = moduleName.lastIndexOf('.');
		if (dotPos != -1) {
			packageName = moduleName.substring(0, dotPos);
			moduleName = moduleName.substring(dotPos + 1);
		}
		File moduleFile = new File("" + File.separator +
				moduleFilePath);
		// Creates the package directories before the stream opens. The result of mkdirs is
		// ignored, so a failure shows up as an exception from FileOutputStream.
		moduleFile.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(moduleFile);
		PrintWriter pw = new PrintWriter(os);
		// The content is fixed table lines, with moduleFile.getName(), packageName, the simple
		// moduleName and moduleFileName inserted at set places.
		pw.println(descriptions[21]);
		pw.println(descriptions[27] +
				moduleFile.getName());
		pw.println(descriptions[27]);
		pw.println(descriptions[11]);
		pw.println(descriptions[27]);
		pw.println(descriptions[32]);
		pw.println(descriptions[7]);
		if (packageName != null) {
			pw.println(descriptions[14] +
				packageName +
				"");
		}
		pw.println("");
		pw.println(descriptions[28]);
		pw.println("");
		pw.println(descriptions[3]);
		pw.println(descriptions[29]);
		pw.println("");
		pw.println(descriptions[21]);
		pw.println(descriptions[34]);
		pw.println(descriptions[10] +
				moduleFileName + descriptions[40]);
		pw.println(descriptions[19]);
		pw.println(descriptions[4]);
		pw.println(descriptions[27]);
		pw.println(descriptions[23]);
		pw.println(descriptions[25]);
		pw.println("");
		pw.println(descriptions[33] +
				moduleName);
		pw.println("");
		pw.println("");

		pw.println(descriptions[13]);
		pw.println(descriptions[8]);
		pw.println(descriptions[12]);
		pw.println(descriptions[6]);
		pw.println(descriptions[37]);
		pw.println(descriptions[39]);
		pw.println(descriptions[30]);
		pw.println(descriptions[36] +
			moduleName + descriptions[2] + moduleFileName + descriptions[38]);
		pw.println(descriptions[15] +
			moduleName + descriptions[24] + moduleFileName + descriptions[35]);
		pw.println(descriptions[20]);
		pw.println(descriptions[36] +
			moduleName + descriptions[9] + moduleFileName + descriptions[38]);
		pw.println(descriptions[1]);
		pw.println(descriptions[18]);
		pw.println(descriptions[30]);
		pw.println(descriptions[0] +
			moduleName + descriptions[31] + moduleFileName + descriptions[5]);
		pw.println(descriptions[1]);
		pw.println(descriptions[16]);
		pw.println(descriptions[30]);
		pw.println(descriptions[0] +
			moduleName + descriptions[31] + moduleFileName + descriptions[26]);
		pw.println(descriptions[1]);
		pw.println(descriptions[22]);
		pw.println("");
		// The PrintWriter buffers text, so flushing first is needed; closing os directly would
		// drop any unwritten output.
		pw.flush();
		os.close();
	}
	
	/**
	 * Copies the text into a fresh array that decodeString can change in place. An empty input
	 * gives an empty array.
	 */
	private static char[] prepareChars(String original) {
		char[] chars = original.toCharArray();
		// strings shorter than two characters get an extra xor with 0x02
		if (chars.length == 1)
			chars[0]  ^= 0x02;
		return chars;
	}
	
	// undoes the xor encoding of the string table, using a five-entry key
	private static String decodeString(char[] chars) {
		// The key repeats every five characters, so positions 0 and 5 both use 0x7E, and positions
		// 1 and 6 both use 0x0D. Because xor undoes itself, applying the same key twice returns
		// the input.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 0x007E;
				break;
			case 1:
				key = 0x000D;
				break;
			case 2:
				key = 0x0017;
				break;
			case 3:
				key = 0x002C;
				break;
			default:
				key = 0x0002;
				break;
			}
			chars[i] ^= key;
		}
		// Interning makes equal table entries share one String instance.
		return new String(chars).intern();
	}	
}
