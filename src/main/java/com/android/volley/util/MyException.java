/*
 * Checked exception that carries a message and the original cause of a failed enqueue.
 */
package com.android.volley.util;

/**
 * 网络请求无法加入请求队列时抛出的异常
 */
public class MyException extends Exception {

    public MyException(String message, Throwable cause) {
        super(message, cause);
    }
}
