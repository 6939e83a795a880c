/*
 * Holds UI settings shared by screens: landscape orientation, whether 180-degree rotation is
 * allowed, and a background image path. Each value has a hasSet flag that Builder raises, so
 * copyToBuilder replays only explicitly set values, while apply copies flags and values alike from
 * another config.
 */
package com.galnotra.sdk.uni.inde.model;

/**
 * UI 配置信息
 */
public class UIConfig {
    /**
     * Each hasSet flag records that a setter ran, which tells an explicit false or null apart from
     * a value that was never set.
     */
    public boolean hasSetIsLandscape = false;
    public boolean isLandscape;

    /**
     * 界面自适应时是否允许屏幕旋转180
     */
    public boolean hasSetAllowReverse = false;
    public boolean allowReverse = false;

    public boolean hasSetBgFilePath = false;
    public String bgFilePath;

    protected UIConfig() {
    }

    /**
     * 更新配置信息为特定 config 的内容
     */
    public void apply(UIConfig config) {
        // A null config leaves this one unchanged; otherwise every flag and value is overwritten,
        // unset ones included.
        if (config != null) {
            hasSetIsLandscape = config.hasSetIsLandscape;
            isLandscape = config.isLandscape;
            hasSetAllowReverse = config.hasSetAllowReverse;
            allowReverse = config.allowReverse;
            hasSetBgFilePath = config.hasSetBgFilePath;
            bgFilePath = config.bgFilePath;
        }
    }

    /**
     * 将当前配置信息复制到指定的 Builder 对象
     */
    public void copyToBuilder(Builder builder) {
        if (builder != null) {
            if (hasSetIsLandscape) {
                builder.setIsLandscape(isLandscape);
            }

            if (hasSetAllowReverse) {
                builder.setAllowReverse(allowReverse);
            }

            if (hasSetBgFilePath) {
                builder.setBackgroundImagePath(bgFilePath);
            }
        }
    }


    /**
     * UI 配置信息的 Builder
     */
    public static class Builder {

        /**
         * Protected so subclass builders can replace it with their own config type in their
         * constructors.
         */
        protected UIConfig config;

        public Builder() {
            config = new UIConfig();
        }

        /**
         * 设置是否为横屏
         */
        public Builder setIsLandscape(boolean isLandscape) {
            config.hasSetIsLandscape = true;
            config.isLandscape = isLandscape;
            return this;
        }

        /**
         * 界面自适应时是否允许屏幕旋转180
         */
        public Builder setAllowReverse(boolean reverse) {
            config.hasSetAllowReverse = true;
            config.allowReverse = reverse;
            return this;
        }

        /**
         * 设置 UI 的背景图片地址
         */
        public Builder setBackgroundImagePath(String bgFilePath) {
            config.hasSetBgFilePath = true;
            config.bgFilePath = bgFilePath;
            return this;
        }

        public UIConfig build() {
            // Returns the builder's own config, so later setter calls still change it.
            return config;
        }
    }
}
