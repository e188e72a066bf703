package com.papercut.device.web;

/**
 * Marks the package of the common device web message bundle ({@code messages*.properties} in
 * this package), for lookups such as {@code Messages.getString(MessagesPackage.class, key)}.
 */
public final class MessagesPackage {

    private MessagesPackage() {
    }
}
