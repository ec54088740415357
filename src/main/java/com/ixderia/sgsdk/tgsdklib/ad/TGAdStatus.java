/*
 * Results of checking whether an ad can be shown: either usable, or one reason it isn't, such as
 * not initialized, not preloaded, config not found, A/B test, not ready or no network.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public enum TGAdStatus {
    /**
     * 广告可用
     */
    TGADIsOK,

    /**
     * 未初始化
     */
    TGSDKNotInitialize,

    /**
     * 广告未预加载
     */
    TGADNotPreload,

    /**
     * 广告配置未找到
     */
    TGADConfigNotFound,

    /**
     * 测试模式
     */
    TGADIsABTest,

    /**
     * 广告未准备好
     */
    TGADNotReady,

    /**
     * 网络错误
     */
    TGADNoNetwork
}
