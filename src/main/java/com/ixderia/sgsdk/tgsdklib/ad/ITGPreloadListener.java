/*
 * Callbacks for preload results, each keyed by ad name: overall success, failure with a message,
 * and separate loaded notices for reward video, interstitial and interstitial video.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGPreloadListener {
    /**
     * 全部广告预加载成功
     */
    void onPreloadSuccess(String adName);

    /**
     * 部分广告预加载失败
     */
    void onPreloadFailed(String adName, String msg);

    /**
     * 激励视频加载完成提示
     */
    void onAwardVideoLoaded(String adName);

    /**
     * 插屏加载完成提示
     */
    void onInterstitialLoaded(String adName);

    /**
     * 插屏视频加载完成提示
     */
    void onInterstitialVideoLoaded(String adName);
}
