// Stand-in for ShareSDK's AlipayMoments platform; its client is the app com.eg.android.AlipayGphone.
package cn.sharesdk.alipay.moments;

import cn.sharesdk.framework.Platform;

public class AlipayMoments extends Platform {
    public static final String NAME = "AlipayMoments";

    public AlipayMoments() {
        super(NAME, "com.eg.android.AlipayGphone");
    }
}
