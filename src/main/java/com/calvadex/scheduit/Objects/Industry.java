package com.calvadex.scheduit.Objects;

import org.json.JSONObject;

public class Industry {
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

    private String skills;
    public String getSkills() {
        return skills;
    }
    public void setSkills(String skills) {
        this.skills = skills;
    }

    private String autoSkills;
    public String getAutoSkills() {
        return autoSkills;
    }
    public void setAutoSkills(String autoSkills) {
        this.autoSkills = autoSkills;
    }

    private String pictureUrl;
    public String getPictureUrl() {
        return pictureUrl;
    }
    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    /**
     * Constructor for industry. Every industry has an id, a name and an image; with full details
     * it also reads the skills.
     * @param industry String format JSON object.
     * @param fullDetails Whether to also read skills and auto skills.
     */
    public Industry(String industry, boolean fullDetails) {
        // A missing key throws inside the try and is swallowed. Fields set before it stay, and
        // later ones stay null.
        try {
            JSONObject userIndustry = new JSONObject(industry);

            //basic details
            this.setId(userIndustry.getString("id"));
            this.setName(userIndustry.getString("name"));
            this.setPictureUrl(userIndustry.getString("pictureurl"));

            //detailed details
            if (fullDetails) {
                // Read only with full details; otherwise skills and auto skills stay null.
                this.setSkills(userIndustry.getString("skills"));
                this.setAutoSkills(userIndustry.getString("autoskills"));
            }
        } catch (Exception e) {
        }
    }

    // Industries are the same when their ids are: a stored selection matches a freshly parsed one.
    @Override
    public boolean equals(Object other) {
        return other instanceof Industry && id != null && id.equals(((Industry) other).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
