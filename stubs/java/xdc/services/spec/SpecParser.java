// Stand-in for the tools' spec reader: reads .xdc spec files for the plug-in's own code.
package xdc.services.spec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Tokenizer and parser of package.xdc and unit spec files. */
final class SpecParser {
    private static final Set<String> MODS =
            Set.of("metaonly", "override", "readonly", "final", "const", "proxy");

    private final String path, src;
    private int pos, line = 1, tokLine;
    private char kind; // i: name, s: string, n: number, p: punctuation, e: end
    private String text;
    private Object val;

    private SpecParser(File f) {
        path = f.getPath();
        try {
            src = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(path + ": cannot read: " + e, e);
        }
        next();
    }

    /** Reads a package.xdc and every unit file it declares. */
    static Pkg readPkg(BrowserSession s, File f) {
        SpecParser p = new SpecParser(f);
        p.header();
        p.expectWord("package");
        String name = p.dotted();
        if (p.is('[')) {
            p.skipBalanced();
        }
        p.expect('{');
        List<String> names = new ArrayList<>();
        while (!p.is('}')) {
            p.skipPrefix();
            p.expectWord(p.isWord("interface") ? "interface" : "module");
            names.add(p.ident());
            p.expect(';');
        }
        p.end();
        List<Unit> units = new ArrayList<>();
        for (String n : names) {
            units.add(readUnit(s, new File(f.getParentFile(), n + ".xdc"), name));
        }
        return new Pkg(name, f.getParent(), units);
    }

    private static Unit readUnit(BrowserSession s, File f, String pkg) {
        SpecParser p = new SpecParser(f);
        p.header();
        boolean inter = p.isWord("interface");
        p.expectWord(inter ? "interface" : "module");
        String name = p.ident(), base = null;
        if (p.acceptWord("inherits")) {
            base = p.dotted();
            base = base.indexOf('.') < 0 ? pkg + "." + base : base;
        }
        p.expect('{');
        List<Config> cfgs = new ArrayList<>();
        while (!p.is('}')) {
            if (p.acceptWord("instance")) {
                p.expect(':');
                continue;
            }
            p.skipPrefix();
            if (!p.acceptWord("config")) {
                p.skipStmt();
                continue;
            }
            String type = p.dotted(), n = p.ident();
            while (p.is('[')) {
                p.skipBalanced();
            }
            Object init = p.accept('=') ? p.value() : null;
            p.expect(';');
            cfgs.add(new Config(n, type, init));
        }
        p.end();
        return new Unit(s, pkg + "." + name, inter, base, cfgs);
    }

    /** Skips requires/import statements, attributes and modifiers. */
    private void header() {
        while (true) {
            if (isWord("requires") || isWord("import")) {
                skipStmt();
            } else if (!skipPrefix()) {
                return;
            }
        }
    }

    /** Skips attributes and modifiers; true where any were found. */
    private boolean skipPrefix() {
        boolean any = false;
        for (; is('@') || kind == 'i' && MODS.contains(text); any = true) {
            if (accept('@')) {
                dotted();
                if (is('(')) {
                    skipBalanced();
                }
            } else {
                next();
            }
        }
        return any;
    }

    /** Consumes the closing '}', an optional ';' and expects the end of file. */
    private void end() {
        expect('}');
        accept(';');
        if (kind != 'e') {
            throw err("unexpected " + desc());
        }
    }

    /** Skips tokens through the next ';' at depth 0. */
    private void skipStmt() {
        int depth = 0;
        while (depth > 0 || !is(';')) {
            if (kind == 'e' || depth == 0 && nest() < 0) {
                throw err("expected ';'");
            }
            depth += nest();
            next();
        }
        next();
    }

    /** Skips a bracketed group starting at the current opener. */
    private void skipBalanced() {
        int depth = 0;
        do {
            if (kind == 'e') {
                throw err("unbalanced brackets");
            }
            depth += nest();
            next();
        } while (depth > 0);
    }

    /** 1 for an opening bracket, -1 for a closing one, else 0. */
    private int nest() {
        int i = kind == 'p' ? "([{ }])".indexOf(text.charAt(0)) : -1;
        return i < 0 || i == 3 ? 0 : i < 3 ? 1 : -1;
    }

