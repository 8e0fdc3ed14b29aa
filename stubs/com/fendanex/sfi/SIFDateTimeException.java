package com.fendanex.sfi;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: thrown when a
 * value or a format cannot be turned into a date-time, or the other way round.
 */
public class SIFDateTimeException extends Exception {
    private static final long serialVersionUID = 1L;

    /** @param msg the message */
    public SIFDateTimeException(String msg) {
        super(msg);
    }
}
