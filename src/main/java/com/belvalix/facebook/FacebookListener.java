package com.belvalix.facebook;

/**
 * Empty defaults let a subclass override only the callbacks it needs.
 */
public abstract class FacebookListener
{
    //分享成功回调
    public void shareSuccess() {}

    //登陆成功回调
    public void loginSuccess() {}

    //Facebook Profile 改变回调
    public void profileChange(){}
}
