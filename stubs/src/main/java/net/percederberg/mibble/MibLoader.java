// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * Reads SMIv1/SMIv2 MIB modules (ASN.1 text): type assignments and textual conventions,
 * OBJECT IDENTIFIER assignments and the SNMP macros (OBJECT-TYPE with its SYNTAX, access,
 * STATUS, DESCRIPTION and INDEX; the other macros by name and value). An imported module is
 * read from a file of its name in the loaded file's directory, an added directory or an added
 * resource directory; the base symbols of the SMI and textual-convention modules (RFC 2578,
 * RFC 2579, RFC 1155) are known without a file.
 */
public class MibLoader {

    private static final String[] MACROS = { "OBJECT-TYPE", "MODULE-IDENTITY", "OBJECT-IDENTITY",
        "NOTIFICATION-TYPE", "OBJECT-GROUP", "NOTIFICATION-GROUP", "MODULE-COMPLIANCE",
        "AGENT-CAPABILITIES", "TRAP-TYPE" };

    private static final Map<String, String> BASE_TYPES = new HashMap<String, String>();
    private static final Map<String, String> BASE_OIDS = new HashMap<String, String>();

    static {
        for (String t : new String[] { "Integer32", "Counter32", "Gauge32", "Unsigned32", "TimeTicks",
                "Counter64", "Counter", "Gauge", "TruthValue", "RowStatus", "StorageType", "TimeStamp",
                "TimeInterval", "TestAndIncr" }) {
            BASE_TYPES.put(t, "INTEGER");
        }
        for (String t : new String[] { "IpAddress", "Opaque", "NetworkAddress", "DisplayString",
                "PhysAddress", "MacAddress", "DateAndTime", "OwnerString", "SnmpAdminString" }) {
            BASE_TYPES.put(t, "OCTET STRING");
        }
        for (String t : new String[] { "AutonomousType", "VariablePointer", "RowPointer",
                "InstancePointer", "TDomain" }) {
            BASE_TYPES.put(t, "OBJECT IDENTIFIER");
        }
        String[] oids = { "ccitt", "0", "iso", "1", "joint-iso-ccitt", "2", "zeroDotZero", "0.0",
            "org", "1.3", "dod", "1.3.6", "internet", "1.3.6.1", "directory", "1.3.6.1.1",
            "mgmt", "1.3.6.1.2", "mib-2", "1.3.6.1.2.1", "transmission", "1.3.6.1.2.1.10",
            "experimental", "1.3.6.1.3", "private", "1.3.6.1.4", "enterprises", "1.3.6.1.4.1",
            "security", "1.3.6.1.5", "snmpV2", "1.3.6.1.6", "snmpDomains", "1.3.6.1.6.1",
            "snmpProxys", "1.3.6.1.6.2", "snmpModules", "1.3.6.1.6.3" };
        for (int i = 0; i < oids.length; i += 2) {
            BASE_OIDS.put(oids[i], oids[i + 1]);
        }
    }

    private final List<File> dirs = new ArrayList<File>();
    private final List<String> resourceDirs = new ArrayList<String>();
    private final Map<String, Mib> modules = new HashMap<String, Mib>();
    private final Mib baseMib = new Mib("SNMPv2-SMI");
    private final Map<String, ObjectIdentifierValue> baseOids = new HashMap<String, ObjectIdentifierValue>();

    public MibLoader() {
    }

    public void addDir(File dir) {
        dirs.add(dir);
    }

    public void addResourceDir(String dir) {
        resourceDirs.add(dir);
    }

