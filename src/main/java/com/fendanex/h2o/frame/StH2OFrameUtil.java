/*
 * Static helpers with no state. They resolve user column lists against a frame's names and build
 * the bracketed and quoted list texts used in Rapids expressions and REST parameters. They also
 * work out column fractions for a random frame and offer small string-array operations. Errors are
 * printed through the toolkit's error output and signalled by a null return, which callers must
 * check.
 */
package com.fendanex.h2o.frame;

import com.fendanex.h2o.StH2OUtil;
import com.fendanex.sfi.SFIToolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;

/**
 * Helpers of the frame driver: column lists, quoted lists for Rapids and REST
 * requests, and small array utilities.
 */
public class StH2OFrameUtil {
    
    /** 
     * Expands a column list against the column names of a frame. A word is a column name, a
     * pattern with * (any characters) and ? (one character), or a range a-c (the columns from a
     * to c, in frame order). Names matched by a pattern come in frame order; a column given twice
     * is kept once.
     * @param colNames column names of the frame
     * @param list space separated column list
     * @param framename name of the frame used in the error message (e.g. current)
     * @return space separated column names; "" for an empty list; null after an error
     */
    public static String getVarlist(String[] colNames, String list, String framename) {
        // A null or blank list gives "", not null, so an empty request can be told apart from an
        // error.
        if(list==null || list.trim().equals(""))
            return "";
        
        Set <String> res = new LinkedHashSet<>();
        String[] words = list.trim().split("\\s+");
        
        for(int i=0;i<words.length;i++) {
            String w = words[i];
            // The exact name is tried first, so a column whose name contains *, ? or - is taken as
            // itself rather than as a pattern or range.
            if(getColumnIndex(colNames, w)>=0) {
                res.add(w);
            } else if(w.contains("*") || w.contains("?")) {
                // Every character other than * and ? is quoted, so regex symbols in the word match
                // literally: x?_* becomes \Qx\E.\Q_\E.*.
                String regex = "";
                for(char c : w.toCharArray()) {
                    if(c=='*')
                        regex += ".*";
                    else if(c=='?')
                        regex += ".";
                    else
                        regex += Pattern.quote("" + c);
                }
                
                int nmatch = 0;
                for(int j=0;colNames!=null && j<colNames.length;j++) {
                    // matches requires the whole name to fit. Matches are added in frame order,
                    // and the LinkedHashSet ignores a column that is already listed.
                    if(colNames[j].matches(regex)) {
                        res.add(colNames[j]);
                        nmatch++;
                    }
                }
                
                // A pattern with no match fails the whole list.
                if(nmatch==0) {
                    StH2OUtil.columnNotFoundinFrame(framename, w);
                    return null;
                }
            } else if(w.indexOf('-')>0 && w.indexOf('-')<w.length()-1) {
                String first = w.substring(0, w.indexOf('-'));
                String last = w.substring(w.indexOf('-')+1);
                int i1 = getColumnIndex(colNames, first);
                int i2 = getColumnIndex(colNames, last);
                
                if(i1<0) {
                    StH2OUtil.columnNotFoundinFrame(framename, first);
                    return null;
                }
                
                if(i2<0) {
                    StH2OUtil.columnNotFoundinFrame(framename, last);
                    return null;
                }
                
                // Ranges run forward only; a start that comes after the end is rejected, not
                // reversed.
                if(i1>i2) {
                    SFIToolkit.errorln("column range " + w + " invalid: " + first + " comes after " + last);
                    return null;
                }
                
                for(int j=i1;j<=i2;j++)
                    res.add(colNames[j]);
            } else {
                StH2OUtil.columnNotFoundinFrame(framename, w);
                return null;
            }
        }
        
        // Names come out in first-mention order, each once.
        return String.join(" ", res);
    }
    
    /** 
     * Gets the index of a column
     * @param colNames column names
     * @param name column name
     * @return 0-based index of the first column of that name; -1 when absent
     */
    public static int getColumnIndex(String[] colNames, String name) {
        // The comparison is exact and case-sensitive, and with duplicate names the first one wins.
        if(colNames==null || name==null)
            return -1;
        
        for(int i=0;i<colNames.length;i++) {
            if(name.equals(colNames[i]))
                return i;
        }
        
        return -1;
    }
    
