package com.calvadex.scheduit.Objects;

/**
 * Two industries shown side by side in one row. industry2 is null when the row has only one.
 */
public class IndustryCouple {
    private Industry industry1;
    private Industry industry2;

    public Industry getIndustry1() {
        return industry1;
    }
    public void setIndustry1(Industry industry1) {
        this.industry1 = industry1;
    }
    public Industry getIndustry2() {
        return industry2;
    }
    public void setIndustry2(Industry industry2) {
        this.industry2 = industry2;
    }
}
