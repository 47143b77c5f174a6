/*
 * Lets the capture code undo each tree change through one call.
 */
package com.lanviza.screenshot;

/**
 * One change made to the live view tree for a capture, undone right after drawing.
 */
public interface Removable {
    void remove();
}
