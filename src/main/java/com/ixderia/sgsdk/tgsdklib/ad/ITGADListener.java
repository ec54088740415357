/*
 * Callbacks for a single ad's display, each given the placement and type as strings: shown, failed
 * with a message, clicked, and closed with whether the reward was earned.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGADListener {
    /**
     * 广告显示成功
     */
    void onShowSuccess(String place, String type);

    /**
     * 广告展示失败
     */
    void onShowFailed(String place, String type, String msg);

    /**
     * 广告点击
     */
    void onADClick(String place, String type);

    /**
     * 广告关闭
     */
    void onADClose(String place, String type, boolean isEarn);
}
