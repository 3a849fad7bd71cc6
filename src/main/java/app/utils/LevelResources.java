/*
 * Maps a level number to int values, with one getter for each kind of value. Only levels 0 to 4
 * are handled; any other level, including negatives, gives 0 from every getter, so callers must
 * treat 0 as no value. Some kinds share a value across levels: the title is the same for all five
 * levels, while the description and drawable distinguish only level 0.
 */
package app.utils;

public class LevelResources {

    /**
     * Fixed at construction, so a new instance is needed for another level.
     */
    int level;

    public LevelResources(int level) {
        this.level = level;
    }

    /**
     * Levels 0 to 4 all share one value.
     */
    public int getLevelTitleRes() {
        int res = 0;
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                res = 2131099668;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Level 0 has its own value, and levels 1 to 4 share a second one.
     */
    public int getLevelDescRes() {
        int res = 0;
        switch (level) {
            case 0:
                res = 2131099661;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                res = 2131099667;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Each of levels 0 to 4 has a distinct value. The level 0 value is the same number that
     * getLevelDrawableRes returns for levels 1 to 4.
     */
    public int getLevelIconRes() {
        int res = 0;
        switch (level) {
            case 0:
                res = 2130968617;
                break;
            case 1:
                res = 2130968610;
                break;
            case 2:
                res = 2130968611;
                break;
            case 3:
                res = 2130968612;
                break;
            case 4:
                res = 2130968613;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * One distinct value for each level from 0 to 4.
     */
    public int getLevelColorRes() {
        int res = 0;
        switch (level) {
            case 0:
                res = 2131099679;
                break;
            case 1:
                res = 2131099680;
                break;
            case 2:
                res = 2131099681;
                break;
            case 3:
                res = 2131099682;
                break;
            case 4:
                res = 2131099683;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * One distinct value for each level from 0 to 4.
     */
    public int getLevelBackgroundRes() {
        int res = 0;
        switch (level) {
            case 0:
                res = 2131099684;
                break;
            case 1:
                res = 2131099685;
                break;
            case 2:
                res = 2131099686;
                break;
            case 3:
                res = 2131099687;
                break;
            case 4:
                res = 2131099688;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * One distinct value for each level from 0 to 4.
     */
    public int getLevelTextRes() {
        int res = 0;
        switch (level) {
            case 0:
                res = 2131099691;
                break;
            case 1:
                res = 2131099692;
                break;
            case 2:
                res = 2131099693;
                break;
            case 3:
                res = 2131099694;
                break;
            case 4:
                res = 2131099695;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Level 0 has its own value. Levels 1 to 4 share the value that getLevelIconRes gives for
     * level 0.
     */
    public int getLevelDrawableRes() {
        int res = 0;
        switch (level) {
            case 0:
                res = 2130968583;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                res = 2130968617;
                break;
            default:
                break;
        }
        return res;
    }
}
