package com.draranor.majdapp.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * A brand's menu as the "getmenubybrand" call returns it (Gson keys).
 */
public class MenuObject {

    public static class BrandsMenu {
        public String BrandID, BrandName;
        /** amounts and percentages as text */
        public String DeliveryCharges = "0", Discount = "0", TaxPercentage = "0";
        public List<PaymentOptionsOject> paymentOptions = new ArrayList<>();
        public List<ProductCategoriesObject> ProductCategories = new ArrayList<>();
    }

    /**
     * PaymentID: 1 cash on delivery (home delivery offered), 3 loyalty points, 4 STC Pay,
     * 5 pay at the branch (pickup offered), 6 online gateway (Code 1 PayFort, otherwise Moyasar).
     */
    public static class PaymentOptionsOject {
        public int PaymentID, Code;
        public PaymentGatewaySetting paymentGatewaySetting;
    }

    public static class PaymentGatewaySetting {
        public String Business, Secret, Signature, Token;
    }

    public static class ProductCategoriesObject {
        public String CategoryID, ProgramID, MerchantID;
        /** Image: a URL; one ending in "/" means no image */
        public String Name, Image = "/";
        public List<ProductsObject> Products = new ArrayList<>();
    }

    public static class ProductsObject {
        public String ProductID, Name, enName, Description;
        public String CategoryID, ProgramID, MerchantID;
        /** Price: decimal text. Image: a URL; one ending in "/" means no image. */
        public String Price = "0", Image = "/";
        /** integer text, blank when unknown */
        public String Calories = "", Fats = "", Protein = "", PointsValue = "0";
        public List<ProductModifiersObject> Modifiers = new ArrayList<>();
    }

    /**
     * An add-on group. ModifierID "1000000" is the plain options group (pick one).
     * MaximumAllowed / MinimumAllowed: integer text, "-1" for no limit.
     */
    public static class ProductModifiersObject {
        public String ModifierID, Name, enName;
        public String MaximumAllowed = "-1", MinimumAllowed = "-1";
        public List<ModifiersItemsObject> modifiersItemsList = new ArrayList<>();
    }

    /**
     * isPartialPrice "1": Price adds to the item's price, "0": Price replaces it.
     * isFreeItem "1": shown as free.
     */
    public static class ModifiersItemsObject {
        public String ItemID, Name, enName;
        public String Price = "0", isPartialPrice = "1", isFreeItem = "0";
        public String Calories = "", Fats = "", Protein = "";
    }
}
