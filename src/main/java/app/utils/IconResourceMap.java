/*
 * Maps a fixed set of icon name keys to int values. The map is built anew in each instance's
 * constructor. Lookups for an unknown name, including null, fall back to one default value instead
 * of failing.
 */
package app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 图标名称和资源文件的map
 */
public class IconResourceMap {

    /**
     * Filled only in the constructor. The lookup method below only reads it.
     */
    Map<String, Integer> iconMap;

    public IconResourceMap() {
        iconMap = new HashMap<String, Integer>();
        iconMap.put("hfyd_icon", 2131099811);
        iconMap.put("dyd_icon", 2131099795);
        iconMap.put("sf_icon", 2131099972);
        iconMap.put("cf_icon", 2131099763);
        iconMap.put("scjg_icon", 2131099965);
        iconMap.put("qqhm_icon", 2131099952);
        iconMap.put("zkhm_icon", 2131100004);
        iconMap.put("ccbj_icon", 2131099762);
        iconMap.put("dsggps_icon", 2131099792);
        iconMap.put("dskgps_icon", 2131099793);
        iconMap.put("dssc_icon", 2131099794);
        iconMap.put("gbgz_icon", 2131099805);
        iconMap.put("kqgz_icon", 2131099868);
        iconMap.put("hfcc_icon", 2131099810);
        iconMap.put("jtth_icon", 2131099867);
        iconMap.put("sos_icon", 2131099976);
        iconMap.put("xmms_icon", 2131099999);
        iconMap.put("yccq_icon", 2131100000);
        iconMap.put("ycgj_icon", 2131100001);
        iconMap.put("gzms_icon", 2131099808);
        iconMap.put("lxjh_icon", 2131099880);
        iconMap.put("audio_icon", 2131099881);
        iconMap.put("yyjh_icon", 2131100002);
        iconMap.put("znms_icon", 2131100005);
        iconMap.put("zdbj_icon", 2131100003);
        iconMap.put("lowpower_icon", 2131099863);
    }

    public int getIconResource(String iconName) {
        // Checking containsKey first means the Integer is never null when unboxed. Any unmapped
        // name, for example a misspelled key, gets the default below.
        if (iconMap.containsKey(iconName)) {
            return iconMap.get(iconName);
        }
        // Fallback value returned for every name missing from the map.
        return 2131099827;
    }
}
