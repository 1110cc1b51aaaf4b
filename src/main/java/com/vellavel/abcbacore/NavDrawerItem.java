/*
 * Holds one navigation drawer row: its title, an icon resource id and a show-notify flag.
 * FragmentDrawer uses the no-argument constructor and then sets the title, and the icon only for
 * non-empty titles, so an unset icon stays 0.
 */
package com.vellavel.abcbacore;

public class NavDrawerItem {

    private boolean _showNotify;
    private String _title;
    private int _id;
    private int _iconRes;


    public NavDrawerItem() {

    }

    public NavDrawerItem(boolean showNotify, String title) {
        _showNotify = showNotify;
        _title = title;
    }

    public boolean isShowNotify() {
        return _showNotify;
    }

    public void setShowNotify(boolean showNotify) {
        _showNotify = showNotify;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public void setIcon(int iconRes) {
        _iconRes = iconRes;
    }

    public int getIcon() {
        return _iconRes;
    }
}
