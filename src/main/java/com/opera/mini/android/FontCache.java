/*
 * Supplies the renderer's fonts, created by TextMetrics and reused through a weakly held table.
 * Construction picks a screen class from the display metrics AppInfoProvider set up, scales three
 * base pixel sizes to the screen's shorter side and copies them into the static small, medium and
 * large sizes that getSize and getDefaultFont use. getElements builds the full set over all sizes,
 * styles and three types, then pads bold and italic fonts by a pixel or two to the height of their
 * size class. Sizes, cache and screen class are static, so every instance shares them.
 */
package com.opera.mini.android;

import com.opera.mini.Application;
import com.opera.mini.AppUtils;
import com.opera.mini.Font;
import com.opera.mini.FontSource;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton cache of fonts keyed by packed type, style, size and guess flag. WeakReferences let
 * entries drop once nothing else holds them.
 */
public final class FontCache implements FontSource {
	
	/**
	 * Lazy and unsynchronized; the constructor reads screen metrics through screenClass().
	 */
	public static FontCache getInstance() {
		if (instance == null) {
			instance = new FontCache();
		}
		return instance;
	}
	
	private static FontCache instance = null;
	
	private FontCache() {
		sizes = new int[3];
		// screenClass only returns 0 to 4; TV keeps fixed sizes, every other class scales from its
		// base side, e.g. a normal screen with a 320 px shorter side keeps 15, 19, 23 unchanged.
		switch (screenClass()) {
		case SCREEN_SMALL:
			computeSizes(240, 13, 15, 18);
			break;
		case SCREEN_NORMAL:
			computeSizes(320, 15, 19, 23);
			break;
		case SCREEN_LARGE:
			computeSizes(480, 24, 28, 35);
			break;
		case SCREEN_XLARGE:
			computeSizes(640, 30, 35, 41);
			break;
		case SCREEN_GOOGLETV:
			sizes[0] = 19;
			sizes[1] = 23;
			sizes[2] = 29;
			break;
		default:
		}
		// Static fields, so the latest instance's sizes apply to every static caller.
		largeSize = sizes[2];
		mediumSize = sizes[1];
		smallSize = sizes[0];
	}
	
	@Override
	public final Font getDefaultFont() {
		Font e = getElement(64, 0, mediumSize, false);
		return e == null ? getElement(64, 
				0, mediumSize, false) : e;
	}

	@Override
	public final Font getFont(int type, int style, int size) {
		return getElement(type, style, size, false);
	}
	
	/**
	 * A hit still rewrites the entry and purges dead references, so every call walks the whole
	 * table.
	 */
	private synchronized Font getElement(int type, int style, int size, boolean asGuess) {
		int flags = getFlags(style, size, type, asGuess);
		Font e = null;
		// A cleared reference counts as a miss, so the font is rebuilt and stored again under the
		// same key.
		WeakReference<Font> ref = cache.get(flags);
		if (ref != null) {
			e = ref.get();
		}
		if (e == null) {
			e = TextMetrics.create(type, style, size, asGuess);
		}
		if (e != null) {
			// A null from TextMetrics is never stored, so the next call tries to create the font
			// again.
			cache.put(flags, new WeakReference<Font>(e));
			purgeCache();
		}
		return e;
	}

	/**
	 * Keys are the packed values from getFlags; values are weak, so only fonts still held
	 * elsewhere stay reachable.
	 */
	private static Hashtable<Integer, WeakReference<Font>> cache = new Hashtable<Integer, WeakReference<Font>>();

	private static void purgeCache() {
		for (Enumeration<Integer> e = cache.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();
			WeakReference<Font> ref = cache.get(key);
			if (ref != null && ref.get() == null) {
				cache.remove(key);
			}
		}
	}
	
	@Override
	public final void resetSizes() {
		// Puts the static sizes back to the values the constructor computed.
		largeSize = sizes[2];
		mediumSize = sizes[1];
		smallSize = sizes[0];
	}

