// Stand-in for ShareSDK's ShareSDK: looks a platform up by its NAME.
package cn.sharesdk.framework;

import cn.sharesdk.alipay.friends.Alipay;
import cn.sharesdk.alipay.moments.AlipayMoments;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public final class ShareSDK {
    private ShareSDK() {
    }

    /** A new platform object for the name, or null for an unknown one. */
    public static Platform getPlatform(String name) {
        if (name == null) {
            return null;
        }
        switch (name) {
            case Wechat.NAME: return new Wechat();
            case WechatFavorite.NAME: return new WechatFavorite();
            case WechatMoments.NAME: return new WechatMoments();
            case Alipay.NAME: return new Alipay();
            case AlipayMoments.NAME: return new AlipayMoments();
            default: return null;
        }
    }
}
