/*
 * Has only a message constructor.
 */
package com.fendanex.sfi;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: thrown when a
 * {@link Frame} cannot be created, found, changed or dropped.
 */
public class FrameException extends Exception {
    private static final long serialVersionUID = 1L;

    /** @param msg the message */
    public FrameException(String msg) {
        super(msg);
    }
}