    public Mib load(File file) throws IOException, MibLoaderException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        return new Module(file.getName(), file.getParentFile(), text).load();
    }

    /** An imported module: already read, or read now from a file of that name, or null. */
    private Mib findModule(String name, File near) throws IOException, MibLoaderException {
        if (modules.containsKey(name)) {
            return modules.get(name);
        }
        String[] names = { name, name + ".mib", name + ".txt", name + ".my" };
        List<File> places = new ArrayList<File>();
        if (near != null) {
            places.add(near);
        }
        places.addAll(dirs);
        for (File dir : places) {
            for (String n : names) {
                File f = new File(dir, n);
                if (f.isFile()) {
                    return load(f);
                }
            }
        }
        for (String dir : resourceDirs) {
            for (String n : names) {
                String path = dir.length() == 0 ? n : dir + "/" + n;
                InputStream in = MibLoader.class.getClassLoader().getResourceAsStream(path);
                if (in != null) {
                    try {
                        String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                        return new Module(path, null, text).load();
                    } finally {
                        in.close();
                    }
                }
            }
        }
        return null;
    }

    private ObjectIdentifierValue baseOid(String name) {
        ObjectIdentifierValue oid = baseOids.get(name);
        if (oid == null && BASE_OIDS.containsKey(name)) {
            for (String arc : BASE_OIDS.get(name).split("\\.")) {
                oid = new ObjectIdentifierValue(oid, Integer.parseInt(arc));
            }
            baseOids.put(name, oid);
        }
        return oid;
    }

    /** One token of the module text. */
    private static final class Token {
        final String text;
        final int line;
        final boolean string;

        Token(String text, int line, boolean string) {
            this.text = text;
            this.line = line;
            this.string = string;
        }
    }

    /** A type as written: a base or referenced type name, named numbers and a constraint. */
    private static final class TypeExpr {
        String name;
        List<String[]> namedNumbers;
        Constraint constraint;
    }

    /** A value assignment as written, resolved once the whole module is read. */
    private static final class ValueDef {
        String name;
        String macro;
        int line;
        TypeExpr syntax;
        String access;
        String status;
        String description;
        List<String> index = new ArrayList<String>();
        List<String> oid;
        String number;
        MibValueSymbol symbol;
        boolean resolving;
    }

    /** The reading of one module file. */
    private final class Module {
        private final String fileName;
        private final File dir;
        private final List<Token> tokens = new ArrayList<Token>();
        private int pos = 0;
        private final MibLoaderLog log = new MibLoaderLog();
        private final Map<String, String> imports = new HashMap<String, String>();
        private final Map<String, TypeExpr> typeDefs = new LinkedHashMap<String, TypeExpr>();
        private final Map<String, ValueDef> valueDefs = new LinkedHashMap<String, ValueDef>();
        private final Map<String, MibTypeSymbol> typeSymbols = new HashMap<String, MibTypeSymbol>();
        private Mib mib;

        Module(String fileName, File dir, String text) {
            this.fileName = fileName;
            this.dir = dir;
            tokenize(text);
        }

        private void tokenize(String s) {
            int line = 1;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '\n') {
                    line++;
                    i++;
                } else if (Character.isWhitespace(c)) {
                    i++;
                } else if (s.startsWith("--", i)) {
                    // a comment ends at the line end or at the next "--"
                    int end = i + 2;
                    while (end < s.length() && s.charAt(end) != '\n' && !s.startsWith("--", end)) {
                        end++;
                    }
                    i = s.startsWith("--", end) ? end + 2 : end;
                } else if (c == '"') {
                    StringBuilder sb = new StringBuilder();
                    int start = line;
                    i++;
                    while (i < s.length()) {
                        char d = s.charAt(i++);
                        if (d == '"') {
                            if (i < s.length() && s.charAt(i) == '"') {
                                sb.append('"');
                                i++;
                                continue;
                            }
                            break;
                        }
                        if (d == '\n') {
                            line++;
                        }
                        sb.append(d);
                    }
                    tokens.add(new Token(sb.toString(), start, true));
                } else if (c == '\'') {
                    int end = s.indexOf('\'', i + 1);
                    end = end < 0 ? s.length() : Math.min(end + 2, s.length());
                    tokens.add(new Token(s.substring(i, end), line, false));
                    i = end;
                } else if (s.startsWith("::=", i) || s.startsWith("..", i)) {
                    tokens.add(new Token(s.substring(i, i + (s.charAt(i) == ':' ? 3 : 2)), line, false));
                    i += s.charAt(i) == ':' ? 3 : 2;
                } else if (Character.isLetterOrDigit(c) || (c == '-' && i + 1 < s.length()
                        && Character.isDigit(s.charAt(i + 1)))) {
                    int end = i + 1;
                    while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end))
                            || s.charAt(end) == '_'
                            || (s.charAt(end) == '-' && !s.startsWith("--", end)))) {
                        end++;
                    }
                    tokens.add(new Token(s.substring(i, end), line, false));
                    i = end;
                } else {
                    tokens.add(new Token(String.valueOf(c), line, false));
                    i++;
                }
            }
        }

        private Token peek(int ahead) {
            return pos + ahead < tokens.size() ? tokens.get(pos + ahead) : new Token("", lastLine(), false);
        }

        private int lastLine() {
            return tokens.isEmpty() ? 1 : tokens.get(tokens.size() - 1).line;
        }

        private boolean at(String text) {
            Token t = peek(0);
            return !t.string && t.text.equals(text);
        }

        private String next() throws ParseError {
            if (pos >= tokens.size()) {
                throw new ParseError(lastLine(), "unexpected end of file");
            }
            return tokens.get(pos++).text;
        }

        private void expect(String text) throws ParseError {
            Token t = peek(0);
            if (!at(text)) {
                throw new ParseError(t.line, "expected '" + text + "', found '" + t.text + "'");
            }
            pos++;
        }

        /** Skips a balanced {...} or (...) group when one starts here. */
        private void skipGroup() throws ParseError {
            String open = peek(0).text;
            String close = open.equals("{") ? "}" : open.equals("(") ? ")" : null;
            if (close == null || peek(0).string) {
                return;
            }
            int depth = 0;
            do {
                Token t = peek(0);
                String s = next();
                if (!t.string && s.equals(open)) {
                    depth++;
                } else if (!t.string && s.equals(close)) {
                    depth--;
                }
            } while (depth > 0);
        }

        Mib load() throws IOException, MibLoaderException {
            try {
                String name = next();
                while (!at("BEGIN")) {
                    next();
                }
                next();
                mib = new Mib(name);
                modules.put(name, mib);
                readBody();
            } catch (ParseError e) {
                log.addError(fileName, e.line, e.getMessage());
            }
            if (log.errorCount() == 0) {
                resolve();
            }
            if (log.errorCount() > 0) {
                if (mib != null) {
                    modules.remove(mib.getName());
                }
                throw new MibLoaderException(log);
            }
            return mib;
        }

        private void readBody() throws ParseError {
            while (!at("END")) {
                if (at("EXPORTS")) {
                    while (!at(";")) {
                        next();
                    }
                    next();
                } else if (at("IMPORTS")) {
                    next();
                    List<String> names = new ArrayList<String>();
                    while (!at(";")) {
                        String s = next();
                        if (s.equals("FROM")) {
                            String module = next();
                            for (String n : names) {
                                imports.put(n, module);
                            }
                            names.clear();
                        } else if (!s.equals(",")) {
                            names.add(s);
                        }
                    }
                    next();
                } else {
                    readAssignment();
                }
            }
        }

        private void readAssignment() throws ParseError {
            Token first = peek(0);
            String name = next();
            if (at("MACRO")) {
                while (!next().equals("END")) {
                    // a macro definition of an SMI module: its text is not needed
                }
                return;
            }
            if (Character.isUpperCase(name.charAt(0))) {
                expect("::=");
                if (at("TEXTUAL-CONVENTION")) {
                    while (!at("SYNTAX")) {
                        next();
                    }
                    next();
                }
                typeDefs.put(name, readType());
                return;
            }
            ValueDef def = new ValueDef();
            def.name = name;
            def.line = first.line;
            String macro = null;
            for (String m : MACROS) {
                if (at(m)) {
                    macro = m;
                }
            }
            if (macro == null) {
                def.syntax = readType();
            } else {
                next();
                def.macro = macro;
                readClauses(def);
            }
            expect("::=");
            if (at("{")) {
                next();
                def.oid = new ArrayList<String>();
                while (!at("}")) {
                    String s = next();
                    if (at("(")) {
                        // name(number): the number is what counts
                        next();
                        s = next();
                        expect(")");
                    }
                    def.oid.add(s);
                }
                next();
            } else {
                def.number = next();
            }
            valueDefs.put(name, def);
        }

        private void readClauses(ValueDef def) throws ParseError {
            while (!at("::=")) {
                String s = next();
                if (s.equals("SYNTAX") && def.syntax == null) {
                    def.syntax = readType();
                } else if ((s.equals("MAX-ACCESS") || s.equals("ACCESS")) && def.access == null) {
                    def.access = next();
                } else if (s.equals("STATUS") && def.status == null) {
                    def.status = next();
                } else if (s.equals("DESCRIPTION") && def.description == null) {
                    def.description = next();
                } else if (s.equals("INDEX")) {
                    expect("{");
                    while (!at("}")) {
                        String n = next();
                        if (!n.equals(",") && !n.equals("IMPLIED")) {
                            def.index.add(n);
                        }
                    }
                    next();
                } else if (s.equals("{") || s.equals("(")) {
                    pos--;
                    skipGroup();
                }
            }
        }

        private TypeExpr readType() throws ParseError {
            if (at("[")) {
                while (!next().equals("]")) {
                    // the tag of an application type
                }
            }
            if (at("IMPLICIT") || at("EXPLICIT")) {
                next();
            }
            TypeExpr type = new TypeExpr();
            String s = next();
            if ((s.equals("OCTET") && at("STRING")) || (s.equals("OBJECT") && at("IDENTIFIER"))) {
                s = s + " " + next();
            } else if (s.equals("SEQUENCE") && at("OF")) {
                next();
                readType();
                s = "SEQUENCE OF";
            } else if (s.equals("SEQUENCE") || s.equals("CHOICE")) {
                skipGroup();
            }
            type.name = s;
            if (at("{")) {
                next();
                type.namedNumbers = new ArrayList<String[]>();
                while (!at("}")) {
                    String n = next();
                    if (!n.equals(",")) {
                        expect("(");
                        type.namedNumbers.add(new String[] { n, next() });
                        expect(")");
                    }
                }
                next();
            }
            if (at("(")) {
                type.constraint = readConstraint();
            }
            return type;
        }

        private Constraint readConstraint() throws ParseError {
            expect("(");
            Constraint c;
            if (at("SIZE")) {
                next();
                expect("(");
                c = new SizeConstraint(readAlternatives());
                expect(")");
            } else {
                ArrayList list = readAlternatives();
                c = list.size() == 1 ? (Constraint) list.get(0) : new CompoundConstraint(list);
            }
            expect(")");
            return c;
        }

        private ArrayList readAlternatives() throws ParseError {
            ArrayList list = new ArrayList();
            do {
                if (at("|")) {
                    next();
                }
                MibValue low = bound(next());
                if (at("..")) {
                    next();
                    list.add(new ValueRangeConstraint(low, bound(next())));
                } else {
                    list.add(new ValueConstraint(low));
                }
            } while (at("|"));
            return list;
        }

        private MibValue bound(String s) {
            try {
                return new MibValue(Long.valueOf(s));
            } catch (NumberFormatException e) {
                return new MibValue(s);
            }
        }

        /** Builds the symbols once all definitions of the module are known. */
        private void resolve() throws IOException, MibLoaderException {
            for (String name : typeDefs.keySet()) {
                typeSymbols.put(name, new MibTypeSymbol(mib, name, null));
            }
            for (Map.Entry<String, TypeExpr> e : typeDefs.entrySet()) {
                MibTypeSymbol sym = new MibTypeSymbol(mib, e.getKey(), toType(e.getValue(), 0));
                typeSymbols.put(e.getKey(), sym);
                mib.symbols.add(sym);
            }
            for (ValueDef def : valueDefs.values()) {
                MibType type;
                if ("OBJECT-TYPE".equals(def.macro)) {
                    // UNITS, REFERENCE and DEFVAL clauses are skipped, so this type never holds
                    // them, unlike Mibble's SnmpObjectType, which keeps all three.
                    type = new SnmpObjectType(toType(def.syntax, def.line), SnmpAccess.forName(def.access),
                        SnmpStatus.forName(def.status), def.description, new ArrayList());
                } else {
                    type = def.syntax == null ? new MibType() : toType(def.syntax, def.line);
                }
                def.symbol = new MibValueSymbol(mib, def.name, type, null);
                mib.symbols.add(def.symbol);
            }
            for (ValueDef def : valueDefs.values()) {
                value(def.name, def.line);
                if (def.symbol.getType() instanceof SnmpObjectType) {
                    for (String n : def.index) {
                        MibValue v = value(n, def.line);
                        if (v != null) {
                            ((SnmpObjectType) def.symbol.getType()).getIndex().add(v);
                        }
                    }
                }
            }
        }

        private MibType toType(TypeExpr expr, int line) throws IOException, MibLoaderException {
            if (expr == null) {
                return new MibType();
            }
            String kind = expr.name;
            Constraint constraint = expr.constraint;
            List<String[]> numbers = expr.namedNumbers;
            MibTypeSymbol ref = null;
            if (typeDefs.containsKey(kind) || imports.containsKey(kind) || BASE_TYPES.containsKey(kind)) {
                ref = typeSymbol(kind, line);
                if (ref == null) {
                    return new MibType();
                }
                MibType base = ref.type;
                kind = base instanceof IntegerType ? "INTEGER" : base instanceof StringType ? "OCTET STRING"
                    : base instanceof SequenceType ? "SEQUENCE" : base instanceof SequenceOfType
                    ? "SEQUENCE OF" : base instanceof RealType ? "REAL" : "";
                if (constraint == null) {
                    constraint = base instanceof IntegerType ? ((IntegerType) base).getConstraint()
                        : base instanceof StringType ? ((StringType) base).getConstraint() : null;
                }
                if (numbers == null && base instanceof IntegerType) {
                    MibValueSymbol[] inherited = ((IntegerType) base).getAllSymbols();
                    if (inherited != null) {
                        numbers = new ArrayList<String[]>();
                        for (MibValueSymbol s : inherited) {
                            numbers.add(new String[] { s.getName(), s.getValue().toString() });
                        }
                    }
                }
            }
            MibType type;
            if (kind.equals("INTEGER")) {
                MibValueSymbol[] symbols = null;
                if (numbers != null) {
                    symbols = new MibValueSymbol[numbers.size()];
                    for (int i = 0; i < symbols.length; i++) {
                        String[] n = numbers.get(i);
                        symbols[i] = new MibValueSymbol(mib, n[0], null, bound(n[1]));
                    }
                }
                type = new IntegerType(symbols, constraint);
            } else if (kind.equals("OCTET STRING")) {
                type = new StringType(constraint);
            } else if (kind.equals("SEQUENCE")) {
                type = new SequenceType();
            } else if (kind.equals("SEQUENCE OF")) {
                type = new SequenceOfType(constraint);
            } else if (kind.equals("REAL")) {
                type = new RealType();
            } else {
                type = new MibType();
            }
            type.setReferenceSymbol(ref);
            return type;
        }

        /** The type symbol of a name: of this module, of the module it is imported from, or a base type. */
        private MibTypeSymbol typeSymbol(String name, int line) throws IOException, MibLoaderException {
            if (typeDefs.containsKey(name)) {
                MibTypeSymbol sym = typeSymbols.get(name);
                if (sym.type == null) {
                    // defined later in the module: build it now
                    sym = new MibTypeSymbol(mib, name, toType(typeDefs.get(name), line));
                    typeSymbols.put(name, sym);
                }
                return sym;
            }
            Mib other = imports.containsKey(name) ? findModule(imports.get(name), dir) : null;
            if (other != null && other.getSymbol(name) instanceof MibTypeSymbol) {
                return (MibTypeSymbol) other.getSymbol(name);
            }
            // Base types carry only the bare base type: TruthValue gets no true/false numbers and
            // DisplayString no size range, unlike the SNMPv2-TC definitions that Mibble reads.
            if (BASE_TYPES.containsKey(name)) {
                TypeExpr base = new TypeExpr();
                base.name = BASE_TYPES.get(name);
                return new MibTypeSymbol(baseMib, name, toType(base, line));
            }
            log.addError(fileName, line, "undefined symbol '" + name + "'");
            return null;
        }

        /** The value of a symbol name: of this module, of the module it is imported from, or a base OID. */
        private MibValue value(String name, int line) throws IOException, MibLoaderException {
            if (valueDefs.containsKey(name)) {
                ValueDef def = valueDefs.get(name);
                if (def.symbol.value == null && !def.resolving) {
                    def.resolving = true;
                    def.symbol.value = def.oid == null ? bound(def.number) : oid(def);
                } else if (def.symbol.value == null) {
                    log.addError(fileName, def.line, "object identifier of '" + name + "' refers to itself");
                }
                return def.symbol.value;
            }
            Mib other = imports.containsKey(name) ? findModule(imports.get(name), dir) : null;
            if (other != null && other.getSymbol(name) instanceof MibValueSymbol) {
                return ((MibValueSymbol) other.getSymbol(name)).getValue();
            }
            // A base OID name resolves here even when the module does not import it; in Mibble
            // only ccitt, iso and joint-iso-ccitt are known without an import.
            if (baseOid(name) != null) {
                return baseOid(name);
            }
            log.addError(fileName, line, "undefined symbol '" + name + "'");
            return null;
        }

        private ObjectIdentifierValue oid(ValueDef def) throws IOException, MibLoaderException {
            ObjectIdentifierValue oid = null;
            for (int i = 0; i < def.oid.size(); i++) {
                String part = def.oid.get(i);
                if (Character.isDigit(part.charAt(0))) {
                    oid = new ObjectIdentifierValue(oid, Integer.parseInt(part));
                } else if (i == 0) {
                    MibValue v = value(part, def.line);
                    if (!(v instanceof ObjectIdentifierValue)) {
                        log.addError(fileName, def.line, "'" + part + "' is no object identifier");
                        return null;
                    }
                    oid = (ObjectIdentifierValue) v;
                } else {
                    log.addError(fileName, def.line, "unexpected '" + part + "' in object identifier");
                    return null;
                }
            }
            return oid;
        }
    }

    /** A syntax error at a line of the module. */
    private static final class ParseError extends Exception {
        final int line;

        ParseError(int line, String message) {
            super(message);
            this.line = line;
        }
    }
}
