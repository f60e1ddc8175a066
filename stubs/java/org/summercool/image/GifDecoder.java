package org.summercool.image;

/**
 * Stand-in for the GIF decoder that ImageScale was written against: read(InputStream) (0 when the
 * GIF decoded), getFrameCount(), getFrame(i) and getDelay(i), all handed on to animated-gif-lib.
 */
public class GifDecoder extends com.madgag.gif.fmsware.GifDecoder {
}
