package com.fendanex.sfi;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host program's Java API, written from the model classes' calls: named
 * matrices, r() results among them ("r(table)"), with row and column names.
 */
public class Matrix {
    static final Map<String, double[]> values = new HashMap<>();
    static final Map<String, String[]> rownames = new HashMap<>();
    static final Map<String, String[]> colnames = new HashMap<>();

    /**
     * Stores a matrix, replacing one of the same name
     * @param name matrix name, e.g. "r(table)"
     * @param rows number of rows
     * @param cols number of columns
     * @param vals the rows*cols values, row after row
     * @param rnames row names
     * @param cnames column names
     * @return 0, or 503 (conformability error) when the sizes do not match
     */
    public static int storeMatrix(String name, int rows, int cols, double[] vals, String[] rnames,
            String[] cnames) {
        if (vals.length != rows * cols || rnames.length != rows || cnames.length != cols)
            return 503;
        values.put(name, vals.clone());
        rownames.put(name, rnames.clone());
        colnames.put(name, cnames.clone());
        return 0;
    }

    /**
     * @param name matrix name
     * @return its values, row after row, or null when there is no such matrix
     */
    public static double[] getValues(String name) {
        return values.get(name);
    }

    /**
     * @param name matrix name
     * @return its row names, or null
     */
    public static String[] getRowNames(String name) {
        return rownames.get(name);
    }

    /**
     * @param name matrix name
     * @return its column names, or null
     */
    public static String[] getColNames(String name) {
        return colnames.get(name);
    }
}
