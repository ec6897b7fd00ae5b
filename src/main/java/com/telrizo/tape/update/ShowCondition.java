/*
 * Holds one device/version condition that Gson reads from an update entry's showCondition JSON, so
 * the JSON keys are device and mathVersion.
 */
package com.telrizo.tape.update;

public class ShowCondition {

    private String device;
    private String mathVersion;

    /**
     * Gson uses this no-argument constructor and then sets the fields.
     */
    public ShowCondition() {

    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getMathVersion() {
        return mathVersion;
    }

    public void setMathVersion(String mathVersion) {
        this.mathVersion = mathVersion;
    }

    @Override
    public String toString() {
        return "ShowCondition{" +
                "device='" + device + '\'' +
                ", mathVersion='" + mathVersion + '\'' +
                '}';
    }
}
