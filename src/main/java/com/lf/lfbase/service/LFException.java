/*
 * Checked exception carrying only a message; Serve calls throw it on bad or missing parameters.
 */
package com.lf.lfbase.service;

/**
 * 业务异常：消息为提示文字或 "errorNNN" 错误代码。
 */
public class LFException extends Exception {
    public LFException(String message) {
        super(message);
    }
}
