/*
 * Holds the id, title and type of one action sheet entry, and is Serializable so that a list of
 * entries can travel as an intent extra. The two-argument constructor defaults the type to
 * TypeNormal, and the fields are set only by the constructors.
 */
package com.zendeza.cloud.view.actionsheet;

import java.io.Serializable;

/*
 * ActionSheetItem, one instance of button dialog item
 */
public class ActionSheetItem implements Serializable{
    public enum ItemType {
        TypeNormal,
        TypeRed,
        TypeCancel
    }

    private int itemId;
    private String itemTitle;
    private ItemType itemType;

    public ActionSheetItem(int id, String title, ItemType type) {
        this.itemId = id;
        this.itemTitle = title;
        this.itemType = type;
    }
    public ActionSheetItem(int id, String title) { // default TypeNormal
        this(id, title, ItemType.TypeNormal);
    }
    public int getItemId() {
        return itemId;
    }
    public String getItemTitle() {
        return itemTitle;
    }
    public ItemType getItemType() { return itemType; }
}
