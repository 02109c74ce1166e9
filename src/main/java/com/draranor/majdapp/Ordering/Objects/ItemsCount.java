package com.draranor.majdapp.Ordering.Objects;

/**
 * Where a menu category starts among the category chips and how many products it holds.
 */
public class ItemsCount {

    private int numOfItems;

    public ItemsCount(int offset, int numOfItems) {
        this.numOfItems = numOfItems;
    }

    public int getNumOfItems() {
        return numOfItems;
    }
}
