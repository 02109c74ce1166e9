/*
 * Turns one menu category, and optionally one of its products, into a row of the menu list.
 * Category fields are copied first, so header rows carry them too. Product fields then get
 * empty-string or "/" defaults, and the product's own category IDs replace the category's.
 */
package com.draranor.majdapp.Ordering.Objects;

import com.draranor.majdapp.Model.MenuObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the menu list: a category header (no product, ItemDetails null) or a product.
 */
public class MenuItemObject {

    public String BrandID;
    public String CatName;
    public String ProductID, ItemName, ItemenName, ItemDetails, ItemPrice, ItemImage;
    public String ItemCalories, ItemFats, ItemProts;
    public String ItemPointsVal;
    public List<MenuObject.ProductModifiersObject> MenuItemModifiersList = new ArrayList<>();
    public ItemCategory Category = new ItemCategory();

    public static class ItemCategory {
        public String CategoryID, ProgramID, MerchantID;
    }

    public MenuItemObject(String brandID, MenuObject.ProductCategoriesObject category, MenuObject.ProductsObject product, boolean isItem) {
        BrandID = brandID;
        CatName = category.Name;
        Category.CategoryID = category.CategoryID;
        Category.ProgramID = category.ProgramID;
        Category.MerchantID = category.MerchantID;
        // When isItem is false or the product is null, the result is a header row: every product
        // field, ItemDetails included, stays null.
        if (!isItem || product == null)
            return;

        ProductID = product.ProductID;
        ItemName = product.Name;
        ItemenName = product.enName;
        // a product row needs non-null details, or the list shows it as a header
        ItemDetails = product.Description != null ? product.Description : "";
        if (CatName == null)
            CatName = "";
        ItemPrice = product.Price;
        // A null or empty image becomes "/".
        ItemImage = product.Image != null && product.Image.length() > 0 ? product.Image : "/";
        ItemCalories = product.Calories != null ? product.Calories : "";
        ItemFats = product.Fats != null ? product.Fats : "";
        ItemProts = product.Protein != null ? product.Protein : "";
        ItemPointsVal = product.PointsValue;
        // A null modifier list keeps the empty list set at construction, so the field is not null
        // after the constructor runs.
        if (product.Modifiers != null)
            MenuItemModifiersList = product.Modifiers;
        // For example, category "12" with a product CategoryID of "15" gives 15; a null product
        // CategoryID keeps 12.
        if (product.CategoryID != null)
            Category.CategoryID = product.CategoryID;
        if (product.ProgramID != null)
            Category.ProgramID = product.ProgramID;
        if (product.MerchantID != null)
            Category.MerchantID = product.MerchantID;
    }
}
