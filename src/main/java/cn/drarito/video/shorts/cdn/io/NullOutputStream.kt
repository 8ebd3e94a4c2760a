/*
 * Output stream that discards every byte written to it.
 */
package cn.drarito.video.shorts.cdn.io

import java.io.OutputStream

class NullOutputStream : OutputStream() {
    override fun write(b: Int) {
        // Do nothing
    }
}
