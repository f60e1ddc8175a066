package com.sun.image.codec.jpeg;

/**
 * Stand-in for the removed JDK JPEG codec's encode parameters: the quality, from 0 to 1.
 */
public class JPEGEncodeParam {

	private float quality = 0.75f;

	/**
	 * forceBaseline is ignored here, while the JDK codec used it to limit the quantization tables
	 * to baseline values.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}

	public float getQuality() {
		return quality;
	}
}