    /** 
     * Gets every index of a column name (a frame can hold a name twice, e.g. after a merge)
     * @param colNames column names
     * @param name column name
     * @return 0-based indices; null when absent
     */
    public static int[] getColumnIndices(String[] colNames, String name) {
        if(colNames==null)
            return null;
        
        // Sized for the case where every column matches, then trimmed to n.
        int[] res = new int[colNames.length];
        int n = 0;
        for(int i=0;i<colNames.length;i++) {
            if(colNames[i].equals(name))
                res[n++] = i;
        }
        
        if(n==0)
            return null;
        
        return Arrays.copyOf(res, n);
    }
    
    /** 
     * Gets the index list of the given columns, e.g. "[0 2]"
     * @param colNames column names
     * @param collist space separated column names
     * @return bracketed list of 0-based indices
     */
    public static String getColumnListIndex(String[] colNames, String collist) {
        // An unknown name shows up as -1. With names a b c, the list c a gives [2 0].
        String[] cols = collist.trim().split("\\s+");
        int[] idx = new int[cols.length];
        for(int i=0;i<cols.length;i++) {
            idx[i] = getColumnIndex(colNames, cols[i]);
        }
        return getNumList(idx, " ");
    }
    
    /** 
     * Checks whether a column exists
     * @param colNames column names
     * @param name column name
     * @return true if the column exists
     */
    public static boolean isValidColumn(String[] colNames, String name) {
        return getColumnIndex(colNames, name)>=0;
    }
    
    /** 
     * Gets a single-quoted list for Rapids, e.g. "['a' 'b']"
     * @param names names
     * @return quoted list
     */
    public static String getSingleQuotedList(String[] names) {
        // Space separated: {a, b} gives ['a' 'b'], and an empty array gives [].
        String res = "[";
        for(int i=0;i<names.length;i++) {
            if(i>0)
                res += " ";
            res += "'" + names[i] + "'";
        }
        return res + "]";
    }
    
    /** 
     * Gets a double-quoted list for REST requests, e.g. ["a","b"]
     * @param names names
     * @return quoted list
     */
    public static String getDoubleQuotedList(String[] names) {
        // Comma separated with no spaces, and an empty array gives [].
        String res = "[";
        for(int i=0;i<names.length;i++) {
            if(i>0)
                res += ",";
            res += "\"" + names[i] + "\"";
        }
        return res + "]";
    }
    
    /** 
     * Gets a double-quoted list of the values of a JSON array, e.g. ["a","b"]
     * @param jarr JSON array
     * @param names true to turn each value into a valid column name
     * @return quoted list
     */
    public static String getQuotedList(JSONArray jarr, boolean names) {
        String[] vals = new String[jarr.size()];
        for(int i=0;i<jarr.size();i++) {
            // String.valueOf turns each JSON value, numbers and null included, into text. With
            // names set, that text is then made a valid column name.
            vals[i] = String.valueOf(jarr.get(i));
            if(names)
                vals[i] = makeColName(vals[i]);
        }
        return getDoubleQuotedList(vals);
    }
    
    /** 
     * Gets a bracketed list of numbers, e.g. "[1,3]" or "[1 3]"
     * @param nums numbers
     * @param sep separator
     * @return bracketed list
     */
    public static String getNumList(int[] nums, String sep) {
        String res = "[";
        for(int i=0;i<nums.length;i++) {
            if(i>0)
                res += sep;
            res += nums[i];
        }
        return res + "]";
    }
    
    /** 
     * Turns any text into a valid column (variable) name, as the host forms names: characters
     * other than ASCII letters, digits and _ are removed, a leading digit gets a _ prefix, and
     * the name is cut to 32 characters. "Number of trees" becomes "Numberoftrees"; an empty
     * result becomes "_".
     * @param name text
     * @return valid name
     */
    public static String makeColName(String name) {
        StringBuilder sb = new StringBuilder();
        if(name!=null) {
            for(char c : name.toCharArray()) {
                // Only ASCII letters, digits and underscore are kept, so accented letters and
                // other non-ASCII characters are dropped.
                if((c>='A' && c<='Z') || (c>='a' && c<='z') || (c>='0' && c<='9') || c=='_')
                    sb.append(c);
            }
        }
        
        // A leading digit or an empty result gets a leading _, so "2nd" becomes "_2nd" and "%"
        // becomes "_".
        if(sb.length()==0 || Character.isDigit(sb.charAt(0)))
            sb.insert(0, '_');
        
        // The cut comes after the prefix, so that _ counts toward the 32 characters.
        if(sb.length()>32)
            sb.setLength(32);
        
        return sb.toString();
    }
    
