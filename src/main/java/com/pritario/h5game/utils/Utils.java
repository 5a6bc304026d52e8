/*
 * Takes the extension from the last path segment of a URL, without its query or fragment.
 */
package com.pritario.h5game.utils;

public class Utils {

    // 小写的文件扩展名,忽略查询参数和片段;没有时返回""
    public static String getFileExtensionFromUrl(String url) {
        if (url == null) return "";
        int end = url.length();
        int fragment = url.indexOf('#');
        if (fragment >= 0) end = fragment;
        int query = url.indexOf('?');
        // A '?' after the '#' is part of the fragment and is ignored.
        if (query >= 0 && query < end) end = query;
        String path = url.substring(0, end);
        // Taking only the last segment keeps a dot in a directory, as in a.b/IMG, from counting.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
