package cn.drarito.mobile.tv.utils;

/**
 * Final with no members: it cannot be subclassed and holds nothing.
 */
public final class PlaceholderUtils {
}
