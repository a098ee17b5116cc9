package com.renvirix.ShreeKrishnaRingtones.utils;

/**
 * One promoted app: its icon file on the server, its title and the URL a tap opens.
 */
public class AppItem {

    public String icon;
    public String title;
    public String url;

    public AppItem(String icon, String title, String url) {
        this.icon = icon;
        this.title = title;
        this.url = url;
    }
}
