/*
 * Pairs a category id with its display name. Both are set once in the constructor and only read
 * afterwards, since no setters exist.
 */
package tw.melmemex.map.Data;

public class ExhibitorCategory {
    private String categoryId;
    private String categoryName;

    public ExhibitorCategory(String categoryId, String categoryName) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    /**
     *@return Category id.
     */
    public String getCategoryId() {
        return categoryId;
    }

    /**
     *@return Category name.
     */
    public String getCategoryName() {
        return categoryName;
    }
}
