/*
 * Splits Build.TAGS on commas into a new mutable list on each call; an empty or null value gives
 * an empty list.
 */
package com.lanviza.collectors;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tags the session start carries: the build's tags (such as release-keys).
 */
public class TagCollector {

    public List<String> getTags() {
        if (TextUtils.isEmpty(Build.TAGS)) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(Build.TAGS.split(",")));
    }
}
