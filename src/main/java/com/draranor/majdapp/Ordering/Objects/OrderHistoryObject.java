package com.draranor.majdapp.Ordering.Objects;

/**
 * One past order as the order-history call returns it (Gson keys).
 */
public class OrderHistoryObject {

    public static class OrderDetailsObject {
        public String orderID;
        /** epoch milliseconds */
        public String orderDate;
        public String orderStatus;
        /** "1" new, "2" in the kitchen, "3" out for delivery, "4" completed, "5" cancelled */
        public String orderStatusCode = "";
        public OrderObject orderObject;
    }
}