    /** 
     * Gets the column name in the given case
     * @param name column name
     * @param cases upper, lower or proper; anything else (e.g. preserve) keeps the name
     * @return the name in that case
     */
    public static String getColNameByCase(String name, String cases) {
        // A null case keeps the name. The case word must match exactly, so "Upper" also keeps it.
        if(cases==null)
            return name;
        
        switch(cases) {
            case "upper": 
                return name.toUpperCase();
            case "lower": 
                return name.toLowerCase();
            case "proper": 
                if(name.length()==0)
                    return name;
                // Example: "mPG" becomes "Mpg".
                return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
            default: 
                return name;
        }
    }
    
    /** 
     * Gets the column type fractions of a random frame. Given fractions must lie in [0, 1] and
     * add up to at most 1 (exactly 1 when all six are given). The fractions not given share the
     * remainder in the proportions of H2O's defaults (real 0.5, categorical 0.2, integer 0.2,
     * binary 0.1, time 0, string 0), or equally when those are all 0.
     * @param real real fraction, or null
     * @param categorical categorical fraction, or null
     * @param integer integer fraction, or null
     * @param binary binary fraction, or null
     * @param time time fraction, or null
     * @param string string fraction, or null
     * @return {real, categorical, integer, binary, time, string}; null after an error
     */
    public static double[] getColumnFractions(String real, String categorical, String integer, 
                            String binary, String time, String string) {
        String[] given = {real, categorical, integer, binary, time, string};
        String[] names = {"real", "categorical", "integer", "binary", "time", "string"};
        double[] defaults = {0.5, 0.2, 0.2, 0.1, 0, 0};
        double[] fracs = new double[6];
        double sum = 0;
        double wsum = 0;
        int nfree = 0;
        
        // Given fractions are parsed and range-checked. For the omitted ones, the defaults are
        // summed into wsum to weight the share of the remainder.
        for(int i=0;i<6;i++) {
            if(given[i]==null) {
                wsum += defaults[i];
                nfree++;
                continue;
            }
            
            try {
                fracs[i] = Double.parseDouble(given[i].trim());
            } catch(NumberFormatException e) {
                SFIToolkit.errorln(names[i] + " fraction must be a number");
                return null;
            }
            
            // Written as a negated range test so that NaN, which fails every comparison, is also
            // rejected.
            if(!(fracs[i]>=0 && fracs[i]<=1)) {
                SFIToolkit.errorln(names[i] + " fraction must be between 0 and 1");
                return null;
            }
            sum += fracs[i];
        }
        
        // The small tolerance absorbs rounding in sums such as 0.1+0.2+0.7.
        if(sum>1+1e-8) {
            SFIToolkit.errorln("sum of the column fractions must not exceed 1");
            return null;
        }
        
        if(nfree==0) {
            if(Math.abs(sum-1)>1e-8) {
                SFIToolkit.errorln("column fractions must add up to 1");
                return null;
            }
            return fracs;
        }
        
        for(int i=0;i<6;i++) {
            if(given[i]==null)
                fracs[i] = (wsum>0) ? (1-sum)*defaults[i]/wsum : (1-sum)/nfree;
        }
        
        return fracs;
    }
    
    /** 
     * Gets the column names that both frames hold
     * @param colNamesX column names of x
     * @param colNamesY column names of y
     * @return common names, in the order of x
     */
    public static Set<String> getCommonCols(String[] colNamesX, String[] colNamesY) {
        Set <String> res = new LinkedHashSet<>();
        // Membership is tested by exact name. The set keeps x's order and lists a duplicated x
        // name once.
        for(int i=0;i<colNamesX.length;i++) {
            if(isValidColumn(colNamesY, colNamesX[i]))
                res.add(colNamesX[i]);
        }
        return res;
    }
    
