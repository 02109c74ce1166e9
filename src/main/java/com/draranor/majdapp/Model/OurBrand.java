/*
 * Holds one brand's data and its promotions. The constructor sets every field except the promotion
 * list, which starts empty and is replaced through setPromotionList. Several getters read
 * differently named fields: getAbout returns aboutBrand, and getContent returns json.
 */
package com.draranor.majdapp.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * One brand from getallbrands. Travels between screens as Gson JSON, so every field is plain data.
 */
public class OurBrand {

    private String id, brandImage, branchesJSON, brandName, noOfBranches, aboutBrand;
    private String about, email, facebook, twitter, instagram, snapchat, hotline;
    // The whole Content object as JSON text
    private String json;
    /**
     * Starts as an empty list, so getPromotionList returns a list even when setPromotionList is
     * never called.
     */
    private List<PromotionSlider_Object> promotionList = new ArrayList<>();

    public OurBrand(String id, String brandImage, String branchesJSON, String brandName, String noOfBranches,
                    String aboutBrand, String about, String email, String facebook, String twitter,
                    String instagram, String snapchat, String hotline, String json) {
        this.id = id;
        this.brandImage = brandImage;
        this.branchesJSON = branchesJSON;
        this.brandName = brandName;
        this.noOfBranches = noOfBranches;
        this.aboutBrand = aboutBrand;
        this.about = about;
        this.email = email;
        this.facebook = facebook;
        this.twitter = twitter;
        this.instagram = instagram;
        this.snapchat = snapchat;
        this.hotline = hotline;
        this.json = json;
    }

    public String getId() {
        return id;
    }

    public String getBrandImage() {
        // A null image becomes "", so callers can use it as a string directly.
        return brandImage == null ? "" : brandImage;
    }

    public String getBranchesJSON() {
        return branchesJSON;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getNoOfBranches() {
        return noOfBranches;
    }

    public String getAbout() {
        return aboutBrand;
    }

    /**
     * The brand's Content object as JSON text (hotline, facebook, twitter, snapchat, instagram, email).
     */
    public String getContent() {
        return json;
    }

    public String getFbID() {
        return facebook;
    }

    public String getInstID() {
        return instagram;
    }

    public String getTwID() {
        return twitter;
    }

    public List<PromotionSlider_Object> getPromotionList() {
        // A null list, possible only through setPromotionList(null), yields a fresh empty list
        // that is not stored, so adding to it does not change the brand.
        return promotionList == null ? new ArrayList<PromotionSlider_Object>() : promotionList;
    }

    public void setPromotionList(List<PromotionSlider_Object> promotionList) {
        // Stores the given list itself, so later changes to it show through getPromotionList.
        this.promotionList = promotionList;
    }
}
