// Stand-in for FinestWebView's builder (com.thefinestartist:finestwebview), not served here: opens FinestWebViewActivity.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public class FinestWebView {

    static final String EXTRA_URL = "url";
    static final String EXTRA_DATA = "data";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_TITLE = "titleDefault";
    static final String EXTRA_STATUS_BAR_COLOR = "statusBarColorRes";
    static final String EXTRA_TOOLBAR_COLOR = "toolbarColorRes";
    static final String EXTRA_TITLE_COLOR = "titleColorRes";
    static final String EXTRA_ICON_COLOR = "iconDefaultColorRes";
    static final String EXTRA_SWIPE_REFRESH = "showSwipeRefreshLayout";
    static final String EXTRA_SWIPE_REFRESH_COLOR = "swipeRefreshColorRes";
    static final String EXTRA_SUPPORT_ZOOM = "webViewSupportZoom";
    static final String EXTRA_BUILT_IN_ZOOM = "webViewBuiltInZoomControls";
    static final String EXTRA_CLOSE_ENTER = "animationCloseEnter";
    static final String EXTRA_CLOSE_EXIT = "animationCloseExit";

    public static class Builder {

        private final Activity activity;
        private final Intent intent;
        private int openEnter;
        private int openExit;

        public Builder(Activity activity) {
            this.activity = activity;
            intent = new Intent(activity, FinestWebViewActivity.class);
        }

        public Builder theme(int theme) {
            intent.putExtra(EXTRA_THEME, theme);
            return this;
        }

        public Builder titleDefault(String title) {
            intent.putExtra(EXTRA_TITLE, title);
            return this;
        }

        public Builder statusBarColorRes(int color) {
            intent.putExtra(EXTRA_STATUS_BAR_COLOR, color);
            return this;
        }

        public Builder toolbarColorRes(int color) {
            intent.putExtra(EXTRA_TOOLBAR_COLOR, color);
            return this;
        }

        public Builder titleColorRes(int color) {
            intent.putExtra(EXTRA_TITLE_COLOR, color);
            return this;
        }

        public Builder iconDefaultColorRes(int color) {
            intent.putExtra(EXTRA_ICON_COLOR, color);
            return this;
        }

        public Builder showSwipeRefreshLayout(boolean show) {
            intent.putExtra(EXTRA_SWIPE_REFRESH, show);
            return this;
        }

        public Builder swipeRefreshColorRes(int color) {
            intent.putExtra(EXTRA_SWIPE_REFRESH_COLOR, color);
            return this;
        }

        public Builder webViewSupportZoom(boolean support) {
            intent.putExtra(EXTRA_SUPPORT_ZOOM, support);
            return this;
        }

        public Builder webViewBuiltInZoomControls(boolean builtIn) {
            intent.putExtra(EXTRA_BUILT_IN_ZOOM, builtIn);
            return this;
        }

        public Builder setCustomAnimations(int openEnter, int openExit, int closeEnter, int closeExit) {
            this.openEnter = openEnter;
            this.openExit = openExit;
            intent.putExtra(EXTRA_CLOSE_ENTER, closeEnter);
            intent.putExtra(EXTRA_CLOSE_EXIT, closeExit);
            return this;
        }

        // The screen has no URL line, no menu and no load-progress bar, and the WebView keeps no app cache,
        // which is what every caller asks for (showUrl(false), showIconMenu(false), webViewAppCacheEnabled(false));
        // the styling of those parts is accepted and not used.
        public Builder showUrl(boolean show) {
            return this;
        }

        public Builder urlColorRes(int color) {
            return this;
        }

        public Builder progressBarColorRes(int color) {
            return this;
        }

        public Builder showIconMenu(boolean show) {
            return this;
        }

        public Builder menuSelector(int selector) {
            return this;
        }

        public Builder menuTextGravity(int gravity) {
            return this;
        }

        public Builder menuTextPaddingRightRes(int padding) {
            return this;
        }

        public Builder dividerHeight(int height) {
            return this;
        }

        public Builder gradientDivider(boolean gradient) {
            return this;
        }

        public Builder webViewAppCacheEnabled(boolean enabled) {
            return this;
        }

        public void show(String url) {
            intent.putExtra(EXTRA_URL, url);
            start();
        }

        public void load(String data) {
            intent.putExtra(EXTRA_DATA, data);
            start();
        }

        private void start() {
            activity.startActivity(intent);
            if (openEnter != 0 || openExit != 0) {
                activity.overridePendingTransition(openEnter, openExit);
            }
        }
    }
}