	/**
	 * Maps 0, 1, 2 (anything else counts as 1) to a pixel size, then to the index of the largest
	 * entry in sizes not above it.
	 */
	public static int getSize(int size) {
		switch (size) {
		case 0:
			size = smallSize;
			break;
		case 1:
			size = mediumSize;
			break;
		case 2:
			size = largeSize;
			break;
		default:
			size = mediumSize;
		}
		return indexFor(size);
	}

	private static int getFlags(int style, int size, int type, boolean asGuess) {
		// Bit 0 is asGuess, bits 1-2 style, 3-9 size, 10 and up type. E.g. type 64, size 20, style
		// 1 gives 65536 + 160 + 2 = 65698. Style above 3 or size above 127 spills into the next
		// field.
		int flags = (type << 10) | (size << 3) | (style << 1);
		if (asGuess) {
			flags |= 0x01;
		}
		return flags;
	}

	/**
	 * Defaults in effect until the constructor overwrites them from sizes.
	 */
	static int smallSize = 16;
	private static int mediumSize = 20;
	static int largeSize = 26;
	/**
	 * Three entries, small to large, allocated by the constructor; getSize and indexFor read it
	 * statically.
	 */
	private static int[] sizes;

	private static void computeSizes(float baseSide, int small, int medium,
			int large) {
		int shorterSide = Math.min(Application.platform.getScreenWidth(), Application
				.platform.getScreenHeight());
		// Shorter sides above 720 px get fixed sizes instead of scaled ones.
		if (shorterSide > 720) {
			sizes[0] = 32;
			sizes[1] = 36;
			sizes[2] = 42;
		} else {
			sizes[0] = scaleSize(shorterSide, baseSide, small);
			sizes[1] = scaleSize(shorterSide, baseSide, medium);
			sizes[2] = scaleSize(shorterSide, baseSide, large);
		}
	}

	private static int scaleSize(int shorterSide, float baseSide,
			int baseSize) {
		// E.g. shorter side 360, base 320, medium 15: 5400 / 320 = 16.875, rounded to 17.
		return Math.round((shorterSide * baseSize) / baseSide);
	}

	/**
	 * Scans from the largest entry; returns 0 when size is below all of them. E.g. sizes
	 * {15,19,23}, size 20 gives 1.
	 */
	private static int indexFor(int size) {
		int smallerIndex = 0;
		// Walks from index 2 down to 0 and stops at the first entry not above size.
		for (int i = sizes.length; i > 0; i--) {
			if (sizes[i - 1] <= size) {
				smallerIndex = i - 1;
				break;
			}
		}
		return smallerIndex;
	}

	/**
	 * Largest height gap, in pixels, that getElements closes by padding.
	 */
	private static int maxGap = 2;
	
	public final Font[] getElements() {
		int styles = 4;
		int types = 3;
		// At most 3 sizes x 4 styles x 3 types = 36; filled as types 64, 128, 32, each with styles
		// 0, 2, 1, 3.
		Font[] elements = new Font[sizes.length * styles * types];
		int idx = collectType(elements, 0, 64);
		idx = collectType(elements, idx, 128);
		idx = collectType(elements, idx, 32);
		// pad styled elements up to the height of their size class
		int[] heights = new int[sizes.length];
		// Reference heights per size class come from the first sizes.length collected elements.
		for (int i = 0; i < heights.length; i++) {
			// When all three plain type 64 fonts were created, these are them, one per size in
			// ascending order.
			heights[i] = elements[i].getHeight();
		}
		for (int j = 0; j < idx; ++j) {
			if (elements[j].isBold() || (elements[j].isItalic())) {
				int height = elements[j].getHeight();
				int fontSz = (int) ((TextMetrics) elements[j]).getPaint()
						.getTextSize();
				// The font's own text size picks its size class, e.g. text size 20 with sizes
				// {15,19,23} compares against the class-1 height.
				int desiredHeight = heights[indexFor(fontSz)];
				int padding = desiredHeight - height;
				// Only gaps of 1 to maxGap px are padded; anything else gets 0.
				if ((padding <= 0) || (padding > maxGap)) {
					// E.g. reference height 25 and styled height 24 adds 1 px; a 3 px gap or a
					// taller styled font adds nothing.
					padding = 0;
				}
				((TextMetrics) elements[j]).addLineHeight(padding);
			}
		}
		// Trims to the elements actually collected.
		if (idx < elements.length) {
			Font[] shortElements = new Font[idx];
			System.arraycopy(elements, 0, shortElements, 0, idx);
			elements = shortElements;
		}
		return elements;
	}

