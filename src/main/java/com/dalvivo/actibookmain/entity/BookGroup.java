/*
 * Plain holder for a shelf's id, name and sort number as BookGroupModel reads them from
 * book_group_master. It also carries a selection flag that changes only through setSelectedGroup.
 */
package com.dalvivo.actibookmain.entity;

/**
 * 本棚のことを変数などではgroupという単語で区別しています。
 */
public class BookGroup {
    private int id;
    /** 本棚名 */
    private String book_group_name;
    private int sort_no;
    private boolean isSelectedGroup;

    public int getID() {
        return id;
    }
    public void setID(int new_id) {
        this.id = new_id;
    }

    public String getBookGroupName() {
        return book_group_name;
    }
    public void setBookGroupName(String value) {
        this.book_group_name = value;
    }

    public int getSortNo() {
        return sort_no;
    }
    public void setSortNo(int value) {
        this.sort_no = value;
    }

    public boolean isSelectedGroup() {
        return isSelectedGroup;
    }

    /** 2つのIDを比較し、一致すれば選択状態にする。 */
    public void setSelectedGroup(int groupId, int value) {
        // The flag depends only on the two arguments, never on this group's own id; e.g. (3, 3)
        // sets true and (3, 4) sets false.
        if (groupId == value) {
            isSelectedGroup = true;
        } else {
            isSelectedGroup = false;
        }
    }
}
