/*
 * Holds one user record as private fields behind a getter and setter each, plus two in-memory
 * values, level and childrenLoaded, used when building a tree of users. No setter validates or
 * converts its input, so each getter returns the last value set, or null, 0 or false when none
 * was.
 */
package com.yw.model;

/**
 * One row of the Users table; each field is named after its column, and level is the tree depth.
 * childrenLoaded is kept in memory only: true once the children have been loaded.
 */
public class UserProfile {

    /**
     * userId is an int while parentId is a String, so comparing a child's parentId with a parent's
     * userId needs a conversion such as Integer.toString(userId).
     */
    private int userId;
    private String userName;
    private String loginName;
    private String headImg;
    private String firstName;
    private String cellPhone;
    private String primaryEmail;
    private String address;
    /**
     * The is… flags are Strings rather than booleans and are null until set, so comparisons should
     * put the literal first, as in "x".equals(getIsSOS()), to avoid a NullPointerException on a
     * flag that was never set.
     */
    private String isSOS;
    private String isVibrate;
    private String isOffLine;
    private String isLowbat;
    private String isPowerOff;
    private String isEnter;
    private String isExit;
    private String isExpired;
    private String isOpen;
    private String isSound;
    private String isShake;
    private String isShift;
    private String parentId;
    /**
     * isSelected is a String kept here, apart from the boolean selected field of a StatusHolder
     * row; setting one does not change the other.
     */
    private String isSelected;
    /**
     * level is an int that starts at 0, so a user whose level was never set reads as depth 0.
     */
    private int level;
    /**
     * Starts false for every new object; StatusHolder's constructor creates a fresh UserProfile,
     * so a new row's user begins with childrenLoaded false and level 0.
     */
    private boolean childrenLoaded;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIsSOS() {
        return isSOS;
    }

    public void setIsSOS(String isSOS) {
        this.isSOS = isSOS;
    }

    public String getIsVibrate() {
        return isVibrate;
    }

    public void setIsVibrate(String isVibrate) {
        this.isVibrate = isVibrate;
    }

    public String getIsOffLine() {
        return isOffLine;
    }

    public void setIsOffLine(String isOffLine) {
        this.isOffLine = isOffLine;
    }

    public String getIsLowbat() {
        return isLowbat;
    }

    public void setIsLowbat(String isLowbat) {
        this.isLowbat = isLowbat;
    }

    public String getIsPowerOff() {
        return isPowerOff;
    }

    public void setIsPowerOff(String isPowerOff) {
        this.isPowerOff = isPowerOff;
    }

    public String getIsEnter() {
        return isEnter;
    }

    public void setIsEnter(String isEnter) {
        this.isEnter = isEnter;
    }

    public String getIsExit() {
        return isExit;
    }

    public void setIsExit(String isExit) {
        this.isExit = isExit;
    }

    public String getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(String isExpired) {
        this.isExpired = isExpired;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(String isOpen) {
        this.isOpen = isOpen;
    }

    public String getIsSound() {
        return isSound;
    }

    public void setIsSound(String isSound) {
        this.isSound = isSound;
    }

    public String getIsShake() {
        return isShake;
    }

    public void setIsShake(String isShake) {
        this.isShake = isShake;
    }

    public String getIsShift() {
        return isShift;
    }

    public void setIsShift(String isShift) {
        this.isShift = isShift;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(String isSelected) {
        this.isSelected = isSelected;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isChildrenLoaded() {
        return childrenLoaded;
    }

    public void setChildrenLoaded(boolean childrenLoaded) {
        this.childrenLoaded = childrenLoaded;
    }
}
