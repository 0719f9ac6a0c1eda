/*
 * Holds the text fields of one exhibitor and substitutes an empty string for any field that is
 * null when it is read.
 */
package com.calvadex.scheduit.Objects;

/**
 * A sponsor or exhibitor of an event. Getters return "" for values the event did not give.
 */
public class EventExhibitor
{
    private String name;
    private String summary;
    private String standLocation;
    private String websiteUrl;
    private String docName;
    private String docUrl;
    private String logo;

    /**
     * Setters store null as given and only the getters replace it, so every getter returns either
     * "" or the stored value and callers can test isEmpty without a null check.
     */
    private String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getName() {
        return orEmpty(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSummary() {
        return orEmpty(summary);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getStandLocation() {
        return orEmpty(standLocation);
    }

    public void setStandLocation(String standLocation) {
        this.standLocation = standLocation;
    }

    public String getWebsiteUrl() {
        return orEmpty(websiteUrl);
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getDocName() {
        return orEmpty(docName);
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocUrl() {
        return orEmpty(docUrl);
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    public String getLogo() {
        return orEmpty(logo);
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
