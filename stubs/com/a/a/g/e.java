/*
 * Stand-in for the image loader's request options under their shrunk name com.a.a.g.e, which
 * PreviewActivity calls and no served package holds under that name: b(width) decodes the
 * picture no wider than that, a(resId) is the placeholder shown until / unless it decodes.
 */
package com.a.a.g;

public class e {
    private int maxWidth;
    private int placeholder;

    public e b(int width) {
        this.maxWidth = width;
        return this;
    }

    public e a(int resId) {
        this.placeholder = resId;
        return this;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getPlaceholder() {
        return placeholder;
    }
}
