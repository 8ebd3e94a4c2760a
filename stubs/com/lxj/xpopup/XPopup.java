/*
 * Stand-in for XPopup's com.lxj.xpopup.XPopup (com.github.li-xiaojun:XPopup 2.x, not served by any
 * registry). The app calls one Builder option under its obfuscated name R(Boolean); which option
 * it is cannot be told from the callers, and here it is taken as hasShadowBg.
 */
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BottomPopupView;

/**
 * Entry point for showing popups.
 */
public class XPopup {

    private XPopup() {
    }

    /**
     * Options for one popup, handed to it by asCustom.
     */
    public static class Builder {

        private boolean hasShadowBg = true;

        /**
         * The popup shows in its own context, so the context is not kept here.
         */
        public Builder(Context context) {
        }

        /**
         * Whether the screen behind the popup is dimmed (hasShadowBg); true by default.
         */
        public Builder R(boolean hasShadowBg) {
            this.hasShadowBg = hasShadowBg;
            return this;
        }

        /**
         * Gives the popup these options and returns it, ready for show().
         */
        public BottomPopupView asCustom(BottomPopupView popup) {
            popup.setHasShadowBg(hasShadowBg);
            return popup;
        }
    }
}
