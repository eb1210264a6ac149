/*
 * Checks the launcher's small helpers directly: which flag values count as true, and how string
 * replacement joins manifest continuation lines. It also builds a two-frame animated GIF, points
 * the splash at it through a system property, and checks that the window takes the image's size,
 * paints each frame in turn, and releases itself and its owner when closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher's rules, and its splash window (needs a display, e.g. xvfb-run).
 */
public class AppjarTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	@Test
	public void flagsTakeOneYesOrTrue()
	{
		assertTrue(Appjar.equalsTrueInSomeForm("1"));
		assertTrue(Appjar.equalsTrueInSomeForm(" YES "));
		assertTrue(Appjar.equalsTrueInSomeForm("True"));
		// Case and surrounding spaces are ignored, but only 1, yes and true count; null and other
		// words such as on give false.
		assertFalse(Appjar.equalsTrueInSomeForm(null));
		assertFalse(Appjar.equalsTrueInSomeForm("false"));
		assertFalse(Appjar.equalsTrueInSomeForm("on"));
	}

	@Test
	public void replaceJoinsManifestContinuationLines()
	{
		// Manifest lines continue on a line that starts with a space, so removing each CRLF plus
		// space rejoins ab, cd and ef into abcdef.
		assertEquals("appjar-args: -Dx=abcdef\r\n", Appjar.replace("appjar-args: -Dx=ab\r\n cd\r\n ef\r\n", "\r\n ", ""));
		assertEquals("a.b.c", Appjar.replace("a*b*c", "*", "."));
		assertEquals("abc", Appjar.replace("abc", "x", "y"));
		// A null text gives null back instead of failing.
		assertNull(Appjar.replace(null, "x", "y"));
	}

	@Test
	public void splashAnimatesTheGivenGifAtItsSizeAndCloses() throws Exception
	{
		File lGif = iFolder.newFile("two-frames.gif");
		// Writing a sequence yields an animated GIF whose two frames are plain 40 by 30 red and
		// blue images.
		ImageWriter lWriter = ImageIO.getImageWritersBySuffix("gif").next();
		ImageOutputStream lOutput = ImageIO.createImageOutputStream(lGif);
		lWriter.setOutput(lOutput);
		lWriter.prepareWriteSequence(null);
		for (Color lColor : new Color[] {Color.RED, Color.BLUE})
			lWriter.writeToSequence(new javax.imageio.IIOImage(filled(lColor), null, null), null);
		lWriter.endWriteSequence();
		lOutput.close();

		// The splash reads its image path from this property when constructed; the finally block
		// clears it so later tests see the default.
		System.setProperty("appjar.splash", lGif.getAbsolutePath());
		AppjarSplash lSplash = new AppjarSplash();
		try
		{
			assertTrue(lSplash.isVisible());
			assertEquals(40, lSplash.getWidth());
			assertEquals(30, lSplash.getHeight());
			// Both frames are painted in turn
			Set<Integer> lPainted = new HashSet<Integer>();
			// Polls for up to five seconds, every 20 ms, painting the splash onto an offscreen
			// canvas and sampling its centre pixel; two distinct colours prove the frames
			// alternate.
			for (long lEnd = System.currentTimeMillis()+5000 ; lPainted.size() < 2 && System.currentTimeMillis() < lEnd ; Thread.sleep(20))
			{
				BufferedImage lCanvas = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
				lSplash.paint(lCanvas.getGraphics());
				// The mask drops the alpha byte so only the RGB colour is compared.
				lPainted.add(lCanvas.getRGB(20, 15) & 0xffffff);
			}
			assertEquals(2, lPainted.size());
		}
		finally
		{
			System.clearProperty("appjar.splash");
			lSplash.close();
		}
		// After close neither the splash nor its owner window is displayable, so both native
		// windows were released.
		assertFalse(lSplash.isDisplayable());
		assertFalse(lSplash.getOwner().isDisplayable());
	}

	private static BufferedImage filled(Color color)
	{
		BufferedImage lImage = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics lGraphics = lImage.getGraphics();
		lGraphics.setColor(color);
		lGraphics.fillRect(0, 0, 40, 30);
		lGraphics.dispose();
		return lImage;
	}
}
