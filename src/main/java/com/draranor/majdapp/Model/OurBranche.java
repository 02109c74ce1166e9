/*
 * Holds one branch as set by the constructor; the fields are private and have no setters, so they
 * never change afterwards. Coordinates, distance and points conversion stay as text.
 */
package com.draranor.majdapp.Model;

import java.io.Serializable;

/**
 * One branch of a brand. Serializable, as it is passed to BranchesDetails as an extra.
 */
public class OurBranche implements Serializable {

    private String content, id, name, branchTitle, address, img, pointsConversion, latitude, longitude, distance;
    private boolean open;
    private String openingHours;

    public OurBranche(String content, String id, String name, String branchTitle, String address, String img,
                      String pointsConversion, String latitude, String longitude, String distance,
                      boolean open, String openingHours) {
        this.content = content;
        this.id = id;
        this.name = name;
        this.branchTitle = branchTitle;
        this.address = address;
        this.img = img;
        this.pointsConversion = pointsConversion;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.open = open;
        this.openingHours = openingHours;
    }

    public String getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public String getBranchTitle() {
        return branchTitle;
    }

    public String getAddress() {
        return address;
    }

    public String getImg() {
        // A null image becomes "", so callers can use it as a string without a null check.
        return img == null ? "" : img;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * The open flag is stored as given; nothing here derives it from openingHours.
     */
    public boolean isOpen() {
        return open;
    }

    public String getOpeningHours() {
        return openingHours;
    }
}
