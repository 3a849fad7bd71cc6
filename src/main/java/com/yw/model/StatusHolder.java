package com.yw.model;

/**
 * One row of the account tree: priority 0 is a user node carrying trip, 1 a device node carrying
 * vehicle. count is the depth in the tree, index the parent's id and active whether the row is
 * selected.
 */
public class StatusHolder {

    public int priority;
    public VehicleInfo vehicle;
    public UserProfile trip;
    public int count;
    public int index;
    public boolean active;

    public StatusHolder() {
        trip = new UserProfile();
    }
}
