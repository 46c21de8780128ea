/*
 * Holds static tables of bundled image resource ids, plus three-value int ranges named for alpha,
 * hue, saturation, brightness and contrast.
 */
package com.torneto.scaryfaceswap;

public final class PhotoResources {

	/**
	 * In each range the first value is below the second, and the third lies between them
	 * inclusive; for example, hue has -180 and 180 around 0.
	 */
	public static final int[] alphaRange = {25, 255, 255};
	public static final int[] hueRange = {-180, 180, 0};
	public static final int[] saturationRange = {-100, 100, 0};
	public static final int[] brightnessRange = {-100, 100, 0};
	public static final int[] contrastRange = {-100, 100, 0};
	
	/**
	 * Both id arrays hold 25 entries, so any index valid in one is valid in the other; the
	 * wallpaper service indexes photoIds directly with its stored index.
	 */
	public static final int[] thumbnailIds = new int[]{
		2131034148,
		2131034162,
		2131034164,
		2131034166,
		2131034168,
		2131034170,
		2131034172,
		2131034174,
		2131034176,
		2131034129,
		2131034131,
		2131034133,
		2131034135,
		2131034137,
		2131034139,
		2131034141,
		2131034143,
		2131034145,
		2131034147,
		2131034151,
		2131034153,
		2131034155,
		2131034157,
		2131034159,
		2131034161
	};

	public static final int[] photoIds = new int[]{
		2131034127,
		2131034149,
		2131034163,
		2131034165,
		2131034167,
		2131034169,
		2131034171,
		2131034173,
		2131034175,
		2131034128,
		2131034130,
		2131034132,
		2131034134,
		2131034136,
		2131034138,
		2131034140,
		2131034142,
		2131034144,
		2131034146,
		2131034150,
		2131034152,
		2131034154,
		2131034156,
		2131034158,
		2131034160
	};
}