    /** 
     * Gets the common column names that are left twice in a merge: those that both frames hold,
     * except the key columns of y (which the merge drops)
     * @param colNamesX column names of x
     * @param colNamesY column names of y
     * @param byx key columns of x
     * @param byy key columns of y
     * @return remaining common names, in the order of x
     */
    public static Set<String> getRemainCommonCols(String[] colNamesX, String[] colNamesY, 
                            String[] byx, String[] byy) {
        Set <String> res = getCommonCols(colNamesX, colNamesY);
        // Only the names in byy are removed; byx is not consulted.
        res.removeAll(Arrays.asList(byy));
        return res;
    }
    
    /** 
     * Gets the indices of the columns that are kept when some are dropped
     * @param colNames column names
     * @param dropcols columns to drop
     * @return 0-based indices of the remaining columns
     */
    public static int[] getKeepIndex(String[] colNames, String[] dropcols) {
        // Every copy of a name listed in dropcols is left out, and the kept indices stay in frame
        // order.
        List <String> drops = Arrays.asList(dropcols);
        List <Integer> keep = new ArrayList<>();
        for(int i=0;i<colNames.length;i++) {
            if(!drops.contains(colNames[i]))
                keep.add(i);
        }
        
        int[] res = new int[keep.size()];
        for(int i=0;i<res.length;i++)
            res[i] = keep.get(i);
        return res;
    }
    
    /** 
     * Gets the elements at the given indices
     * @param arr array; may be null
     * @param indices 0-based indices
     * @return sub-array; null when arr is null
     */
    public static String[] getSubArr(String[] arr, int[] indices) {
        // Each index must be within arr. The result follows the order of indices and may repeat
        // elements.
        if(arr==null)
            return null;
        
        String[] res = new String[indices.length];
        for(int i=0;i<indices.length;i++)
            res[i] = arr[indices[i]];
        return res;
    }
    
    /** 
     * Appends an element to an array
     * @param arr array
     * @param s element
     * @return new array
     */
    public static String[] appendToArr(String[] arr, String s) {
        return combineArrs(arr, new String[] {s});
    }
    
    /** 
     * Combines two arrays
     * @param arr1 first array; may be null
     * @param arr2 second array; may be null
     * @return arr1 followed by arr2
     */
    public static String[] combineArrs(String[] arr1, String[] arr2) {
        // When either array is null, the other array itself is returned. Otherwise a new array
        // holds arr1 followed by arr2.
        if(arr1==null)
            return arr2;
        if(arr2==null)
            return arr1;
        
        String[] res = Arrays.copyOf(arr1, arr1.length + arr2.length);
        System.arraycopy(arr2, 0, res, arr1.length, arr2.length);
        return res;
    }
    
    /** 
     * Compares two arrays element by element
     * @param arr1 first array
     * @param arr2 second array
     * @return true if they are equal
     */
    public static boolean compareArr(String[] arr1, String[] arr2) {
        // Two null arrays compare equal, and a null and a non-null array compare unequal.
        return Arrays.equals(arr1, arr2);
    }
    
    /** 
     * Compares two lists of column types; int and real are both numeric and match each other
     * @param types1 first types
     * @param types2 second types
     * @return true if they match
     */
    public static boolean compareColTypes(String[] types1, String[] types2) {
        if(types1==null || types2==null || types1.length!=types2.length)
            return false;
        
        for(int i=0;i<types1.length;i++) {
            // int is mapped to real on both sides before comparing, so {int, enum} matches {real,
            // enum} while every other type must match exactly.
            String t1 = types1[i].equals("int") ? "real" : types1[i];
            String t2 = types2[i].equals("int") ? "real" : types2[i];
            if(!t1.equals(t2))
                return false;
        }
        return true;
    }
    
    /** 
     * Gets the text of a UUID from its two halves, as H2O prints it
     * @param lo low 64 bits
     * @param hi high 64 bits
     * @return e.g. 3B241101-E2BB-4255-8CAF-4136C566A962
     */
    public static String getUUID(long lo, long hi) {
        // The low half gives the first three groups (top 32 bits, next 16, low 16) and the high
        // half gives the last two (top 16, low 48). The masks keep the sign extension of >> out of
        // the digits.
        return String.format("%08X-%04X-%04X-%04X-%012X", 
                (lo>>32)&0xFFFFFFFFL, (lo>>16)&0xFFFFL, lo&0xFFFFL, 
                (hi>>48)&0xFFFFL, hi&0xFFFFFFFFFFFFL);
    }
    
