package com.draranor.majdapp.Ordering.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * One order as built on the menu and checkout screens. Gson turns it into the body of the
 * "neworder" call and back (order history, order details), so field names are the JSON keys.
 */
public class OrderObject {

    public String programID;
    public String localCode;
    public String brandID;
    public int orderType;
    public String orderPrice, orderTax, orderNetPrice, orderDuePrice, orderDeliveryCharges, orderDiscount;
    public String orderTaxPercentage, orderDateTime, orderPayedByPoints;
    public String comment, reason;
    public CustomerObject customer;
    public BrandObject brandObject;
    public List<PaymentMethod> orderpayment = new ArrayList<>();
    public List<ProductsObject> products = new ArrayList<>();
    public OrderingDevice orderingDevice;

    public static class ProductsObject {
        public String ProductID, Name, enName, desc, imgString, Quantity, Price, NetPrice, Note;
        public CategoryObject category;
        public List<ModifiersObject> modifiers = new ArrayList<>();
    }

    public static class CategoryObject {
        public String CategoryID, ProgramID, MerchantID;
    }

    public static class ModifiersObject {
        public String modifierID, name, enName;
        public int max, min;
        public List<ItemsObject> modifierItems = new ArrayList<>();
    }

    public static class ItemsObject {
        public String ItemID, Name, enName, Quantity, Price;
    }

    public static class CustomerObject {
        public String customerID, customerName, customerCard, customerCardTierID, customerCardPIN;
        public String customerCardTypeID, customerTokenID, customerDeviceType, customerMobile;
        public CustomerAddress customerAddress;
    }

    /**
     * branchAddress: "0" a delivery address, "1" pickup from a branch, "2" dine-in.
     */
    public static class CustomerAddress {
        public String ID, branchAddress, Address, AddressNote, Lat, Log;
    }

    public static class BrandObject {
        public String brandID, brandName, brandImage;
        public BranchObject branchObject;
    }

    public static class BranchObject {
        public String branchID, branchName, branchLat, branchLng, branchDistance, tableCode;
        public int selectedIndex;
        public List<BrandsObject.CustomMessages> customMessages = new ArrayList<>();
        public Driver driver;
    }

    public static class Driver {
        public String driverName, driverMobile;
    }

    /**
     * PaymentID: 1 cash on delivery, 2 online (not yet paid), 3 loyalty points, 4 STC Pay,
     * 5 pay at the branch, 6 paid online.
     */
    public static class PaymentMethod {
        public int PaymentID, PaymentCode;
        public String PaymentAmount, PaymentStatus, PaymentReferenceID, PaymentResponse;
    }

    public static class OrderingDevice {
        public String DeviceAppVersion, DeviceName, DeviceOSType, DeviceOSVersion, DeviceID, DeviceIP;
        public String DeviceLocation, DeviceTime;
    }
}
