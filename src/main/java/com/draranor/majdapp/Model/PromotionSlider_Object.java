package com.draranor.majdapp.Model;

/**
 * One promotion slide of a brand (OurBrand.getPromotionList, the home screen's slider).
 */
public class PromotionSlider_Object {

    private String title, image, url;

    public PromotionSlider_Object(String title, String image, String url) {
        this.title = title;
        this.image = image;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image == null ? "" : image;
    }
}
