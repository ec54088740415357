/*
 * Banner sizes that can be requested: normal, large and medium rectangle.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

public enum TGBannerType {
    TGBannerNormal,

    TGBannerLarge,

    TGBannerMediumRectangle
}
