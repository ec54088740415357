/*
 * Places a banner ad view into a FrameLayout on the UI thread and takes it out again. Both show()
 * and close() post their work through TGSDK's runAtUIThread, and when no container was given they
 * fall back to the activity's content frame found from the decor view. The closed flag set by
 * close() turns later show() calls into no-ops until setBannerAd clears it. close() always ends
 * with reset(), which drops the ad reference and the shown flag but keeps the view and the
 * container.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

public final class BannerContainer {
    private ITGSDKAD bannerAd;
    private FrameLayout container;
    /**
     * Default placement is full width and 200 pixels high; it is replaced only when the
     * constructor gets non-null params.
     */
    private FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200);
    private View bannerView;
    private boolean shown = false;
    /**
     * Set by close() and cleared only by setBannerAd(); show() returns early while it is true.
     */
    private boolean closed = false;

    public BannerContainer(FrameLayout container, String placement, TGBannerType type, FrameLayout.LayoutParams layoutParams, int priority) {
        this.container = container;
        if (layoutParams != null) this.layoutParams = layoutParams;
    }

    public void reset() {
        this.bannerAd = null;
        this.shown = false;
    }

    /**
     * The flag is set at once on the calling thread, so a show() called after this returns before
     * posting, even before the posted removal has run.
     */
    public void close(final Activity activity) {
        this.closed = true;
        TGSDK.getInstance().runAtUIThread(new Runnable() {
            public void run() {
                try {
                    if (BannerContainer.this.bannerAd != null) {
                        BannerContainer.this.bannerAd.closeBanner();
                    }
                    if (BannerContainer.this.bannerView != null) {
                        BannerContainer.this.bannerView.setVisibility(View.GONE);
                        if (activity != null) {
                            // With no container, the content frame is looked up the same way
                            // show() does, so the view can still be removed from it.
                            if (BannerContainer.this.container == null) {
                                View decorView = activity.getWindow().getDecorView();
                                if (decorView != null) {
                                    BannerContainer.this.container = ((FrameLayout)decorView.findViewById(android.R.id.content));
                                }
                            }
                            // Removal needs a non-null activity; with a null activity the view is
                            // only hidden and stays attached.
                            if (BannerContainer.this.container != null) BannerContainer.this.container.removeView(BannerContainer.this.bannerView);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally so the ad and shown flag are cleared even when closing or
                    // removing throws.
                    BannerContainer.this.reset();
                }
            }
        });
    }

    public void show(final Activity activity, final View view) {
        // Checked on the calling thread before posting, so the posted work itself does not recheck
        // the flag.
        if (closed) return;
        TGSDK.getInstance().runAtUIThread(new Runnable() {
            public void run() {
                try {
                    // This return leaves the whole runnable, so nothing is added without an
                    // activity.
                    if (activity == null) return;
                    if (BannerContainer.this.container == null) {
                        View decorView = activity.getWindow().getDecorView();
                        if (decorView != null) BannerContainer.this.container = (FrameLayout) decorView.findViewById(android.R.id.content);
                    }
                } catch (Exception ex) {
                    // Clearing both makes the next show() look up the content frame again.
                    BannerContainer.this.bannerView = null;
                    BannerContainer.this.container = null;
                    return;
                }

                try {
                    // The previous view is removed through this container even if its parent is
                    // another one; any failure here is ignored so the new view is still added.
                    if (BannerContainer.this.bannerView != null && BannerContainer.this.bannerView.getParent() != null) {
                        BannerContainer.this.container.removeView(BannerContainer.this.bannerView);
                    }
                } catch (Throwable e) {
                }

                try {
                    BannerContainer.this.bannerView = view;
                    // A view that an earlier close() hid is shown again.
                    view.setVisibility(View.VISIBLE);
                    // If no container could be found it is null here; the resulting exception is
                    // caught below and both fields are cleared.
                    BannerContainer.this.container.addView(view, BannerContainer.this.layoutParams);
                } catch (Exception e) {
                    BannerContainer.this.bannerView = null;
                    BannerContainer.this.container = null;
                }
            }
        });
    }

    public ITGSDKAD getBannerAd() {
        return bannerAd;
    }

    public void setBannerAd(ITGSDKAD bannerAd) {
        // Giving a new ad reopens the container, so show() works again after a close().
        this.closed = false;
        this.bannerAd = bannerAd;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public FrameLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
