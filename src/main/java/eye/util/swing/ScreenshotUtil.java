/*
 * Renders Swing components into off-screen images by painting them onto a BufferedImage's
 * Graphics2D. The images can be saved as JPEG files and placed on the system clipboard.
 * captureComponent is the main path: it paints the component and, when the static
 * includeEquitiesLabTag flag is set, adds a white caption strip with a tag line below it. It then
 * resizes the result to a preset width through ImageUtil. captureExternal writes that image to a
 * file and copies it to the clipboard only after a successful write. The capture methods return
 * ARGB images at the component's own size, and TransferableImage adapts an Image to the clipboard
 * transfer API.
 */
package eye.util.swing;

import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.ExceptionUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class ScreenshotUtil {

	
	/**
	 * Preset output widths used by captureComponent: small 400, medium 600, blog 900 and large
	 * 1200 pixels. halfAndUnscale is half the component width divided by the display scale.
	 */
	public static enum Options {
		small,
		medium,
		blog,
		large,
		halfAndUnscale;
	}

	/**
	 * Full-opacity source-over blending, used when painting in captureImage.
	 */
	private static AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

	/**
	 * Static and shared, so setting it changes every later captureComponent call.
	 */
	public static boolean includeEquitiesLabTag = false;
	
	public static BufferedImage capture(JComponent component) {
		try {
			int height = component.getHeight();
			return captureImage(component, height);
		}
		catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	/**
	 * Stacks a above b; the width comes from b alone, so a wider a is clipped. For a 100 high and
	 * b 300 high, the image is 400 high and b is drawn starting at y=100.
	 */
	public static Image capture(JComponent a, JComponent b) {
		try {
			
			int height = a.getHeight() + b.getHeight();
			int width = b.getWidth();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D)image.getGraphics();
			BufferedImage aImage = capture(a);
			BufferedImage bImage = capture(b);
			g.drawImage(aImage, 0, 0, null);
			g.drawImage(bImage, 0, a.getHeight(), null);
			return image;
		}
		catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static BufferedImage captureComponent(JComponent component, Options options) {

		int captionHeight = 0;
		Font font = Styles.Fonts.decorative;
		if (includeEquitiesLabTag) {
			// The caption strip is twice the decorative font size, so a 12-point font adds 24
			// pixels below the component.
			captionHeight = font.getSize() * 2;
		}
		int height = component.getHeight() + captionHeight;
		
		// Enforced only with assertions enabled; both height and width must exceed 50 pixels.
		assert height > 50: component + " " + height +" is not a reasonable height!";

		// Create a BufferedImage to draw the Component on.
		int type = BufferedImage.TYPE_INT_RGB ;

	    int width = component.getWidth();
        assert width > 50;
		BufferedImage image = new BufferedImage(width, height,  type);
		
		Graphics2D g = (Graphics2D)image.getGraphics();
		component.paint(g);

		int offsetX = 0;
		int offsetY = 0;

		g.setColor(Color.white);		
		// Paints the caption strip white below the component; with captionHeight 0 this fills
		// nothing.
		g.fillRect(0, component.getHeight(), component.getWidth(), captionHeight);
		
			g.setColor(ColorService.offblack);
			if (includeEquitiesLabTag) {
				// The baseline sits half a font size above the bottom edge, inside the caption
				// strip.
				g.drawString("by chartsite.example", offsetX, height - font.getSize() / 2 - offsetY);
			}
			

			// Global ImageIO setting: later image streams are buffered in memory rather than in
			// temporary files.
			ImageIO.setUseCache(false);

		// With null options the full-size image is returned unresized.
		if (options != null) {
			switch (options) {
			case large:
				width = 1200;
				break;
			case blog:
				width = 900;
				break;
			case medium:
				width = 600;
				break;
			case small:
				width = 400;
				break;
			case halfAndUnscale:
				float scale = Sizes.getScale();
				// For example, a 1600-pixel component at scale 2.0 gives 1600 / 4 = 400 pixels.
				width = (int) (width / (2 * scale));
			}
			image = ImageUtil.getUnscaledImage(image, width, -1);
		}
		return image;
		
		
	}

	
	public static void captureExternal(JComponent component, File fileName, boolean writeToClipboard) {
		captureExternal(component, fileName, null, writeToClipboard);
	}
	
	
	/**
	 * Writes first and touches the clipboard only if ImageIO reported success. A false result,
	 * meaning no writer handled the image, becomes a RuntimeException, and every exception is
	 * rethrown wrapped.
	 */
	public static void captureExternal(JComponent component, File fileName, Options options, boolean writeToClipboard) {
		try {
						
		 BufferedImage image = captureComponent(component, options);
					      
		boolean written = ImageIO.write(image,"jpg",fileName); 
		if (written && writeToClipboard) {
			writeToClipboard(image);
		}
		
	
	    if (!written) {
	      throw new RuntimeException("Failed to write " + fileName);
	    }
		}
		catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	public static void writeToClipboard(Image image) {
	    // The same object serves as both the clipboard contents and the owner.
	    TransferableImage trans = new TransferableImage( image );
	    Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
	    c.setContents( trans, trans );
	}

	private static BufferedImage captureImage(JComponent component, int height) {
		BufferedImage image = new BufferedImage(component.getWidth(), height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setComposite(composite);
		component.paint(g);
		return image;
	}
	
    private static class TransferableImage implements Transferable, ClipboardOwner {

	    Image i;

	    public TransferableImage( Image i ) {
	        this.i = i;
	    }

	    /**
	     * Only the image flavor is served, and only while the wrapped image is non-null.
	     */
	    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
	        if ( flavor.equals( DataFlavor.imageFlavor ) && i != null ) {
	            return i;
	        }
	        else {
	            throw new UnsupportedFlavorException( flavor );
	        }
	    }

	    public DataFlavor[] getTransferDataFlavors() {
	        DataFlavor[] flavors = new DataFlavor[ 1 ];
	        flavors[ 0 ] = DataFlavor.imageFlavor;
	        return flavors;
	    }

	    public boolean isDataFlavorSupported( DataFlavor flavor ) {
	        DataFlavor[] flavors = getTransferDataFlavors();
	        for ( DataFlavor flavor2 : flavors ) {
	            if ( flavor.equals( flavor2 ) ) {
	                return true;
	            }
	        }

	        return false;
	    }

	    /**
	     * Losing the clipboard needs no cleanup, since the image is only held in memory.
	     */
	    public void lostOwnership( Clipboard clipboard, Transferable contents ) {
	      //do nothing
	    }
	  }	

}
