/*
 * Plain holder for a device string and four URL strings, each with a getter and setter. Nothing
 * here validates, defaults or derives any of them; each value is stored and returned as given.
 */
package com.telrizo.tape.update;

public class UrlManager {

    private String device;
    private String urlCn;
    private String urlEn;
    private String urlCnLandscape;
    private String urlEnLandscape;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getUrlCn() {
        return urlCn;
    }

    public void setUrlCn(String urlCn) {
        this.urlCn = urlCn;
    }

    public String getUrlEn() {
        return urlEn;
    }

    public void setUrlEn(String urlEn) {
        this.urlEn = urlEn;
    }

    public String getUrlCnLandscape() {
        return urlCnLandscape;
    }

    public void setUrlCnLandscape(String urlCnLandscape) {
        this.urlCnLandscape = urlCnLandscape;
    }

    public String getUrlEnLandscape() {
        return urlEnLandscape;
    }

    public void setUrlEnLandscape(String urlEnLandscape) {
        this.urlEnLandscape = urlEnLandscape;
    }

    @Override
    public String toString() {
        // Prints all five fields in declaration order, each wrapped in single quotes, with a null
        // field shown as the text null.
        return "UrlManager{" +
                "device='" + device + '\'' +
                ", urlCn='" + urlCn + '\'' +
                ", urlEn='" + urlEn + '\'' +
                ", urlCnLandscape='" + urlCnLandscape + '\'' +
                ", urlEnLandscape='" + urlEnLandscape + '\'' +
                '}';
    }
}