	private int collectType(Font[] elements, int idx, int type) {
		// Styles 0 and 2 come first, then 1 and 3, because collectWithFlags adds the italic bit 2
		// to each.
		idx = collectWithFlags(elements, idx, type, 0);
		idx = collectWithFlags(elements, idx, type, 1);
		return idx;
	}

	private int collectWithFlags(Font[] elements, int idx, int type,
			int flags) {
		idx = collectElements(elements, idx, type, flags);
		idx = collectElements(elements, idx, type, flags | 2);
		return idx;
	}

	private int collectElements(Font[] elements, int idx, int type,
			int flags) {
		int currentFlags;
		boolean bold, italics;
		for (int i = 0, n = sizes.length; i < n; ++i) {
			// asGuess true keeps these entries apart in the cache from fonts getFont asks for with
			// the same style and size.
			Font e = getElement(type, flags, sizes[i], true);
			if (e != null) {
				// Elements whose real bold or italic state differs from the requested flags are
				// skipped.
				bold = ((TextMetrics) e).isBold();
				italics = ((TextMetrics) e).isItalic();
				currentFlags = (bold ? 1 : 0)
						| (italics ? 2 : 0);
			} else {
				currentFlags = flags;
			}
			if (e != null) {
				if (currentFlags == flags) {
					elements[idx++] = e;
				}
			}
		}
		return idx;
	}

	/**
	 * Percent scale per screen class (rows) and desired size 0 to 2 (columns); e.g. a large screen
	 * scales every size to 67.
	 */
	private static final int[][] dimensionTable = {
		{100, 100, 100}, {100, 100, 100}, {67, 67, 67}, {50, 50, 50}, {72, 60, 54}
	};

	@Override
	public final int getScale(int desiredSize) {
		// Rows follow screen class order; desiredSize must be 0 to 2.
		return dimensionTable[screenClass()][desiredSize];
	}

	private static int screenClass() {
		// TV is forced to class 4 on every call; otherwise the class is computed once, and
		// smallScreenMode is only checked then.
		if (Application.platform.isTelevision()) {
			screenClass = SCREEN_GOOGLETV;
		}
		if (screenClass == -1) {
			int realScreenWidth = Math.min(AppInfoProvider.displayMetrics.widthPixels, 
					AppInfoProvider.displayMetrics.heightPixels);
			// E.g. a 360 px shorter side is normal and 480 is large; smallScreenMode forces small
			// whatever the width.
			if (realScreenWidth < 300 || AppUtils.smallScreenMode) {
				screenClass = SCREEN_SMALL;
			} else if (realScreenWidth < 440) {
				screenClass = SCREEN_NORMAL;
			} else if (realScreenWidth < 600) {
				screenClass = SCREEN_LARGE;
			} else {
				screenClass = SCREEN_XLARGE;
			}
		}
		return screenClass;
	}

	private final static int SCREEN_SMALL = 0;

	private final static int SCREEN_NORMAL = 1;

	private final static int SCREEN_LARGE = 2;

	private final static int SCREEN_XLARGE = 3;

	private final static int SCREEN_GOOGLETV = 4;

	private static int screenClass = -1;
	
}
