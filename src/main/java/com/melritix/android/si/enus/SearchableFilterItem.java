/*
 * Holds one search entry: its type, source id, name and description, each read through a getter.
 * The fields are package-private, so code in the same package can assign them directly.
 */
package com.melritix.android.si.enus;

public class SearchableFilterItem {
    String type;
    String sourceId;
    String itemName;
    String itemDescription;

    SearchableFilterItem(String type,String sourceId,String itemName,String itemDescription){
        this.type=type;
        this.sourceId=sourceId;
        this.itemName=itemName;
        this.itemDescription=itemDescription;
    }

    public String getType() {
        return type;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDescription() {
        return itemDescription;
    }
}
