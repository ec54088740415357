/*
 * Four payer tiers as enum constants, ordered from non-paying to large payment.
 */
package com.ixderia.sgsdk.tgsdklib;

public enum TGPayingUser {
    TGNonPayingUser,
    TGSmallPaymentUser,
    TGMediumPaymentUser,
    TGLargePaymentUser
}
