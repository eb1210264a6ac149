/*
 * Shows a window without decorations containing the splash image, taken from the file named by
 * appjar.splash or else from the AppjarSplash.gif resource next to this class. GIFs are read frame
 * by frame and cycled by a daemon timer every 100 ms, which advances the index and repaints. Other
 * images are drawn as a single frame, and with no image a 'Starting...' label is shown. The window
 * appears on construction and stays until close is called.
 */
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Label;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.IIOImage;

public class AppjarSplash extends Window
{
    AppjarSplash() throws HeadlessException
    {
    	// A Window needs an owner; this hidden Frame is disposed in close.
    	super(new Frame());
    
        // Find image
        InputStream lImageInputStream = null;
        boolean lIsGif = false;
        
       	String lSplash = System.getProperty("appjar.splash");
       	if (lSplash != null && lSplash.length()>=0)
       	{
       		File lFile = new File(lSplash);
       		try
       		{
       			lImageInputStream = new FileInputStream(lFile);
       			// Only a name ending in .gif selects the frame-by-frame reader.
       			lIsGif = lFile.getName().endsWith(".gif");
       		}
       		catch(FileNotFoundException e)
       		{
       			// If the splash file cannot be read, the default is used
	    		System.out.println("APPJAR SPLASH: cannot read file "+lFile.getAbsolutePath());
       		}
       	}
       	if (lImageInputStream == null)
       	{
       		lImageInputStream = AppjarSplash.class.getResourceAsStream("AppjarSplash.gif");
       		lIsGif = true;
       	}
       	
        if (lImageInputStream != null)
        {
		    try
		    {
		        if (!lIsGif)
		        {
		            iBufferedImage = javax.imageio.ImageIO.read(lImageInputStream);
		        }
		        else
		        {
			        // The first GIF reader found is used; readAll returns one image per frame.
			        javax.imageio.ImageReader lImageReader = javax.imageio.ImageIO.getImageReadersBySuffix("gif").next();
			        lImageReader.setInput(javax.imageio.ImageIO.createImageInputStream(lImageInputStream));
			        Iterator<IIOImage> lIIOImageIter = lImageReader.readAll(null);
			        while (lIIOImageIter.hasNext())
			        {
			        	IIOImage lIIOImage = lIIOImageIter.next();
			            iImages.add((BufferedImage)lIIOImage.getRenderedImage());
			        }
			        // The first frame sets the window size.
			        iBufferedImage = iImages.get(0);
		        }
		    }
		    catch(java.io.IOException e)
		    {
		    	System.out.println("APPJAR SPLASH: cannot read image "+e.getMessage());
		    }
        }
        
        // Set size to image size. If no image, then make some text
        if (iBufferedImage != null)
    		setSize(iBufferedImage.getWidth()+2*cMargin, iBufferedImage.getHeight()+2*cMargin);
        else
        {
            Label lLabel = new Label("Starting...");
            add(lLabel);
            pack();
        }
        
        // prepare animation
        if (iImages.size() > 0)
        {
	        // A daemon timer cannot keep the JVM alive. The first tick comes after 100 ms, and the
	        // index wraps from the last frame back to 0.
	        iTimer = new Timer(true);
	        iTimer.schedule(new TimerTask()
	        {
				@Override
				public void run()
				{
			        if (iImagesIdx==iImages.size()-1)
			        	iImagesIdx = 0;
			        else
			        	iImagesIdx++;
			        repaint();
				}
	        }, 100, 100);
        }
        setLocationRelativeTo(null);		// center of the screen
        toFront();
        setVisible(true);
    }
    private BufferedImage iBufferedImage = null;
    private List<BufferedImage> iImages = new ArrayList<BufferedImage>();
    /**
     * Written by the timer thread and read in paint on the AWT thread, hence volatile.
     */
    private volatile int iImagesIdx = 0;
    private Timer iTimer = null;
    /**
     * Border around the image; at 0 the window is exactly the image size.
     */
    private static int cMargin = 0;

    /**
     * Stops the animation before hiding, then frees this window and its owner Frame.
     */
    public void close()
    {
    	if (iTimer!=null)
    		iTimer.cancel();
    	setVisible(false);
		dispose();
		getOwner().dispose();  // Cancel the Frame that is created too
    }
    
    /**
     * With an image, the background is not cleared first, because the image covers the whole
     * window; this avoids flicker between frames.
     */
    public void update(Graphics g)
    {
    	if (iBufferedImage != null)
    		paint(g);
    	else
    		super.update(g);
    }
    
    /**
     * Draws the current animation frame if there is one, else the single image, else the label
     * through the default painting.
     */
    public void paint(Graphics g)
    {
    	if (iImages.size() > 0)
    		g.drawImage(iImages.get(iImagesIdx), cMargin, cMargin, this);
    	else if (iBufferedImage != null)
    		g.drawImage(iBufferedImage, cMargin, cMargin, this);
    	else
    		super.paint(g);
    }
}
