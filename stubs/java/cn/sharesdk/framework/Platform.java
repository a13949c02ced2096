// Stand-in for ShareSDK's Platform (not served by any registry here). A platform's client is valid
// when its app is installed; share completes through the listener with the fields it was given,
// or reports an error when the client is not valid. No share sheet or network is involved.
package cn.sharesdk.framework;

import android.content.pm.PackageManager;

import com.mob.MobSDK;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_SHARE = 9;

    private final String name;
    /** The package of the platform's own app. */
    private final String clientPackage;
    private PlatformActionListener platformActionListener;

    protected Platform(String name, String clientPackage) {
        this.name = name;
        this.clientPackage = clientPackage;
    }

    public String getName() {
        return name;
    }

    public boolean isClientValid() {
        try {
            MobSDK.getContext().getPackageManager().getPackageInfo(clientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public PlatformActionListener getPlatformActionListener() {
        return platformActionListener;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.platformActionListener = listener;
    }

    public void share(ShareParams params) {
        // With no listener set, this stub shares nothing; ShareSDK's Platform still carries out
        // the share without one.
        if (platformActionListener == null) {
            return;
        }
        if (isClientValid()) {
            platformActionListener.onComplete(this, ACTION_SHARE, new HashMap<>(params.values));
        } else {
            platformActionListener.onError(this, ACTION_SHARE,
                    new IllegalStateException(getName() + " client is not installed"));
        }
    }

    /** The fields of one share, kept by name. */
    public static class ShareParams {
        final HashMap<String, Object> values = new HashMap<>();

        private Object get(String key, Object fallback) {
            Object value = values.get(key);
            return value == null ? fallback : value;
        }

        public int getShareType() {
            return (Integer) get("shareType", 0);
        }

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }

        public String getTitle() {
            return (String) values.get("title");
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public String getText() {
            return (String) values.get("text");
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public String getUrl() {
            return (String) values.get("url");
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public String getWxUserName() {
            return (String) values.get("wxUserName");
        }

        public void setWxUserName(String wxUserName) {
            values.put("wxUserName", wxUserName);
        }

        public String getWxPath() {
            return (String) values.get("wxPath");
        }

        public void setWxPath(String wxPath) {
            values.put("wxPath", wxPath);
        }

        public int getWxMiniProgramType() {
            return (Integer) get("wxMiniProgramType", 0);
        }

        public void setWxMiniProgramType(int wxMiniProgramType) {
            values.put("wxMiniProgramType", wxMiniProgramType);
        }

        public String getImageUrl() {
            return (String) values.get("imageUrl");
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public String getImagePath() {
            return (String) values.get("imagePath");
        }

        public void setImagePath(String imagePath) {
            values.put("imagePath", imagePath);
        }
    }
}
