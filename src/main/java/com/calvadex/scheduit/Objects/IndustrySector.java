package com.calvadex.scheduit.Objects;

import org.json.JSONObject;

public class IndustrySector {
    private String id;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    private String name;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Constructor for a sector of the registration data.
     * @param sector String format JSON object with "id" and "name".
     */
    public IndustrySector(String sector) {
        try {
            JSONObject sectorObject = new JSONObject(sector);
            this.setId(sectorObject.getString("id"));
            this.setName(sectorObject.getString("name"));
        } catch (Exception e) {
        }
    }
}
