/*
 * One entry of the update listing as Gson builds it from the downloaded JSON, so the field names
 * are the JSON keys. It is Serializable because UpdateService receives it as an Intent extra.
 * showCondition is itself a JSON string that MarketReposity parses into ShowCondition entries.
 */
package com.telrizo.tape.update;

import java.io.Serializable;

public class ApkInfo implements Serializable {

    private String packageName;
    private int versionCode;
    private String versionName;
    private String downloadUrl;
    private String updateLog;
    private String showCondition;

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public String getShowCondition() {
        return showCondition;
    }
}
