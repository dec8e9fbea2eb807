/*
 * Data holder for a user. Every field except userId has both a getter and a setter, so userId
 * cannot be read back here.
 */
package com.gardadex.app.jiajianbao.Constant;

/**
 * 用户
 */
public class User {

    private String userName;        // 用户名
    /**
     * Holds a picture id rather than image data, in the same way that Good holds its picture ids.
     */
    private String userPic;         // 头像图片ID
    private String phone;           // 手机号
    private String userId;          // 用户ID
    /**
     * Rank and integral are plain ints, and nothing in this class checks their range.
     */
    private int rank;               // 等级
    private int integral;           // 积分

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }
}
