package com.galrotor.component.deviceinfo.support;

/** Where the device-id SDK's support callback leaves its result. */
public class SupportCallbacks {

    public interface SupportCallbackHolder {
    }

    public static class SupportCallbackImpl implements SupportCallbackHolder {
        public final Result result = new Result();
    }

    public static class Result {
        /** null until the SDK has called OnSupport. */
        public volatile SupportInfo supportInfo;
    }
}
