/*
 * Checks how InAppMessageImageLoader stores an in-app API response and picks a message for a
 * trigger. storedLoader builds a loader from the response.json resource, with its image URL
 * pointed at a temporary PNG; both tests start from it. The first test follows selection through
 * priority, per-session caps, expiry and the don't-show-today mark. It reopens caps by resetting
 * the CurrentFrequency table directly. The second checks that a response without a message list
 * keeps the stored messages. A new list replaces them and their image files.
 */
package io.selvedex.sdk.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import io.selvedex.sdk.TestStores;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageStoreTest {

    /** A loader holding response.json, where the portrait image of "welcome" is a PNG file. */
    static InAppMessageImageLoader storedLoader(DataRegistry registry) throws Exception {
        // A 4 by 2 PNG is written so the image URL points at a real file the loader can read.
        File png = File.createTempFile("inapp", ".png");
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        String response;
        try (InputStream in = InAppMessageStoreTest.class.getResourceAsStream("response.json")) {
            response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        InAppMessageImageLoader loader = new InAppMessageImageLoader(RuntimeEnvironment.getApplication(), registry);
        // Every IMAGE_URL placeholder in the resource is replaced by the PNG's file URI before the
        // response is stored.
        loader.insertApiResponse(response.replace("IMAGE_URL", png.toURI().toString()));
        return loader;
    }

    @Test
    public void aTriggerSelectsTheFirstShowableMessageByPriorityWithinItsCaps() throws Exception {
        DataRegistry registry = TestStores.registry();
        InAppMessageImageLoader loader = storedLoader(registry);
        // Storing the response also records its checksum, its expiry minutes and a response time
        // in the registry.
        assertEquals("sum-1", registry.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null));
        assertEquals(30, registry.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1));
        assertTrue(registry.getLong(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1) > 0);

        // With false as the second argument no message is returned, and an unknown trigger gets
        // none either.
        assertNull(loader.getInAppMessage("purchase", false));
        assertNull(loader.getInAppMessage("other", true));
        InAppMessage welcome = loader.getInAppMessage("purchase", true);
        assertEquals("welcome", welcome.campaignId);
        assertEquals("Hello", welcome.titleText);
        assertEquals(2, welcome.buttonCount);
        assertEquals("https://example.com/sale", welcome.getButtonActionUrl(1));
        assertNotNull(welcome.portraitImage);
        // The portrait image is present but not yet downloaded; loadImageData then reports
        // IS_DOWNLOADED as true.
        assertFalse(welcome.isPortraitImageDownloaded());
        assertEquals("close", welcome.getImageClickActionType());
        assertEquals(Boolean.TRUE, loader.loadImageData("welcome", "portrait", false)
                .get(InAppMessageFactory.MessageImageKey.IS_DOWNLOADED.label));

        // per_session 1: the next purchase gets the banner; "view" passes over the expired message
        assertEquals("banner", loader.getInAppMessage("purchase", true).campaignId);
        assertEquals("banner", loader.getInAppMessage("view", true).campaignId);
        ContentValues reset = new ContentValues();
        reset.put("CurrentFrequencyCapPerSession", 0);
        // Setting CurrentFrequencyCapPerSession to 0 on every row undoes the session count, so
        // welcome can be chosen again.
        loader.dbHelper.getWritableDatabase().update("CurrentFrequency", reset, null, null);
        assertEquals("welcome", loader.getInAppMessage("purchase", true).campaignId);
        loader.dbHelper.getWritableDatabase().update("CurrentFrequency", reset, null, null);
        long now = System.currentTimeMillis();
        // The day is the short English weekday name of now. The time is now plus the zone's raw
        // offset, which gives local wall-clock milliseconds without daylight saving.
        loader.setDontShowToday("welcome", new SimpleDateFormat("EE", Locale.ENGLISH).format(now),
                now + TimeZone.getDefault().getRawOffset());
        // Once marked for today, welcome is skipped even though its cap was reset, and banner is
        // chosen.
        assertEquals("banner", loader.getInAppMessage("purchase", true).campaignId);
    }

    @Test
    public void aResponseWithoutMessagesKeepsTheStoredOnesAndANewListReplacesThem() throws Exception {
        DataRegistry registry = TestStores.registry();
        InAppMessageImageLoader loader = storedLoader(registry);
        assertNotNull(loader.loadImageData("welcome", "portrait", true));
        // A response with no in_app_messages key keeps welcome but still takes the new expiry of
        // 60 minutes.
        loader.insertApiResponse("{\"checksum\":\"sum-1\",\"minutes_to_expiry\":60}");
        assertEquals("welcome", loader.getInAppMessage("purchase", true).campaignId);
        assertEquals(60, registry.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1));

        // An empty list replaces the stored messages and the checksum.
        loader.insertApiResponse("{\"checksum\":\"sum-2\",\"minutes_to_expiry\":60,\"in_app_messages\":[]}");
        assertNull(loader.getInAppMessage("view", true));
        assertEquals("sum-2", registry.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null));
        // After the replacement, no file with the selvedex_inapp_ prefix is left among the app's
        // files.
        for (String file : RuntimeEnvironment.getApplication().fileList()) {
            assertFalse(file.startsWith("selvedex_inapp_"));
        }
    }
}
