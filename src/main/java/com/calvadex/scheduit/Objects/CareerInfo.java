package com.calvadex.scheduit.Objects;

import java.util.List;

/**
 * The user's career details as the screens show them: expertise and position labels, the sector
 * (an id, or a name when it comes from onboarding) and the skills.
 */
public class CareerInfo {
    private String expertiseLevel;
    private String positionLevel;
    private String sector;
    private List<String> skills;

    public String getExpertiseLevel() {
        return expertiseLevel;
    }
    public void setExpertiseLevel(String expertiseLevel) {
        this.expertiseLevel = expertiseLevel;
    }

    public String getPositionLevel() {
        return positionLevel;
    }
    public void setPositionLevel(String positionLevel) {
        this.positionLevel = positionLevel;
    }

    public String getSector() {
        return sector;
    }
    public void setSector(String sector) {
        this.sector = sector;
    }

    public List<String> getSkills() {
        return skills;
    }
    public void setSkills(List<String> skills) {
        this.skills = skills;
    }
}