    /** 
     * Gets the reciprocals of numbers
     * @param values space separated numbers, e.g. "2 4"
     * @return space separated reciprocals, e.g. "0.5 0.25"
     */
    public static String getInverse(String values) {
        String[] vals = values.trim().split("\\s+");
        String res = "";
        for(int i=0;i<vals.length;i++) {
            if(i>0)
                res += " ";
            // Each value is parsed and inverted in floating point, so 0 gives Infinity and a
            // non-number throws NumberFormatException.
            res += 1/Double.parseDouble(vals[i]);
        }
        return res;
    }
    
    /** 
     * Checks a list of new column names: each must be a valid name, given once
     * @param names space separated new names
     * @return space separated names; null after an error
     */
    public static String getNewVarlist(String names) {
        Set <String> res = new LinkedHashSet<>();
        String[] words = names.trim().split("\\s+");
        
        for(int i=0;i<words.length;i++) {
            // Validity is checked before repetition, so a repeated invalid name is reported as
            // invalid.
            if(!SFIToolkit.isValidName(words[i])) {
                StH2OUtil.invalidName(words[i]);
                return null;
            }
            
            // add returns false for a word already seen, which catches a name given twice.
            if(!res.add(words[i])) {
                SFIToolkit.errorln(words[i] + " specified more than once");
                return null;
            }
        }
        
        return String.join(" ", res);
    }
    
    /** 
     * Splits a text into its parenthesized parts: "(a b) (c d)" gives {"a b", "c d"}. A word
     * outside parentheses is a part of its own.
     * @param s text
     * @return parts; empty when the parentheses do not match
     */
    public static String[] parseParentheses(String s) {
        List <String> res = new ArrayList<>();
        int i = 0;
        int n = s.length();
        
        while(i<n) {
            char c = s.charAt(i);
            if(Character.isWhitespace(c)) {
                i++;
            } else if(c=='(') {
                // A part runs to the first closing parenthesis. A missing closer, or another
                // opener before it, rejects the whole text, since nesting is not handled.
                int end = s.indexOf(')', i);
                if(end<0 || s.substring(i+1, end).contains("("))
                    return new String[0];
                // The contents are trimmed, so "( a b )" gives "a b", and "()" gives an empty
                // part.
                res.add(s.substring(i+1, end).trim());
                i = end+1;
            } else if(c==')') {
                // A closer with no matching opener rejects the text.
                return new String[0];
            } else {
                int end = i;
                // A bare word ends at whitespace or at either parenthesis, so "x(a)" gives x and
                // then a.
                while(end<n && !Character.isWhitespace(s.charAt(end)) && s.charAt(end)!='(' 
                        && s.charAt(end)!=')')
                    end++;
                res.add(s.substring(i, end));
                i = end;
            }
        }
        
        return res.toArray(new String[0]);
    }
    
    /** 
     * Gets the 1-based positions of the categorical columns among the selected ones, for the
     * stringcols() option of the host's import delimited
     * @param colNames column names
     * @param colTypes column types
     * @param collist space separated selected columns; null for all
     * @return space separated positions, e.g. "1 3"; null when there is none
     */
    public static String getCatColumnIndices(String[] colNames, String[] colTypes, String collist) {
        String[] cols = (collist==null) ? colNames : collist.trim().split("\\s+");
        String res = "";
        
        for(int i=0;i<cols.length;i++) {
            // Positions count within the selected list, not the frame, and an unknown name still
            // takes up a position. With the list c a and c an enum column, the result is "1".
            int idx = getColumnIndex(colNames, cols[i]);
            if(idx>=0 && colTypes[idx].equals("enum"))
                res += " " + (i+1);
        }
        
        // null rather than "" when no selected column is an enum.
        return res.equals("") ? null : res.trim();
    }
    
    /** 
     * Encodes a text for Rapids: every character beyond ASCII becomes a \\uXXXX
     * escape, which Rapids decodes inside its string literals
     * @param s text
     * @return encoded text
     */
    public static String encodeStr(String s) {
        StringBuilder sb = new StringBuilder();
        for(char c : s.toCharArray()) {
            // Characters up to 126 pass through unchanged. Every char above 126, including each
            // half of a surrogate pair, becomes a lowercase four-digit escape.
            if(c>126)
                sb.append(String.format("\\u%04x", (int)c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
