package com.brirato.nicehair;

import com.brirato.vyslib.CrashlyticsHelper;

// Size limits for loading bitmaps: a fixed pixel count, and a byte budget of
// 5% of the maximum heap (at least 256 KB).
public final class BitmapLimits 
{
	public static int getMaxBitmapPixels()
	{
		int maxPixels;
		// At two bytes per pixel this is 3,920,000 bytes.
		maxPixels = 1960000;
		CrashlyticsHelper.logInt("MaxBmpPx", maxPixels);
		return maxPixels;
	}
	 
	public static int getMaxBitmapBytes()
	{
		int maxBytes;
		// For example, a 256 MB heap is 262144 KB; 5% of that is 13107.2 KB, which gives 13421772
		// bytes. Any heap under 5120 KB hits the floor of 262144 bytes.
		float maxMemoryK = (int) (Runtime.getRuntime().maxMemory() / 1024f);
		float maxMem = maxMemoryK * 0.05f;
		if (maxMem < 256f) maxMem = 256f;
		maxBytes = (int) (maxMem * 1024f);
		CrashlyticsHelper.logInt("MaxBmpBytes", maxBytes);
		return maxBytes;
	}
}
