package com.calvadex.scheduit.Objects;

/**
 * One row of the settings list: its icon and its name.
 */
public class Setting {
    private int resourceId;
    public int getResourceId() {
        return resourceId;
    }

    private String name;
    public String getName() {
        return name;
    }

    //constructor
    public Setting(int resourceId, String name){
        this.resourceId = resourceId;
        this.name = name;
    }
}
