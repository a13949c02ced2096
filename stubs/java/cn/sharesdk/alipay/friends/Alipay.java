// Stand-in for ShareSDK's Alipay platform; its client is the app com.eg.android.AlipayGphone.
package cn.sharesdk.alipay.friends;

import cn.sharesdk.framework.Platform;

public class Alipay extends Platform {
    public static final String NAME = "Alipay";

    public Alipay() {
        super(NAME, "com.eg.android.AlipayGphone");
    }
}
