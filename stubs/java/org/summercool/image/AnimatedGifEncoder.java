package org.summercool.image;

/**
 * Stand-in for the animated GIF encoder that ImageScale was written against: start, setRepeat,
 * setDelay, addFrame and finish, all handed on to animated-gif-lib.
 */
public class AnimatedGifEncoder extends com.madgag.gif.fmsware.AnimatedGifEncoder {
}
