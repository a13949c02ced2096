// Stand-in for ShareSDK's WechatFavorite platform; its client is the app com.tencent.mm.
package cn.sharesdk.wechat.favorite;

import cn.sharesdk.framework.Platform;

public class WechatFavorite extends Platform {
    public static final String NAME = "WechatFavorite";

    public WechatFavorite() {
        super(NAME, "com.tencent.mm");
    }
}
