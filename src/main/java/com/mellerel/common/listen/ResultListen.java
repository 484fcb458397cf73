/*
 * Two-outcome callback; every result, success or failure, arrives as a single String, often JSON.
 */
package com.mellerel.common.listen;

/**
 * 登录、支付、注销与渠道自定义方法的结果回调
 */
public interface ResultListen {

    void success(String result);

    void defeat(String result);
}
