package com.papercut.server.lang.helper;

/**
 * Locates web content, including content customised by the administrator.
 */
public interface WebContentUtil {

    boolean fileExistsInWebDir(String path);

    boolean isCustomWebPath(String path);

    String getRelativeWebPath(String path);

    String getCustomResourcePath(String path);
}
