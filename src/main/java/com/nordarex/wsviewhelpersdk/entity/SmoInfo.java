/*
 * Describes parsed SMO data: a MultiPlayObj with a play name and arrays of level names and level
 * URLs, plus an array of ADDesc entries. Each ADDesc carries its own name, action URL, duration,
 * type, show mode and MultiPlayObj of play addresses. Integer constants give codes for ad types,
 * show modes and parse outcomes.
 */
package com.nordarex.wsviewhelpersdk.entity;

import java.io.Serializable;

public class SmoInfo {

    public static final int AD_TYPE_START = 1;
    public static final int AD_TYPE_BUFFER = 2;
    public static final int AD_TYPE_PAUSE = 3;
    public static final int AD_TYPE_END = 4;

    public static final int AD_SHOW_FULL = 1;
    public static final int AD_SHOW_CENTER = 2;

    public static final int PARSE_SMO_GET_ERROR = 0;
    public static final int PARSE_SMO_SERVER_ERROR = -1;
    public static final int PARSE_SMO_ERROR = -2;
    public static final int PARSE_SMO_SUCCESS = 1;

    public static class MultiPlayObj implements Serializable {
        public String playname;
        public String[] levelname;
        public String[] levelurl;
    }

    public static class ADDesc implements Serializable {
        public String ad_name;
        public String action_url;
        public int duration;
        /**
         * Stays AD_SHOW_CENTER unless the field is assigned after construction.
         */
        public int ad_show_mode = AD_SHOW_CENTER;
        public int ad_type;
        public MultiPlayObj multiPlayAddress;
    }

    public MultiPlayObj multiPlayObj;

    public ADDesc[] ad;
    private String version;

    public SmoInfo(MultiPlayObj multiPlayObj, ADDesc[] ad, String version) {
        this.multiPlayObj = multiPlayObj;
        this.ad = ad;
        this.version = version;
    }

    @Override
    public String toString() {
        // multiPlayObj must be non-null, since its playname is read directly.
        String clipStr = "clip:name" + multiPlayObj.playname;
        return "SmoInfo:" + clipStr;
    }
}
