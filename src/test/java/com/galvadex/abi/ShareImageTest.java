/*
 * Checks that the native shareImage call turns a picture in the external files folder into a share
 * chooser. The chooser's send intent must carry a content URI from the SDK's file provider, and
 * the watermark is added below the picture only when its image exists.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galnotra.sdk.uni.inde.common.SDKFileProvider;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ShareImageTest extends AppTestBase {

    /**
     * Waits for the chooser started on the application, then unwraps the inner send intent and
     * returns the stream URI it carries.
     */
    private Uri shareAndGetUri(Object... args) throws Exception {
        callNative("shareImage", args);
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The file behind the provider's URI: ImageFileHelper writes it beside the external cache folder. */
    private Bitmap read(Uri uri) throws Exception {
        // The path is joined without a separator, so the file sits next to the cache folder, not
        // inside it.
        File written = new File(activity.getExternalCacheDir() + "tempImage.png");
        assertEquals(SDKFileProvider.getUriForFile(activity, written), uri);
        return BitmapFactory.decodeFile(written.getPath());
    }

    @Test
    public void localPictureIsSharedWithTheWatermarkUnderIt() throws Exception {
        launch();
        ImageIO.write(new BufferedImage(240, 100, BufferedImage.TYPE_INT_RGB), "png",
                new File(activity.getExternalFilesDir(null), "shot.png"));

        Uri uri = shareAndGetUri("shot.png");
        assertEquals("content", uri.getScheme());
        assertEquals("com.galvadex.abi.lilith.uni.inde.sdk.provider", uri.getAuthority());
        Bitmap shared = read(uri);
        assertNotNull(shared);
        // The 120x24 watermark is scaled to the picture's width: 24 * 240 / 120 = 48.
        assertEquals(240, shared.getWidth());
        assertEquals(148, shared.getHeight());

        // A second argument naming an absent watermark leaves the picture at its own height of
        // 100.
        Bitmap plain = read(shareAndGetUri("shot.png", "no_such_mark.png"));
        assertEquals(100, plain.getHeight());
    }
}
