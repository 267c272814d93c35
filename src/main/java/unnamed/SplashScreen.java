/*
 * Stops sound and quits the application, paints a background (the menu image if there is one, else
 * the base battle layer), and loads a PNG image by lower-cased name.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SoundManager;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends com.ea.sdk.i
{
	protected final void a()
	{
		SoundManager.stop();
		
		SDKMIDlet.quit();
	}
	
	public final void a(Graphics g)
	{
		if (BattleScreen.getMenuBackground() != null)
		{
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on 120, 160.
			g.drawImage(BattleScreen.getMenuBackground(), 120, 160, 3);
		}
		else 
		{
			BattleScreen.drawBaseLayer(g, 0);
		}
	}
	
	public final Image a(String name)
	{
		InputStream in = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name.toLowerCase()).append(".png").toString());
		try
		{
			return Image.createImage(in);
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			try { in.close(); } catch (Exception e) {}
		}
	}
}
