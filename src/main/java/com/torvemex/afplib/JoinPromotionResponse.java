/*
 * Plain holder pairing a promotion string with a voucher Item.
 */
package com.torvemex.afplib;

public class JoinPromotionResponse {
    public String promotion;
    public Item voucher;
}
