/*
 * Builds and fully starts MineFinder under Robolectric with the DeviceHost shadow, then draws its
 * whole window into a bitmap and writes that bitmap out as a PNG. The sounds are registered first,
 * because the activity starts its music during setup.
 */
package com.telvilio.minefinder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric, as the host, starts MineFinder as Android would and its
 * screen is saved as target/minefinder.png. Run: mvn -B test -Dtest=MineFinderStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineFinderStart
{
	@Test
	public void start() throws Exception
	{
		DeviceHost.registerSounds();
		MineFinder activity = Robolectric.buildActivity(MineFinder.class).setup().get();

		// setup() has already laid the window out, so the decor view has a non-zero width and
		// height here; NATIVE graphics mode is what makes draw put real pixels into the bitmap.
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which under Maven is the project folder,
		// and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/minefinder.png"))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
