/*
 * Holds one category of the update listing (a name, a package and an APK list) as Gson builds it
 * from the downloaded JSON, so the field names are the JSON keys.
 */
package com.telrizo.tape.update;

import java.util.List;

public class ApkListInfo {

    private String categoryName;
    private String categoryPackage;
    private List<ApkInfo> apkList;

    /**
     * categoryPackage stays null here; only its setter fills it.
     */
    public ApkListInfo(String categoryName, List<ApkInfo> apkInfoList) {
        this.categoryName = categoryName;
        this.apkList = apkInfoList;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryPackage() {
        return categoryPackage;
    }

    public void setCategoryPackage(String categoryPackage) {
        this.categoryPackage = categoryPackage;
    }

    /**
     * Returns the held list itself, which is null if the JSON had no apkList.
     */
    public List<ApkInfo> getApkList() {
        return apkList;
    }

    public void setApkList(List<ApkInfo> apkList) {
        this.apkList = apkList;
    }

    @Override
    public String toString() {
        return "ApkListInfo{" +
                "categoryName='" + categoryName + '\'' +
                ", categoryPackage='" + categoryPackage + '\'' +
                ", apkList=" + apkList +
                '}';
    }


}
