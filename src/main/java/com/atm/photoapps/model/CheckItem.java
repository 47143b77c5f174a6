/*
 * Holds one check item of a section as an id and a title. getName and toString both return the
 * title, and items sort by ascending id.
 */
package com.atm.photoapps.model;

public class CheckItem implements Comparable<CheckItem> {
    private int id;
    private String title;

    public CheckItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    @Override
    public int compareTo(CheckItem other) {
        // Integer.compare gives the order without the overflow that subtracting two large ids
        // could cause.
        return Integer.compare(id, other.id);
    }

    /** The name the spinner adapters show. */
    @Override
    public String toString() {
        return title;
    }
}
