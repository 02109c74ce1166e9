/*
 * Holds one partner offer: the partner's name, the offer text and an image reference, all set by
 * the constructor; getPromotionImg gives an empty string in place of a null image.
 */
package com.draranor.majdapp.Model;

/**
 * A partner offer from getalloffers.
 */
public class Promotion {

    private String partnerName, partnerOffer, promotionImg;

    public Promotion(String partnerName, String partnerOffer, String promotionImg, String promotionImg2) {
        this.partnerName = partnerName;
        this.partnerOffer = partnerOffer;
        this.promotionImg = promotionImg;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerOffer() {
        return partnerOffer;
    }

    public String getPromotionImg() {
        return promotionImg == null ? "" : promotionImg;
    }
}
