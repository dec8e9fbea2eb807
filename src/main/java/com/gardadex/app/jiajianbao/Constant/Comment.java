/*
 * Data holder for one review. It links the review text and time to a nested User, while the review
 * id and order id have setters only.
 */
package com.gardadex.app.jiajianbao.Constant;

/**
 * 商品评议
 */
public class Comment {

    private int commentsId;         // 评议ID
    private String commentsCon;     // 评议内容
    private String orderId;         // 订单ID
    private String comTime;         // 评议时间
    /**
     * Reviewer details such as name and picture id are read through getUser(). The value is null
     * until setUser is called.
     */
    private User user;              // 评议人

    public void setCommentsId(int commentsId) {
        this.commentsId = commentsId;
    }

    public String getCommentsCon() {
        return commentsCon;
    }

    public void setCommentsCon(String commentsCon) {
        this.commentsCon = commentsCon;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getComTime() {
        return comTime;
    }

    public void setComTime(String comTime) {
        this.comTime = comTime;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