    private Object value() {
        if (kind == 's' || kind == 'n') {
            Object v = val;
            next();
            return v;
        }
        if (kind == 'i') {
            switch (text) {
                case "true": next(); return Boolean.TRUE;
                case "false": next(); return Boolean.FALSE;
                case "null": next(); return null;
                default:
            }
            String name = dotted();
            return accept('(') ? new Call(name, list(')')) : name;
        }
        if (accept('-')) {
            if (kind != 'n') {
                throw err("expected number");
            }
            Object v = val;
            next();
            return v instanceof Long ? (Object) (-(Long) v) : (Object) (-(Double) v);
        }
        if (accept('[')) {
            return list(']');
        }
        if (accept('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            while (!is('}')) {
                if (kind != 'i' && kind != 's') {
                    throw err("expected key");
                }
                String k = kind == 'i' ? text : (String) val;
                next();
                expect(':');
                m.put(k, value());
                if (!accept(',')) {
                    break;
                }
            }
            expect('}');
            return m;
        }
        throw err("unexpected " + desc());
    }

    /** Comma-separated values up to and including close. */
    private List<Object> list(char close) {
        List<Object> l = new ArrayList<>();
        while (!is(close)) {
            l.add(value());
            if (!accept(',')) {
                break;
            }
        }
        expect(close);
        return l;
    }

    private String dotted() {
        StringBuilder b = new StringBuilder(ident());
        while (accept('.')) {
            b.append('.').append(ident());
        }
        return b.toString();
    }

    private String ident() {
        if (kind != 'i') {
            throw err("expected name, found " + desc());
        }
        String t = text;
        next();
        return t;
    }

    private boolean is(char c) {
        return kind == 'p' && text.charAt(0) == c;
    }

    private boolean isWord(String w) {
        return kind == 'i' && text.equals(w);
    }

    private boolean accept(char c) {
        boolean b = is(c);
        if (b) {
            next();
        }
        return b;
    }

    private boolean acceptWord(String w) {
        boolean b = isWord(w);
        if (b) {
            next();
        }
        return b;
    }

    private void expect(char c) {
        if (!accept(c)) {
            throw err("expected '" + c + "'");
        }
    }

    private void expectWord(String w) {
        if (!acceptWord(w)) {
            throw err("expected " + w + ", found " + desc());
        }
    }

    private String desc() {
        return kind == 'e' ? "end of file" : kind == 's' ? "string" : "'" + text + "'";
    }

    private IllegalStateException err(String msg) {
        return new IllegalStateException(path + ": line " + tokLine + ": " + msg);
    }

    /** Reads the next token into kind, text and val. */
    private void next() {
        int n = src.length();
        while (pos < n) {
            char c = src.charAt(pos);
            if (src.startsWith("//", pos)) {
                while (pos < n && src.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (src.startsWith("/*", pos)) {
                int e = src.indexOf("*/", pos + 2);
                if (e < 0) {
                    tokLine = line;
                    throw err("unterminated comment");
                }
                line += src.substring(pos, e).chars().filter(ch -> ch == '\n').count();
                pos = e + 2;
            } else if (Character.isWhitespace(c)) {
                line += c == '\n' ? 1 : 0;
                pos++;
            } else {
                break;
            }
        }
        tokLine = line;
        int start = pos;
        if (pos >= n) {
            kind = 'e';
            text = "";
            return;
        }
        char c = src.charAt(pos++);
        if (Character.isJavaIdentifierStart(c)) {
            while (pos < n && Character.isJavaIdentifierPart(src.charAt(pos))) {
                pos++;
            }
            kind = 'i';
        } else if (Character.isDigit(c)) {
            boolean hex = c == '0' && pos < n && (src.charAt(pos) | 0x20) == 'x';
            while (pos < n) {
                char d = src.charAt(pos);
                if (Character.isLetterOrDigit(d) || d == '.'
                        || (d == '+' || d == '-') && !hex && (src.charAt(pos - 1) | 0x20) == 'e') {
                    pos++;
                } else {
                    break;
                }
            }
            kind = 'n';
            String t = src.substring(start, pos);
            try {
                val = hex ? (Object) Long.parseUnsignedLong(t.substring(2), 16)
                        : t.contains(".") || t.contains("e") || t.contains("E")
                        ? (Object) Double.parseDouble(t) : (Object) Long.parseLong(t);
            } catch (NumberFormatException e) {
                throw err("bad number " + t);
            }
        } else if (c == '"' || c == '\'') {
            StringBuilder b = new StringBuilder();
            while (true) {
                char d = pos < n ? src.charAt(pos++) : '\n';
                boolean esc = d == '\\';
                if (esc) {
                    d = pos < n ? src.charAt(pos++) : '\n';
                }
                if (d == '\n') {
                    throw err("unterminated string");
                }
                if (!esc && d == c) {
                    break;
                }
                b.append(esc && d == 'n' ? '\n' : esc && d == 't' ? '\t' : d);
            }
            kind = 's';
            val = b.toString();
        } else {
            kind = 'p';
        }
        text = src.substring(start, pos);
    }
}
