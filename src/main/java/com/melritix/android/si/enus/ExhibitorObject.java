/*
 * Holds the data for one exhibitor entry in one of three shapes, chosen by the constructor used:
 * an add-button marker, a filter entry with a type, an index and a label, or a full exhibitor
 * record with booth and contact details, optionally tagged with name, country and area filter ids.
 * There are no setters, so fields are set only by the constructors and then read through the
 * getters. Ids that a constructor does not set stay -1 and strings stay null, which lets readers
 * tell the shapes apart.
 */
package com.melritix.android.si.enus;

public class ExhibitorObject {

    /**
     * Stays -1 unless the filter-entry constructor sets it, as does filterIndex.
     */
    private int filterType = -1;
    private int filterIndex = -1;
    private String exhibitorId;
    /**
     * These three filter ids stay -1 unless the sixteen-argument constructor is used.
     */
    private int nameFilterId = -1;
    private int countryFilterId = -1;
    private int areaFilterId = -1;
    private String name;
    private String boothNo;
    private String website;
    private String tel;
    private String fax;
    private String address;
    private String conEmail;
    private String brandName;
    private String mainProduct;
    private String logo;
    private String showVenues;
    private String showArea;
    /**
     * Package-visible and not final, so code in the same package can change it after construction.
     */
    boolean isAddBtn = false;

    /**
     * Marker entry: every string is null and every id stays -1.
     */
    ExhibitorObject() {
        isAddBtn = true;
    }

    /**
     * Filter entry: name carries the label, and exhibitorId and the other strings stay null.
     */
    ExhibitorObject(int filterType, int filterIndex, String name) {
        this.filterType = filterType;
        this.filterIndex = filterIndex;
        this.name = name;
    }

    /**
     * Full record without filter ids; note that showVenues comes before website in the argument
     * order, which callers must match.
     */
    ExhibitorObject(String exhibitorId, String name, String boothNo, String showVenues, String website, String tel, String fax, String address, String conEmail, String brandName, String mainProduct, String logo, String showArea) {
        this.exhibitorId = exhibitorId;
        this.name = name;
        this.boothNo = boothNo;
        this.showVenues = showVenues;
        this.website = website;
        this.tel = tel;
        this.fax = fax;
        this.address = address;
        this.conEmail = conEmail;
        this.brandName = brandName;
        this.mainProduct = mainProduct;
        this.logo = logo;
        this.showArea = showArea;
    }

    /**
     * Same argument order as the thirteen-argument constructor, with the three filter ids added at
     * the end.
     */
    ExhibitorObject(String exhibitorId, String name, String boothNo, String showVenues, String website, String tel, String fax, String address, String conEmail, String brandName, String mainProduct, String logo, String showArea, int nameFilterId, int countryFilterId, int areaFilterId) {
        this.exhibitorId = exhibitorId;
        this.name = name;
        this.boothNo = boothNo;
        this.showVenues = showVenues;
        this.website = website;
        this.tel = tel;
        this.fax = fax;
        this.address = address;
        this.conEmail = conEmail;
        this.brandName = brandName;
        this.mainProduct = mainProduct;
        this.logo = logo;
        this.showArea = showArea;
        this.nameFilterId = nameFilterId;
        this.countryFilterId = countryFilterId;
        this.areaFilterId = areaFilterId;
    }

    public int getFilterType() {
        return filterType;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public String getExhibitorId() {
        return exhibitorId;
    }

    public int getNameFilterId() {
        return nameFilterId;
    }

    public int getCountryFilterId() {
        return countryFilterId;
    }

    public int getAreaFilterId() {
        return areaFilterId;
    }

    public String getName() {
        return name;
    }

    public String getBoothNo() {
        return boothNo;
    }

    public String getWebsite() {
        return website;
    }

    public String getTel() {
        return tel;
    }

    public String getFax() {
        return fax;
    }

    public String getAddress() {
        return address;
    }

    public String getConEmail() {
        return conEmail;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getMainProduct() {
        return mainProduct;
    }

    public String getLogo() {
        return logo;
    }

    public String getShowVenues() {
        return showVenues;
    }

    public String getShowArea() {
        return showArea;
    }

    /**
     * True only for instances made with the no-argument constructor, unless same-package code has
     * changed the field.
     */
    public boolean isAddBtn() {
        return isAddBtn;
    }
}
