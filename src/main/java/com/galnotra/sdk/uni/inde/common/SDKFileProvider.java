/*
 * FileProvider subclass that turns a path or File into a content URI under an authority built from
 * the app's package name plus a fixed suffix.
 */
package com.galnotra.sdk.uni.inde.common;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 防止和应用的provider冲突
 */
public class SDKFileProvider extends FileProvider {
    public static final Uri getUriForFile(Context context, String path) {
        // A null path or context gives null instead of a URI.
        if (path == null || context == null) return null;
        return getUriForFile(context, new File(path));
    }

    public static final Uri getUriForFile(Context context, File file) {
        if (file == null || context == null) return null;
        // The authority must match the one this provider is declared with in the manifest, or
        // FileProvider cannot map the file.
        return getUriForFile(context, context.getPackageName() + ".lilith.uni.inde.sdk.provider", file);
    }
}
