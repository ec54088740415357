/*
 * Ad kinds the SDK tells apart: a none value, two CP values, and third-party pop, video, award,
 * native, interact and banner types.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public enum TGAdType {
    /**
     * 广告类型为空
     */
    TGAdTypeNone,
    TGAdTypeCP,
    TGAdType3rdCP,
    /**
     * 3rd插屏
     */
    TGAdType3rdPop,
    TGAdType3rdVideo,
    /**
     * 3Rd奖励视频
     */
    TGAdType3rdAward,
    TGAdType3rdNative,
    TGAdType3rdInteract,
    /**
     * 3rdBanner
     */
    TGAdType3rdBanner,

}
