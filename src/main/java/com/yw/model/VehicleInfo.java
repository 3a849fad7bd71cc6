/*
 * Holds one device record as private fields with a getter and setter each. Setters store their
 * argument unchanged and getters return it, so a field that was never set reads as null for
 * strings and 0 for ints. It is the object a device row of the account tree carries in
 * StatusHolder.vehicle.
 */
package com.yw.model;

/**
 * One row of the Devices table; each field is named after its column.
 */
public class VehicleInfo {

    /**
     * deviceId is an int here as in Product, so the two can be matched with a plain == comparison.
     */
    private int deviceId;
    /**
     * cellPhone and phoneNum are two distinct fields with separate setters; nothing here copies
     * one into the other.
     */
    private String cellPhone;
    private String deviceName;
    private String serialNumber;
    private String carNum;
    private String carNowStatus;
    /**
     * The expiry date is stored as the string given. Nothing here parses it or compares it with
     * the current time, and it is kept apart from isExpired, which is set on its own.
     */
    private String hireExpireDate;
    private String modelName;
    /**
     * model is an int and modelName a separate string; setting one does not update the other.
     */
    private int model;
    /**
     * showDw is stored as an int with a default of 0; nothing here gives its values a meaning.
     */
    private int showDw;
    private String phoneNum;
    private String carUserName;
    /**
     * As in UserProfile, the is… flags are Strings and are null until set, so checks on them must
     * handle the null case.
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
    /**
     * parentId is a String even though deviceId is an int, and nothing here ties it to any user's
     * userId; the link is made only by whatever code sets it.
     */
    private String parentId;
    private String isSelected;
    /**
     * level defaults to 0; unlike UserProfile, this class has no childrenLoaded field.
     */
    private int level;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCarNum() {
        return carNum;
    }

    public void setCarNum(String carNum) {
        this.carNum = carNum;
    }

    public String getCarNowStatus() {
        return carNowStatus;
    }

    public void setCarNowStatus(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public String getHireExpireDate() {
        return hireExpireDate;
    }

    public void setHireExpireDate(String hireExpireDate) {
        this.hireExpireDate = hireExpireDate;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getShowDw() {
        return showDw;
    }

    public void setShowDw(int showDw) {
        this.showDw = showDw;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getCarUserName() {
        return carUserName;
    }

    public void setCarUserName(String carUserName) {
        this.carUserName = carUserName;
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
}
