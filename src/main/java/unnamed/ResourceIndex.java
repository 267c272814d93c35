package unnamed;

/** The shooter's resource table: the path of each resource id, its size, and the sprite images to preload. */
public interface ResourceIndex
{
	String[] resourcePaths = {
		"/moh/0.bin", "/moh/1.bin", "/moh/2.png", "/moh/3.txt", "/moh/4.bin", "/moh/5.png", "/moh/6.png", "/moh/7.png",
		null, null, null, "/moh/11.bin", "/moh/12.bin", "/moh/13.png", "/moh/14.bin", "/moh/15.png",
		"/moh/16.bin", "/moh/17.png", "/moh/18.bin", "/moh/19.png", "/moh/20.bin", "/moh/21.bin", "/moh/22.bin", "/moh/23.bin",
		"/moh/24.bin", "/moh/25.bin", "/moh/26.bin", "/moh/27.bin", "/moh/28.bin", "/moh/29.mid", "/moh/30.mid", "/moh/31.mid",
		"/moh/32.mid", "/moh/33.mid", "/moh/34.mid", "/moh/35.mid", "/moh/36.mid", "/moh/37.mid", "/moh/38.mid", "/moh/39.mid",
		"/moh/40.mid", "/moh/41.mid", "/moh/42.mid", null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, "/moh/187.png", "/moh/188.png", "/moh/189.png", "/moh/190.png"
	};

	/** Byte sizes; only the palette's (id 1) is read. */
	int[] resourceSizes = {101493, 96};

	/** Pairs (image id, load mask): 0x8000000 loads with the menus, other bits with the missions whose mask they share. */
	int[] entries = {6, 0x8000000, 7, 0xFFFF};
}
