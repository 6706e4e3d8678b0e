package com.dordanor.SideMenu;

/**
 * What a side-menu page can ask of the side menu that hosts it.
 */
public interface SideMenuCallbacks {
    /**
     * Closes the whole side menu.
     */
    void dismiss();
}
