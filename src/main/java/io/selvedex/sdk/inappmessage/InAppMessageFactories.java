package io.selvedex.sdk.inappmessage;

/**
 * The factory for each message type. Full-screen and modal messages are drawn alike, by the
 * full-screen layouts.
 */
public final class InAppMessageFactories {
    public final InAppMessageFactory fullScreenFactory;
    public final InAppMessageFactory modalFactory;
    public final InAppMessageFactory stickyBannerFactory;

    public InAppMessageFactories(InAppMessageImageLoader imageLoader) {
        fullScreenFactory = new ModalMessageViewFactory(imageLoader);
        modalFactory = fullScreenFactory;
        stickyBannerFactory = new StickyBannerViewFactory(imageLoader);
    }
}
