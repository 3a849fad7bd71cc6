package com.yw.model;

/**
 * One row of the account tree: nodeType 0 is a user node carrying user, 1 a device node carrying
 * vehicle. depth is the depth in the tree, parentId the parent's id and selected whether the row is
 * selected.
 */
public class StatusHolder {

    public int nodeType;
    public VehicleInfo vehicle;
    public UserProfile user;
    public int depth;
    public int parentId;
    public boolean selected;

    public StatusHolder() {
        // user is never null on a new holder, even for a device node; vehicle starts null until
        // assigned.
        user = new UserProfile();
    }
}
