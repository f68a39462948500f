/*
 * Collects CheckBox widgets in the order they are added, alongside one GroupItem, and hands out
 * the live list so callers can walk or change the boxes directly.
 */
package com.daldenix.vtecsalemaster.Widget.PresentItem;

import android.widget.CheckBox;

import java.util.ArrayList;

public class CheckBoxGroup {
    /**
     * Stays null until setGroupItem is called.
     */
    private GroupItem groupItem;
    private ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    public void addCheckBox(CheckBox checkBox) {
        this.checkBoxes.add(checkBox);
    }

    public ArrayList<CheckBox> getCheckBoxes() {
        return checkBoxes;
    }

    public void setGroupItem(GroupItem groupItem) {
        this.groupItem = groupItem;
    }

    public GroupItem getGroupItem() {
        return groupItem;
    }
}
