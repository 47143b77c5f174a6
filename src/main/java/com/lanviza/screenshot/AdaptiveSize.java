/*
 * Tracks a size that doubles, capped at 32000, when the time passed in is over 150, and halves,
 * floored at minSize, when it is under 150.
 */
package com.lanviza.screenshot;

public class AdaptiveSize {

    private final long minSize;
    private long currentSize;

    public AdaptiveSize(long minSize) {
        this.minSize = this.currentSize = minSize;
    }

    public long getCurrentSize() {
        return this.currentSize;
    }

    public void adjust(long timeTaken) {
        if (timeTaken > 150) {
            // Example: 3000 goes to 6000 and then 12000. At 20000 the next slow call gives 32000
            // instead of 40000. A time of exactly 150 leaves the size unchanged.
            currentSize = Math.min(32000L, currentSize * 2);

        } else if (timeTaken < 150) {
            currentSize = Math.max(this.minSize, currentSize / 2);

        }
    }
}
