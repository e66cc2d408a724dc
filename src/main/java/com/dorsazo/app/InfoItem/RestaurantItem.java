/*
 * Holds one restaurant entry as plain string fields covering the venue, its brand, waiting and
 * booking state, and a customer's booking details. It is Serializable, so the whole entry can be
 * passed as one object. It has no logic of its own: callers set values through the setters and
 * read them back through the getters, and nothing here validates, parses or combines them. Party
 * sizes, waiting counts, waiting minutes and the web booking flags are all kept as strings, so any
 * arithmetic or comparison needs parsing by the caller first.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class RestaurantItem implements Serializable {

    /**
     * Read and written through getID and setID, whose capitalisation differs from the field name.
     */
    private String id;
    private String name;
    private String address;
    private String restaurantImage;
    private String status;
    private String phoneNumber;
    private String openingTimes;
    /**
     * These are strings rather than booleans, so any check must compare text values chosen by
     * whoever sets them.
     */
    private String webBookingEnabled;
    private String webWaitingEnabled;
    private String minimumCharge;
    /**
     * Kept as text, so Integer.parseInt on a null or non-numeric value throws
     * NumberFormatException.
     */
    private String waitingCount;
    private String estimatedWaitingMinutes;
    private String brandID;
    private String brandName;
    private String eatDate;
    /**
     * This field and menusImageList are each one string; any list structure inside them is left to
     * the code that writes and reads them.
     */
    private String eatTimeList;
    private String location;
    private String brandLogo;
    /**
     * Party sizes are strings, so adultQty and childQty must be parsed before adding them; joining
     * "2" and "1" with + gives "21", not 3.
     */
    private String adultQty;
    private String bookingHouserule;
    private String bookingAnnouncement;
    /**
     * The customer fields carry the booker's contact details and are serialized together with the
     * rest of the item, since none is marked transient.
     */
    private String customerPhoneNumber;
    private String diningPurpose;
    private String childQty;
    private String customerComments;
    private String customerName;
    private String customerGender;
    private String menusImageList;
    private String customerEmail;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAdultQty() {
        return adultQty;
    }

    public void setAdultQty(String adultQty) {
        this.adultQty = adultQty;
    }

    public String getBrandID() {
        return brandID;
    }

    public void setBrandID(String brandID) {
        this.brandID = brandID;
    }

    public String getBrandLogo() {
        return brandLogo;
    }

    public void setBrandLogo(String brandLogo) {
        this.brandLogo = brandLogo;
    }

    public String getChildQty() {
        return childQty;
    }

    public void setChildQty(String childQty) {
        this.childQty = childQty;
    }

    public String getCustomerComments() {
        return customerComments;
    }

    public void setCustomerComments(String customerComments) {
        this.customerComments = customerComments;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerGender() {
        return customerGender;
    }

    public void setCustomerGender(String customerGender) {
        this.customerGender = customerGender;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    public String getDiningPurpose() {
        return diningPurpose;
    }

    public void setDiningPurpose(String diningPurpose) {
        this.diningPurpose = diningPurpose;
    }

    public String getEatDate() {
        return eatDate;
    }

    public void setEatDate(String eatDate) {
        this.eatDate = eatDate;
    }

    public String getEatTimeList() {
        return eatTimeList;
    }

    public void setEatTimeList(String eatTimeList) {
        this.eatTimeList = eatTimeList;
    }

    public String getEstimatedWaitingMinutes() {
        return estimatedWaitingMinutes;
    }

    public void setEstimatedWaitingMinutes(String estimatedWaitingMinutes) {
        this.estimatedWaitingMinutes = estimatedWaitingMinutes;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getMenusImageList() {
        return menusImageList;
    }

    public void setMenusImageList(String menusImageList) {
        this.menusImageList = menusImageList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getRestaurantImage() {
        return restaurantImage;
    }

    public void setRestaurantImage(String restaurantImage) {
        this.restaurantImage = restaurantImage;
    }

    public String getWaitingCount() {
        return waitingCount;
    }

    public void setWaitingCount(String waitingCount) {
        this.waitingCount = waitingCount;
    }

    public String getWebBookingEnabled() {
        return webBookingEnabled;
    }

    public void setWebBookingEnabled(String webBookingEnabled) {
        this.webBookingEnabled = webBookingEnabled;
    }

    public String getWebWaitingEnabled() {
        return webWaitingEnabled;
    }

    public void setWebWaitingEnabled(String webWaitingEnabled) {
        this.webWaitingEnabled = webWaitingEnabled;
    }
}
