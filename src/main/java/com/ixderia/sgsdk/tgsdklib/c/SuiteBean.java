/*
 * Holds one ad suite's name, whether it is installed and whether it can show now; only couldShow
 * can change after construction, and AdTestDialog.refresh sets it from TGSDKAD.
 */
package com.ixderia.sgsdk.tgsdklib.c;

public class SuiteBean {
    private String adName;
    private boolean installed = false;
    private boolean couldShow = false;

    public SuiteBean(){}

    public SuiteBean(String adName, boolean installed, boolean couldShow) {
        this.adName = adName;
        this.installed = installed;
        this.couldShow = couldShow;
    }

    public String getAdName() {
        return adName;
    }

    public boolean isCouldShow() {
        return couldShow;
    }

    public void setCouldShow(boolean couldShow) {
        this.couldShow = couldShow;
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * The installed flag is left out of this text.
     */
    @Override
    public String toString() {
        return "SuiteBean{" +
                "adName='" + adName + '\'' +
                ", couldShow=" + couldShow +
                '}';
    }
}
