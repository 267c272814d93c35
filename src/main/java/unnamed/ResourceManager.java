/*
 * Turns numeric ids into paths through ResourceIndex.resourcePaths to load images and open
 * streams, and reads the pose-animation table.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceManager implements Tables, ResourceIndex, Permutations, SoundData, LookupTables, Timings, FrameTable
{
	public ResourceManager()
	{
		this("");
	}

	public ResourceManager( String resGroupPath) 
	{
	}

	public static Image loadImage(int resID)
	{
		// Any failure is logged and gives null.
		try
		{
			return Image.createImage(ResourceIndex.resourcePaths[resID]);
		}
		catch(Throwable t)
		{
			System.out.println("Exception in loadImage: "+ResourceIndex.resourcePaths[resID]);
			t.printStackTrace();
			return null;
		}
	}

	public final InputStream openResource(int resID)
	{
		return getClass().getResourceAsStream(ResourceIndex.resourcePaths[resID]);
	}

   public static short readTable(int pose, int direction)
    {
		// Eight direction slots per pose; e.g. pose 2, direction 3 reads entry 19.
		return FrameTable.poseAnimations[(pose << 3) + direction];
	}
}
