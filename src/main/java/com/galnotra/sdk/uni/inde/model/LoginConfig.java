/*
 * Holds login screen settings on top of the inherited UI settings: a login type, a background
 * image asset name and whether an activation code is needed. Builder fills them, apply copies them
 * from another config, and copyToBuilder replays them into a builder, passing the optional values
 * on only where their hasSet flag is true.
 */
package com.galnotra.sdk.uni.inde.model;

/**
 * 登录配置信息
 */
public class LoginConfig extends UIConfig {
    public enum LoginType {
        TYPE_QQ,
        TYPE_WECHAT
    }

    public LoginType loginType;
    /**
     * Set only by setBackgroundImageAssetName, so an asset name that was explicitly set to null is
     * still forwarded by copyToBuilder.
     */
    public boolean hasSetBgAssetFileName = false;
    public String bgAssetFileName;
    public boolean hasSetNeedActivationCode = false;
    public boolean needActivationCode;

    protected LoginConfig() {
    }

    @Override
    public void apply(UIConfig config) {
        super.apply(config);

        // A plain UIConfig argument updates only the inherited fields; the login fields keep their
        // current values.
        if (config instanceof LoginConfig) {
            LoginConfig c = (LoginConfig) config;
            hasSetBgAssetFileName = c.hasSetBgAssetFileName;
            bgAssetFileName = c.bgAssetFileName;
            hasSetNeedActivationCode = c.hasSetNeedActivationCode;
            needActivationCode = c.needActivationCode;
            loginType = c.loginType;
        }
    }

    @Override
    public void copyToBuilder(UIConfig.Builder builder) {
        super.copyToBuilder(builder);

        if (builder instanceof LoginConfig.Builder) {
            if (hasSetBgAssetFileName) {
                ((LoginConfig.Builder) builder).setBackgroundImageAssetName(bgAssetFileName);
            }
            if (hasSetNeedActivationCode) {
                ((LoginConfig.Builder) builder).setNeedActivationCode(needActivationCode);
            }
            ((LoginConfig.Builder) builder).setLoginType(loginType);
        }
    }

    public static class Builder extends UIConfig.Builder {
        public Builder() {
            // Replaces the UIConfig made by the superclass constructor, so the inherited setters
            // and the casts in this class work on a LoginConfig.
            config = new LoginConfig();
        }

        @Override
        public Builder setIsLandscape(boolean isLandscape) {
            return (Builder) super.setIsLandscape(isLandscape);
        }

        @Override
        public Builder setAllowReverse(boolean allowReverse) {
            return (Builder) super.setAllowReverse(allowReverse);
        }

        @Override
        public Builder setBackgroundImagePath(String bgFilePath) {
            return (Builder) super.setBackgroundImagePath(bgFilePath);
        }

        public Builder setBackgroundImageAssetName(String assetFileName) {
            ((LoginConfig) config).hasSetBgAssetFileName = true;
            ((LoginConfig) config).bgAssetFileName = assetFileName;
            return this;
        }

        public Builder setNeedActivationCode(boolean need) {
            ((LoginConfig) config).hasSetNeedActivationCode = true;
            ((LoginConfig) config).needActivationCode = need;
            return this;
        }

        public Builder setLoginType(LoginType loginType) {
            ((LoginConfig) config).loginType = loginType;
            return this;
        }

        @Override
        public LoginConfig build() {
            // Returns the builder's own instance, so setter calls after build still change it.
            return (LoginConfig) config;
        }
    }
}
