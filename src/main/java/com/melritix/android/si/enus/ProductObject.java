/*
 * Holds one row of the product list: a top-level category, a sub-category or a product, told apart
 * by which ids are set. A categoryId of -1 marks a product, and a sourceCategoryId of -1 marks a
 * row with no parent. Each constructor fills the fields for one kind of row, and the getters only
 * read them.
 */
package com.melritix.android.si.enus;

public class ProductObject {

    private String productId;
    private int categoryId = -1;
    private int sourceCategoryId = -1;

    private String name;
    private String exhibitorId;
    private String exhibitorName;
    private String showBoots;
    private String description;
    private String specification;
    private String image;

    /**
     * Set only by the no-argument constructor. Its rows keep both ids at -1 and every text field
     * null.
     */
    boolean isAddBtn = false;

    ProductObject() {
        isAddBtn = true;
    }

    ProductObject(int itemId, int sourceId, String itemName) {
        categoryId = itemId;
        sourceCategoryId = sourceId;
        name = itemName;
    }

    /**
     * Leaves categoryId at -1, which makes the list show this row as a product.
     */
    ProductObject(String itemId, int sourceId, String itemName, String exhibitorID, String exhibitorName,
                  String showBoots, String description, String specification, String image) {
        productId = itemId;
        sourceCategoryId = sourceId;
        name = itemName;
        exhibitorId = exhibitorID;
        this.exhibitorName = exhibitorName;
        this.showBoots = showBoots;
        this.description = description;
        this.specification = specification;
        this.image = image;
    }

    public int getCategoryId(){
        return categoryId;
    }

    public int getSourceCategoryId(){
        return sourceCategoryId;
    }

    public String getProductId(){
        return productId;
    }

    public String getName(){
        return name;
    }

    public String getExhibitorId(){
        return exhibitorId;
    }

    public String getExhibitorName(){
        return exhibitorName;
    }

    public String getShowBoots(){
        return showBoots;
    }

    public String getDescription(){
        return description;
    }

    public String getSpecification(){
        return specification;
    }

    public String getImage(){
        return image;
    }

    public boolean isAddBtn() {
        return isAddBtn;
    }
}
