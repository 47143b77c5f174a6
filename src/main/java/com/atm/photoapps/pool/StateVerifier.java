/*
 * Holds one released flag for a pooled object. volatile makes a flag set on one thread visible to
 * another thread that checks it.
 */
package com.atm.photoapps.pool;

/**
 * Tells whether a pooled object is back in its pool. FactoryPools marks it recycled on release
 * and not recycled on acquire; the object calls throwIfRecycled before it is used.
 */
public class StateVerifier {
    private volatile boolean isReleased;

    public void setRecycled(boolean isRecycled) {
        this.isReleased = isRecycled;
    }

    public void throwIfRecycled() {
        if (isReleased) {
            throw new IllegalStateException("Already released");
        }
    }
}
