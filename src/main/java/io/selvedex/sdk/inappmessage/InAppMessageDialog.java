package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;

/**
 * The dialog an in-app message is shown in, on the host activity.
 */
public final class InAppMessageDialog extends Dialog {
    public InAppMessageDialog(Activity activity) {
        super(activity);
    }

    public InAppMessageDialog(Activity activity, int theme) {
        super(activity, theme);
    }
}
