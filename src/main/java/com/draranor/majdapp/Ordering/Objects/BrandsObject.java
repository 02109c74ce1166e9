package com.draranor.majdapp.Ordering.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The brands one can order from, with their branches, as the server sends them (Gson keys).
 */
public class BrandsObject {

    public static class BrandsValue {
        public String ID, Name, Img;
        public boolean DineIN;
        public List<BranchesValue> Branches = new ArrayList<>();
    }

    public static class BranchesValue {
        public String ID, Name, BranchTitle, Latitude, Longitude, Distance;
        public List<CustomMessages> customMessages = new ArrayList<>();
        public OpeningHours openingHours = new OpeningHours();
    }

    public static class OpeningHours {
        public Today today = new Today();
    }

    /**
     * Hours: today's opening and closing times in pairs ("09:00", "23:00", ...).
     * BranchStatus: 0 closed, 2 closing soon, 1 open. TimeLeft: minutes until closing, 0 when closed.
     */
    public static class Today {
        public List<String> Hours = new ArrayList<>();
        public int BranchStatus;
        public long TimeLeft;
    }

    public static class CustomMessages {
        public boolean Required;
        public String Message;
    }
}
