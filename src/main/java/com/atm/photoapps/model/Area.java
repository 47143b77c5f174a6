/*
 * Holds one inspection area: its id, its name and the sections it contains. The list is kept as
 * passed in, not copied, so later changes to it show through getSections. toString gives the name
 * so spinner adapters list areas by name.
 */
package com.atm.photoapps.model;

import java.util.ArrayList;

public class Area {
    private int id;
    private String name;
    private ArrayList<Section> sections;

    public Area(int id, String name, ArrayList<Section> sections) {
        this.id = id;
        this.name = name;
        this.sections = sections;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    /** The name the spinner adapters show. */
    @Override
    public String toString() {
        return name;
    }
}
