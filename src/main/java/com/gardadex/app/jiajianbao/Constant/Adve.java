/*
 * Data holder for one carousel ad. Only the link and picture id can be read back; the id and title
 * have setters only.
 */
package com.gardadex.app.jiajianbao.Constant;

/**
 * 首页轮播广告
 */
public class Adve {

    private int aid;                // 广告ID
    /**
     * The stored value lacks the scheme, so it is not a complete URL on its own.
     */
    private String hisurl;          // 点击跳转的地址（不含 http://）
    private String pictureid;       // 图片ID
    private String title;           // 标题

    public void setAid(int aid) {
        this.aid = aid;
    }

    public String getHisurl() {
        return hisurl;
    }

    public void setHisurl(String hisurl) {
        this.hisurl = hisurl;
    }

    public String getPictureid() {
        return pictureid;
    }

    public void setPictureid(String pictureid) {
        this.pictureid = pictureid;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
