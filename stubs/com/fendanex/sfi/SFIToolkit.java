package com.fendanex.sfi;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: output with the
 * host's markup rendered as plain text, number formatting, names, temporary names and files,
 * and the host commands the drivers run (clear, return, ereturn clear, count, export
 * delimited, import delimited, frame NAME:, save, and graph commands, which are only kept in
 * {@link #graphCommands}).
 */
public class SFIToolkit {
    /** The text of every graph or twoway command run, in order (graphs are not drawn). */
    public static final List<String> graphCommands = new ArrayList<>();

    private static boolean debug = false;
    private static int tempCount = 0;
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("_all", "_b", "byte",
            "_coef", "_cons", "double", "float", "if", "in", "int", "long", "_n", "_N", "_pi", "_pred",
            "_rc", "_se", "_skip", "strL", "using", "with"));
    private static final Set<String> MARKUP = new HashSet<>(Arrays.asList("bf", "it", "res", "txt",
            "hline", "c", "p", "p_end"));

    /** @param s text with markup, printed to standard output */
    public static void display(String s) {
        System.out.print(render(s));
        System.out.flush();
    }

    /** @param s text with markup, printed to standard output with a line end */
    public static void displayln(String s) {
        System.out.println(render(s));
    }

    /** @param s text with markup, printed to standard error with a line end */
    public static void errorln(String s) {
        System.err.println(render(s));
    }

    /** @param s text printed to standard error only when debugging is on (it is off here) */
    public static void errorDebug(String s) {
        if (debug)
            errorln(s);
    }

    /** Renders the host's markup as plain text; unknown {...} stays as it is. */
    static String render(String s) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            int end = (ch == '{') ? closing(s, i) : -1;
            if (end < 0) {
                out.append(ch);
                i++;
                continue;
            }
            String d = s.substring(i + 1, end);
            String[] w = d.trim().split("[\\s:]", 2);
            if (!MARKUP.contains(w[0])) {
                out.append(ch);
                i++;
                continue;
            }
            int colon = d.indexOf(':');
            if (colon > 0 && w[0].length() == colon) {
                out.append(render(d.substring(colon + 1)));
            } else {
                String arg = (w.length > 1) ? w[1].trim() : "";
                int n = arg.matches("\\d+.*") ? Integer.parseInt(arg.split("\\s+")[0]) : 1;
                switch (w[0]) {
                    case "hline": out.append("-".repeat(n)); break;
                    case "c": out.append(arg.equals("|") ? "|" : arg.equals("-") ? "-" : "+"); break;
                    case "p": out.append(" ".repeat(arg.isEmpty() ? 0 : n)); break;
                    default: break;
                }
            }
            i = end + 1;
        }
        return out.toString();
    }

    private static int closing(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            if (s.charAt(i) == '{')
                depth++;
            else if (s.charAt(i) == '}' && --depth == 0)
                return i;
        }
        return -1;
    }

    /**
     * Formats a number with a host display format: %w.dg (d 0: as many digits as fit),
     * %w.df, %w.dfc (with thousands separators). Missing values give ".". The result is
     * padded on the left to the width w.
     * @param value the number
     * @param format the format
     * @return the text
     */
    public static String formatValue(double value, String format) {
        Pattern p = Pattern.compile("%0?(\\d*)\\.(\\d+)(g|fc|f)");
        Matcher m = p.matcher(format);
        if (!m.matches())
            m = p.matcher("%9.0g");
        m.matches();
        int w = m.group(1).isEmpty() ? 9 : Integer.parseInt(m.group(1));
        int d = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
        String kind = m.group(3);
        String s;
        if (Missing.isMissing(value)) {
            s = ".";
        } else if (kind.equals("f")) {
            s = String.format(Locale.ROOT, "%." + d + "f", value);
        } else if (kind.equals("fc")) {
            s = String.format(Locale.US, "%,." + d + "f", value);
        } else {
            s = formatG(value, w, d);
        }
        if (s.length() >= w)
            return s;
        return " ".repeat(w - s.length()) + s;
    }

    /** %w.dg: fixed notation when it fits in w and shows as much as exponential, else exponential. */
    private static String formatG(double value, int w, int d) {
        if (value == 0)
            return "0";
        if (d > 0)
            value = new BigDecimal(value).round(new MathContext(d)).doubleValue();
        double a = Math.abs(value);
        int sign = (value < 0) ? 1 : 0;
        int decexp = Math.max(0, Math.min(16, w - sign - 6 - ((a >= 1e100 || a < 1e-99) ? 1 : 0)));
        int intlen = (a < 1) ? 0 : new BigDecimal(a).toBigInteger().toString().length();
        if (intlen + sign <= w) {
            BigDecimal bd = new BigDecimal(value).setScale(Math.max(0, w - sign - intlen - 1), RoundingMode.HALF_UP);
            if (bd.signum() != 0 && (a >= 1 || bd.precision() > decexp || bd.compareTo(BigDecimal.valueOf(value)) == 0)) {
                String s = bd.stripTrailingZeros().toPlainString().replaceFirst("^(-?)0\\.", "$1.");
                if (s.length() <= w)
                    return s;
            }
        }
        return String.format(Locale.ROOT, "%." + decexp + "e", value);
    }

    /**
     * @param name a name
     * @return whether it is a valid host name: a letter or underscore, then letters, digits
     * or underscores, 32 characters at most, and not a reserved word
     */
    public static boolean isValidName(String name) {
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]{0,31}")
                && !RESERVED.contains(name) && !name.matches("str\\d+");
    }

    /** @return a new temporary name ("__000001", ...) */
    public static String getTempName() {
        return String.format("__%06d", ++tempCount);
    }

    /** @return the path of a new temporary file (not created) */
    public static String getTempFile() {
        return new File(System.getProperty("java.io.tmpdir"), "St" + ProcessHandle.current().pid()
                + "." + String.format("%06d", ++tempCount)).getAbsolutePath();
    }

    /**
     * @param path a path, relative to the working directory
     * @return the file, with an absolute path
     */
    public static File resolvePath(String path) {
        return new File(path).getAbsoluteFile();
    }

    /**
     * @param t a throwable
     * @return its stack trace as text
     */
    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Runs a host command. Understood: clear; return clear; return scalar NAME = number;
     * return local NAME "text"; ereturn clear; count [if] [in]; export delimited [vars] [if]
     * [in] using FILE, [replace] [quote] [nolabel]; import delimited FILE, [case()] [asfloat]
     * [asdouble] [stringcols()] [varnames(1)]; frame NAME: CMD; save FILE[, replace]; graph
     * ... and twoway ... (kept in graphCommands). A leading quietly (qui) is accepted. if and
     * in stand for the parsed if and in of the current call (see Data.setParse).
     * @param cmd the command
     * @param echo whether the command is echoed first
     * @return 0, or the host's error code (199 for an unknown command)
     */
    public static int executeCommand(String cmd, boolean echo) {
        if (echo)
            displayln(". " + cmd);
        return run(cmd, cmd);
    }

    /** Runs cmd; whole is the command as given (kept for a graph). */
    private static int run(String cmd, String whole) {
        String c = cmd.trim().replaceFirst("^(quietly|qui)(\\s*:\\s*|\\s+)", "").trim();
        Matcher m;
        if ((m = Pattern.compile("frame\\s+(\\w+)\\s*:(.*)", Pattern.DOTALL).matcher(c)).matches()) {
            Frame f = Frame.frames.get(m.group(1));
            if (f == null) {
                errorln("frame " + m.group(1) + " not found");
                return 111;
            }
            Frame old = Frame.current;
            Frame.current = f;
            try {
                return run(m.group(2), whole);
            } finally {
                Frame.current = old;
            }
        }
        if (c.equals("clear")) {
            Data.clear();
            return 0;
        }
        if (c.equals("return clear")) {
            dropResults("r(");
            return 0;
        }
        if (c.equals("ereturn clear")) {
            dropResults("e(");
            return 0;
        }
        if ((m = Pattern.compile("return\\s+scalar\\s+(\\w+)\\s*=\\s*(\\S+)").matcher(c)).matches()) {
            try {
                Scalar.setValue("r(" + m.group(1) + ")", Double.parseDouble(m.group(2)));
                return 0;
            } catch (NumberFormatException e) {
                errorln("invalid number " + m.group(2));
                return 198;
            }
        }
        if ((m = Pattern.compile("return\\s+local\\s+(\\w+)\\s*(.*)", Pattern.DOTALL).matcher(c)).matches()) {
            String v = m.group(2).trim();
            if (v.startsWith("`\"") && v.endsWith("\"'"))
                v = v.substring(2, v.length() - 2);
            else if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
                v = v.substring(1, v.length() - 1);
            Macro.setGlobal("r(" + m.group(1) + ")", v);
            return 0;
        }
        if ((m = Pattern.compile("count(\\s.*)?", Pattern.DOTALL).matcher(c)).matches()) {
            boolean[] ifin = ifIn(m.group(1) == null ? "" : m.group(1));
            long n = 0;
            for (long j = first(ifin); j <= last(ifin); j++) {
                if (!ifin[0] || Data.isParsedIfTrue(j))
                    n++;
            }
            dropResults("r(");
            Scalar.setValue("r(N)", n);
            return 0;
        }
        if ((m = Pattern.compile("export\\s+delim(?:ited)?(.*?)\\s*using\\s+(\"[^\"]*\"|\\S+)\\s*(,.*)?",
                Pattern.DOTALL).matcher(c)).matches()) {
            return exportDelimited(m.group(1), unquote(m.group(2)), opts(m.group(3)));
        }
        if ((m = Pattern.compile("import\\s+delim(?:ited)?\\s+(?:using\\s+)?(\"[^\"]*\"|[^,\\s]+)\\s*(,.*)?",
                Pattern.DOTALL).matcher(c)).matches()) {
            return importDelimited(unquote(m.group(1)), opts(m.group(2)));
        }
        if ((m = Pattern.compile("save\\s+(\"[^\"]*\"|[^,\\s]+)\\s*(,.*)?", Pattern.DOTALL).matcher(c)).matches()) {
            String o = opts(m.group(2));
            return writeCsv(unquote(m.group(1)), allVars(), 1, Data.getObsTotal(), false,
                    o.matches(".*\\breplace\\b.*"), true, true);
        }
        if (c.matches("(?s)(graph|twoway)\\b.*")) {
            graphCommands.add(whole.trim());
            return 0;
        }
        errorln("unrecognized command: " + c.split("\\s+")[0]);
        return 199;
    }

    private static void dropResults(String prefix) {
        Macro.globals.keySet().removeIf(k -> k.startsWith(prefix));
        Scalar.scalars.keySet().removeIf(k -> k.startsWith(prefix));
    }

    private static String unquote(String s) {
        return (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) ? s.substring(1, s.length() - 1) : s;
    }

    private static String opts(String s) {
        return (s == null) ? "" : s.substring(1).trim();
    }

    /** {has if, has in}: whether the text has an if and an in clause. */
    private static boolean[] ifIn(String s) {
        return new boolean[] {s.matches("(?s)(.*\\s)?if\\W.*"), s.matches("(?s)(.*\\s)?in\\s.*")};
    }

    private static long first(boolean[] ifin) {
        return ifin[1] ? Data.getObsParsedIn1() : 1;
    }

    private static long last(boolean[] ifin) {
        return ifin[1] ? Data.getObsParsedIn2() : Data.getObsTotal();
    }

    private static int[] allVars() {
        int[] v = new int[Data.getVarCount()];
        for (int i = 0; i < v.length; i++)
            v[i] = i + 1;
        return v;
    }

    private static int exportDelimited(String spec, String file, String o) {
        String s = " " + spec.trim() + " ";
        int cut = s.length();
        Matcher m = Pattern.compile("\\s(if\\W|in\\s)").matcher(s);
        if (m.find())
            cut = m.start();
        String names = s.substring(0, cut).trim();
        boolean[] ifin = ifIn(s.substring(cut));
        int[] vars = allVars();
        if (!names.isEmpty()) {
            String[] n = names.split("\\s+");
            vars = new int[n.length];
            for (int i = 0; i < n.length; i++) {
                vars[i] = Data.getVarIndex(n[i]);
                if (vars[i] < 1) {
                    errorln("variable " + n[i] + " not found");
                    return 111;
                }
            }
        }
        return writeCsv(file, vars, first(ifin), last(ifin), ifin[0], o.matches(".*\\breplace\\b.*"),
                o.matches(".*\\bquote\\b.*"), o.matches(".*\\bnolabel\\b.*"));
    }

    /** Writes the variables of the current dataset, observations first..last, as CSV. */
    private static int writeCsv(String file, int[] vars, long first, long last, boolean useif,
            boolean replace, boolean quote, boolean nolabel) {
        File f = resolvePath(file);
        if (f.exists() && !replace) {
            errorln("file " + file + " already exists");
            return 602;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vars.length; i++)
            sb.append(i > 0 ? "," : "").append(Data.getVarName(vars[i]));
        sb.append('\n');
        for (long j = first; j <= last; j++) {
            if (useif && !Data.isParsedIfTrue(j))
                continue;
            for (int i = 0; i < vars.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append(cell(vars[i], j, quote, nolabel));
            }
            sb.append('\n');
        }
        try {
            Files.writeString(f.toPath(), sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            errorln("file " + file + " could not be opened");
            return 603;
        }
        return 0;
    }

    private static String cell(int var, long obs, boolean quote, boolean nolabel) {
        String text;
        if (Data.isVarTypeString(var)) {
            text = Data.getStr(var, obs);
        } else {
            double v = Data.getNum(var, obs);
            if (Missing.isMissing(v))
                return "";
            String fmt = Data.getVarFormat(var);
            String vl = ValueLabel.getVarValueLabel(var);
            Map<Integer, String> labs = ValueLabel.getValueLabels(vl);
            if (!nolabel && !vl.isEmpty() && v == Math.rint(v) && labs.containsKey((int) v)) {
                text = labs.get((int) v);
            } else if (fmt.matches("%-?t[cCd].*")) {
                try {
                    text = DateTime.getLocalDateTime(v, fmt).format(DateTimeFormatter.ofPattern(
                            fmt.matches("%-?td.*") ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss"));
                } catch (SIFDateTimeException e) {
                    return "";
                }
            } else if (v == Math.rint(v) && Math.abs(v) < 1e15) {
                return Long.toString((long) v);
            } else {
                return (Data.getType(var) == 4) ? Float.toString((float) v) : Double.toString(v);
            }
        }
        if (quote || text.matches("(?s).*[,\"\\n\\r].*"))
            return "\"" + text.replace("\"", "\"\"") + "\"";
        return text;
    }

    /** Reads CSV text into rows of fields (double quotes, "" inside them for a quote). */
    private static List<String[]> readCsv(String text) {
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inq = false;
        for (int i = 0; i <= text.length(); i++) {
            char ch = (i < text.length()) ? text.charAt(i) : '\n';
            if (inq) {
                if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (ch == '"') {
                    inq = false;
                } else {
                    field.append(ch);
                }
            } else if (ch == '"') {
                inq = true;
            } else if (ch == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n') {
                row.add(field.toString());
                field.setLength(0);
                if (row.size() > 1 || !row.get(0).isEmpty())
                    rows.add(row.toArray(new String[0]));
                row = new ArrayList<>();
            } else if (ch != '\r') {
                field.append(ch);
            }
        }
        return rows;
    }

    private static int importDelimited(String file, String o) {
        List<String[]> rows;
        try {
            rows = readCsv(Files.readString(resolvePath(file).toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            errorln("file " + file + " not found");
            return 601;
        }
        Matcher m = Pattern.compile("\\bcase\\((\\w*)\\)").matcher(o);
        String vcase = m.find() ? m.group(1) : "lower";
        Set<Integer> strcols = new HashSet<>();
        m = Pattern.compile("\\bstringcols\\(([^)]*)\\)").matcher(o);
        if (m.find()) {
            for (String t : m.group(1).trim().split("[\\s,]+")) {
                if (t.isEmpty())
                    continue;
                String[] r = t.split("/");
                for (int k = Integer.parseInt(r[0]); k <= Integer.parseInt(r[r.length - 1]); k++)
                    strcols.add(k);
            }
        }
        boolean asdouble = o.matches(".*\\basdouble\\b.*");
        Data.clear();
        if (rows.isEmpty())
            return 0;
        String[] head = rows.get(0);
        int nobs = rows.size() - 1;
        Data.setObsTotal(nobs);
        for (int i = 0; i < head.length; i++) {
            String name = head[i].trim();
            name = vcase.startsWith("u") ? name.toUpperCase() : vcase.startsWith("l") ? name.toLowerCase() : name;
            name = Data.makeVarName(name, true);
            if (head[i].trim().isEmpty() || Data.getVarIndex(name) > 0)
                name = "v" + (i + 1);
            boolean numeric = !strcols.contains(i + 1);
            boolean integer = true;
            int maxlen = 1;
            double[] vals = new double[nobs];
            for (int j = 0; j < nobs; j++) {
                String t = (i < rows.get(j + 1).length) ? rows.get(j + 1)[i] : "";
                maxlen = Math.max(maxlen, t.length());
                vals[j] = Missing.getValue();
                if (numeric && !t.trim().isEmpty()) {
                    try {
                        vals[j] = Double.parseDouble(t.trim());
                        integer &= (vals[j] == Math.rint(vals[j]));
                    } catch (NumberFormatException e) {
                        numeric = false;
                    }
                }
            }
            int var = i + 1;
            if (!numeric) {
                if (maxlen > 2045)
                    Data.addVarStrL(name);
                else
                    Data.addVarStr(name, maxlen);
                for (int j = 0; j < nobs; j++)
                    Data.storeStr(var, j + 1, (i < rows.get(j + 1).length) ? rows.get(j + 1)[i] : "");
            } else {
                if (integer)
                    Data.addVarByte(name);
                else if (asdouble)
                    Data.addVarDouble(name);
                else
                    Data.addVarFloat(name);
                for (int j = 0; j < nobs; j++)
                    Data.storeNum(var, j + 1, vals[j]);
            }
        }
        return 0;
    }
}
