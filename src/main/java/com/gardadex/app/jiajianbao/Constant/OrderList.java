/*
 * Data holder for one order: its number, total amount, state text and the rows of goods it
 * contains.
 */
package com.gardadex.app.jiajianbao.Constant;

import java.util.List;

/**
 * 一条订单
 */
public class OrderList {

    private String orderid;                     // 订单号
    private double totalfee;                    // 总金额
    /**
     * The state is plain text, not an enum, so whatever string is set is stored and returned as
     * is.
     */
    private String state;                       // 状态：待付款、待发货、待收货、待评价、已完成
    /**
     * Each row reuses ShoppingCart, which pairs a Good with its quantity and evaluation.
     */
    private List<ShoppingCart> productInfo;     // 订单中的商品

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public double getTotalfee() {
        return totalfee;
    }

    public void setTotalfee(double totalfee) {
        this.totalfee = totalfee;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<ShoppingCart> getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(List<ShoppingCart> productInfo) {
        this.productInfo = productInfo;
    }
}
