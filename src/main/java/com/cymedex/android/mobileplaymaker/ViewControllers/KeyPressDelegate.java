package com.cymedex.android.mobileplaymaker.ViewControllers;

/**
 * Simple delegate for sending site key presses.
 */
public interface KeyPressDelegate {
    /**
     * Takes a site key code; nothing here limits its range.
     */
    void sendSiteKeyPress(int siteKeyCode);
}
