/*
 * Handles calls on a dynamic proxy: an OnSupport call wraps its second argument in a SupportInfo
 * and stores it on the holder's result, and every call returns null.
 */
package com.galrotor.component.deviceinfo.support;

import android.text.TextUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/** 动态代理回调：拦截 OnSupport 调用，并保存由其第二个参数封装的结果。*/
public class SupportInvocationHandler implements InvocationHandler {

  public final SupportCallbacks.SupportCallbackHolder callbackHolder;

  public SupportInvocationHandler(SupportRegistrar registrar, SupportCallbacks.SupportCallbackHolder callbackHolder) {
    this.callbackHolder = callbackHolder;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args){
      // Matching by name alone means any OnSupport overload lands here, while all other proxied
      // methods are ignored.
      if (TextUtils.equals(method.getName(), "OnSupport")) {
          SupportInfo supportInfo = new SupportInfo(args[1]);
          ((SupportCallbacks.SupportCallbackImpl) callbackHolder).result.supportInfo = supportInfo;
      }
    return null;
  }
}
