/*
 * Data holder pairing a Good with a quantity and the user's evaluation. OrderList uses it for
 * order rows, so it serves as both a cart line and an order line.
 */
package com.gardadex.app.jiajianbao.Constant;

/**
 * 购物车中（或订单中）的一行商品
 */
public class ShoppingCart {

    private int sum;                // 数量
    private Good good;              // 商品
    private String evaluation;      // 用户对该商品的评价

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public Good getGood() {
        return good;
    }

    public void setGood(Good good) {
        this.good = good;
    }

    public String getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }
}
