/*
 * Subclasses FileProvider without adding or overriding anything, so it behaves as FileProvider
 * does.
 */
package cn.drarito.mobile.tv.content;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
