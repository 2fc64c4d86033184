/*
 * Shows stored in-app messages in a Robolectric activity through InAppMessageFactories and
 * inspects the dialogs. The callback given to show receives the dialog when it appears and null
 * when it closes. The test collects every value in seen so it can check both. The modal case
 * checks text, button layout and dismissal by a button. The sticky banner case checks placement
 * and that a long swipe closes the banner exactly once.
 */
package io.selvedex.sdk.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.TestStores;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageDialogTest {

    /**
     * Reads the text of the TextView with the given id below view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void storedMessagesShowTheirTextAndButtonsAndACloseButtonDismisses() throws Exception {
        InAppMessageImageLoader loader = InAppMessageStoreTest.storedLoader(TestStores.registry());
        InAppMessageFactories factories = new InAppMessageFactories(loader);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<InAppMessageDialog> seen = new ArrayList<>();

        factories.modalFactory.show(activity, loader.getInAppMessage("purchase", true), seen::add);
        InAppMessageDialog modal = (InAppMessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(modal.isShowing());
        assertSame(modal, seen.get(0));
        // Taking the root view of a known child lets each lookup below search the whole dialog
        // content.
        View content = modal.findViewById(R.id.com_selvedex_inappmessage_text_layout).getRootView();
        assertEquals("Hello", text(content, R.id.com_selvedex_inappmessage_title));
        assertEquals("Welcome aboard", text(content, R.id.com_selvedex_inappmessage_body));
        // The purchase message has two buttons, so the single-button layout is hidden and the dual
        // buttons carry the labels.
        assertEquals(View.GONE, content.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single).getVisibility());
        assertEquals("Later", text(content, R.id.com_selvedex_inappmessage_fullscreen_button_dual_first));
        assertEquals("Open", text(content, R.id.com_selvedex_inappmessage_fullscreen_button_dual_second));
        ((Button) content.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first)).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(modal.isShowing());
        // Dismissal reports null as the last callback value.
        assertNull(seen.get(seen.size() - 1));

        factories.stickyBannerFactory.show(activity, loader.getInAppMessage("view", true), seen::add);
        InAppMessageDialog banner = (InAppMessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(banner.isShowing());
        assertEquals("Free shipping today", text(banner.getWindow().getDecorView(), R.id.com_selvedex_inappmessage_slideup_textview));
        // The banner window sits at the top and uses the top slide-up animation.
        assertEquals(Gravity.TOP, banner.getWindow().getAttributes().gravity);
        assertEquals(R.style.TopSlideUpAnimation, banner.getWindow().getAttributes().windowAnimations);

        // A swipe past half the width closes the banner once, however far the finger goes on.
        View decor = banner.getWindow().getDecorView();
        View.OnTouchListener swipe = shadowOf(decor).getOnTouchListener();
        // Each row holds a motion action and an x position. x jumps from 1 to 8000, past half of
        // any common screen width, while obtain keeps y at 1.
        int[][] gesture = {{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_MOVE, 2000}, {MotionEvent.ACTION_MOVE, 4000},
                {MotionEvent.ACTION_MOVE, 6000}, {MotionEvent.ACTION_MOVE, 8000}, {MotionEvent.ACTION_UP, 8000}};
        int closes = 0;
        for (int[] step : gesture) {
            swipe.onTouch(decor, MotionEvent.obtain(0, 500, step[0], step[1], 1, 0));
            ShadowLooper.idleMainLooper();
            // closes stays 0 until the banner is first seen hidden, then keeps the callback count
            // from that moment. seen already holds the modal's values, so the kept count is never
            // 0.
            closes = closes == 0 && !banner.isShowing() ? seen.size() : closes;
        }
        assertFalse(banner.isShowing());
        // The later moves and the up event add no callback value after the close.
        assertEquals(closes, seen.size());
    }
}
