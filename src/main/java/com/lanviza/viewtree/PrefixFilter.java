/*
 * Accepts file names that start with the given prefix, case-sensitive; the directory is ignored.
 */
package com.lanviza.viewtree;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilter implements FilenameFilter {
    private final String prefix;

    public PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
