package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * 广告监控
 */
public interface ITGADMonitorListener {

    /**
     * 广告获取失败
     */
    void onADFetchFailed(String place, TGAdType type, String msg);

    /**
     * 广告奖励
     */
    void onADAward(boolean earn, String unitID);

    /**
     * 广告完整观看
     */
    void onADComplete(String place, String type);

    /**
     * 广告跳过
     */
    void onADSkip(String place);
}
