/*
 * Holds one section of an area: an id, a name and its check items. getItems and getCheckItems
 * return the same list, which is kept as passed and not copied. Sections sort by ascending id, and
 * toString gives the name for spinners.
 */
package com.atm.photoapps.model;

import java.util.ArrayList;

public class Section implements Comparable<Section> {
    private int id;
    private String name;
    private ArrayList<CheckItem> items;

    public Section(int id, String name, ArrayList<CheckItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<CheckItem> getItems() {
        return items;
    }

    public ArrayList<CheckItem> getCheckItems() {
        return items;
    }

    @Override
    public int compareTo(Section other) {
        return Integer.compare(id, other.id);
    }

    /** The name the spinner adapters show. */
    @Override
    public String toString() {
        return name;
    }
}
