/*
 * Plain data holder for one delivery address, with a getter and a setter for each field.
 */
package com.gardadex.app.jiajianbao.Constant;

import java.io.Serializable;

/**
 * 收货地址（Serializable，可放入 Bundle 传递）
 */
public class Address implements Serializable {

    /**
     * An explicit id keeps the serialization stream id stable across recompiles. Whether old
     * serialized Addresses still read correctly then depends only on the fields declared below.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Spelled readdressId rather than addressId, and the getter and setter keep that spelling.
     */
    private int readdressId;        // 地址ID
    private String name;            // 收货人
    private String phone;           // 手机号
    private String postcode;        // 邮政编码
    private String cityAddress;     // 城市
    private String detailAddress;   // 详细地址

    public int getReaddressId() {
        return readdressId;
    }

    public void setReaddressId(int readdressId) {
        this.readdressId = readdressId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCityAddress() {
        return cityAddress;
    }

    public void setCityAddress(String cityAddress) {
        this.cityAddress = cityAddress;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }
}
