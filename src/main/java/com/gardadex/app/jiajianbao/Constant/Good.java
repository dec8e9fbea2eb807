/*
 * Data holder for one product. Only the id, sales count, short and full names, brand, picture ids,
 * return flag and selling price have getters. Every other field is written through a setter and
 * cannot be read back through this class.
 */
package com.gardadex.app.jiajianbao.Constant;

import java.util.List;

/**
 * 商品
 */
public class Good {

    private int comId;              // 商品ID
    private int stock;              // 库存
    private int countclick;         // 销量
    private String comName;         // 商品名
    private String comDescribe;     // 描述
    /**
     * Holds picture ids, not image data. getComPic returns this same list object, so changes made
     * to the returned list show in this Good.
     */
    private List<String> comPic;    // 图片ID列表
    private String city;            // 城市
    private boolean isHot;          // 热门
    private boolean isTop;          // 推荐
    private boolean isGift;         // 赠品
    private String batch;           // 批次
    private String brand;           // 品牌
    private String comallname;      // 商品全名
    private boolean prompt;         // 支持7天无理由退货
    private String inTime;          // 入库时间
    /**
     * The four money fields are independent doubles. Nothing here derives truePrice from outPrice
     * and discount, so each one must be set separately.
     */
    private double inPrice;         // 成本
    private double outPrice;        // 原价
    private double truePrice;       // 售价
    private double discount;        // 折扣
    private int comTypeId;          // 分类ID
    private boolean isNew;          // 新品

    public int getComId() {
        return comId;
    }

    public void setComId(int comId) {
        this.comId = comId;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public int getCountclick() {
        return countclick;
    }

    public void setCountclick(int countclick) {
        this.countclick = countclick;
    }

    public String getComName() {
        return comName;
    }

    public void setComName(String comName) {
        this.comName = comName;
    }

    public void setComDescribe(String comDescribe) {
        this.comDescribe = comDescribe;
    }

    public List<String> getComPic() {
        return comPic;
    }

    public void setComPic(List<String> comPic) {
        this.comPic = comPic;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Setters for these boolean flags keep the Is prefix, for example setIsHot and setIsNew, while
     * the prompt flag is read through isPrompt().
     */
    public void setIsHot(boolean isHot) {
        this.isHot = isHot;
    }

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
    }

    public void setIsGift(boolean isGift) {
        this.isGift = isGift;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getComallname() {
        return comallname;
    }

    public void setComallname(String comallname) {
        this.comallname = comallname;
    }

    /**
     * A boolean getter in the is- form, so the prompt flag reads as isPrompt() and has no
     * getPrompt.
     */
    public boolean isPrompt() {
        return prompt;
    }

    public void setPrompt(boolean prompt) {
        this.prompt = prompt;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public void setInPrice(double inPrice) {
        this.inPrice = inPrice;
    }

    public void setOutPrice(double outPrice) {
        this.outPrice = outPrice;
    }

    public double getTruePrice() {
        return truePrice;
    }

    public void setTruePrice(double truePrice) {
        this.truePrice = truePrice;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setComTypeId(int comTypeId) {
        this.comTypeId = comTypeId;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
