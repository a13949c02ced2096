// Stand-in for ShareSDK's AlipayMoments platform; its client is the app com.eg.android.AlipayGphone.
package cn.sharesdk.alipay.moments;

import cn.sharesdk.framework.Platform;

public class AlipayMoments extends Platform {
    public static final String NAME = "AlipayMoments";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String getClientPackage() {
        return "com.eg.android.AlipayGphone";
    }
}
