/*
 * Data holder for one goods category. Id and name have getters, while the description can only be
 * set.
 */
package com.gardadex.app.jiajianbao.Constant;

/**
 * 商品分类
 */
public class Classification {

    private int comTypeId;          // 分类ID
    private String comTypeName;     // 分类名
    private String comTypeCon;      // 分类说明

    public int getComTypeId() {
        return comTypeId;
    }

    public void setComTypeId(int comTypeId) {
        this.comTypeId = comTypeId;
    }

    public String getComTypeName() {
        return comTypeName;
    }

    public void setComTypeName(String comTypeName) {
        this.comTypeName = comTypeName;
    }

    public void setComTypeCon(String comTypeCon) {
        this.comTypeCon = comTypeCon;
    }
}
