package eye.util.swing;

import eye.util.ClassLoaderUtil;
import eye.util.logging.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Loads and caches icons. A name may be a path ("lib/images/logo/16x.png") or a bare image name, which is
 * looked for in lib/images/; without an extension .png, .gif and .jpg are tried. Images are looked up on the
 * class path, then as files. A missing image never gives null: a blank (transparent) icon takes its place, outlined
 * where it is all that a button or label shows, so that the control can still be seen.
 */
public class ImageUtil {
	public static final String IMAGE_DIR = "lib/images/";
	private static final String[] EXTENSIONS = { ".png", ".gif", ".jpg" };
	private static final int DEFAULT_SIZE = 16;
	private static final String MISSING = "missing image";
	private static final Map<String, ImageIcon> cache = new HashMap<String, ImageIcon>();

	/** Forgets the loaded icons (e.g. after the scale changed) */
	public static synchronized void clear() {
		cache.clear();
	}

	public static synchronized ImageIcon getIcon(String name) {
		String key = name + "@";
		ImageIcon icon = cache.get(key);
		if (icon == null) {
			URL url = find(name);
			icon = url != null ? load(url) : null;
			if (icon == null) {
				Log.warning("Missing image " + name);
				icon = createBlank(DEFAULT_SIZE, DEFAULT_SIZE);
			}
			cache.put(key, icon);
		}
		return icon;
	}

	/** The icon scaled to a square of the size */
	public static ImageIcon getIcon(String name, int size) {
		return getScaledIcon(name, size, size);
	}

	public static synchronized ImageIcon getScaledIcon(String name, int width, int height) {
		String key = name + "@" + width + "x" + height;
		ImageIcon icon = cache.get(key);
		if (icon == null) {
			icon = scale(getIcon(name), width, height);
			cache.put(key, icon);
		}
		return icon;
	}

	public static ImageIcon getScaledIcon(URL url, int width, int height) {
		ImageIcon original = load(url);
		if (original == null) {
			Log.warning("Missing image " + url);
			return createBlank(width, height);
		}
		return scale(original, width, height);
	}

	/**
	 * The image drawn at the size, smoothly; a size of -1 (or less) keeps the proportions of the other
	 * dimension.
	 */
	public static BufferedImage getUnscaledImage(Image image, int width, int height) {
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (width <= 0 && height <= 0) {
			width = w;
			height = h;
		} else if (width <= 0) {
			width = Math.max(1, Math.round((float) w * height / h));
		} else if (height <= 0) {
			height = Math.max(1, Math.round((float) h * width / w));
		}
		// an opaque image stays opaque (a screenshot is written as jpg, which has no alpha)
		int type = image instanceof BufferedImage && !((BufferedImage) image).getColorModel().hasAlpha()
				? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage result = new BufferedImage(width, height, type);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return result;
	}

	private static ImageIcon createBlank(int width, int height) {
		Image image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		return new ImageIcon(image, MISSING) {
			/** outlined on a button or label that shows no text */
			@Override
			public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
				String text = c instanceof AbstractButton ? ((AbstractButton) c).getText()
						: c instanceof JLabel ? ((JLabel) c).getText() : "(neither)";
				if (text == null || text.isEmpty()) {
					g.setColor(Color.gray);
					g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
				}
			}
		};
	}

	/** The url of the image, or null if it is nowhere */
	private static URL find(String name) {
		if (name == null) {
			return null;
		}
		String[] bases = name.contains("/") ? new String[] { name } : new String[] { IMAGE_DIR + name, name };
		boolean hasExtension = name.lastIndexOf('.') > name.lastIndexOf('/');
		for (String base : bases) {
			if (hasExtension) {
				URL url = findResource(base);
				if (url != null) {
					return url;
				}
			} else {
				for (String extension : EXTENSIONS) {
					URL url = findResource(base + extension);
					if (url != null) {
						return url;
					}
				}
			}
		}
		return null;
	}

	private static URL findResource(String path) {
		URL url = ClassLoaderUtil.getResourceAsURL(path);
		if ("file".equals(url.getProtocol())) {
			try {
				if (!new File(url.toURI()).isFile()) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return url;
	}

	/** The image at the url (through ImageIO for formats such as bmp that icons cannot read), or null */
	private static ImageIcon load(URL url) {
		ImageIcon icon = new ImageIcon(url);
		if (icon.getIconWidth() > 0) {
			return icon;
		}
		try {
			BufferedImage image = ImageIO.read(url);
			return image == null ? null : new ImageIcon(image);
		} catch (Exception e) {
			return null;
		}
	}

	private static ImageIcon scale(ImageIcon icon, int width, int height) {
		if (MISSING.equals(icon.getDescription())) {
			return createBlank(width, height);
		}
		if (icon.getIconWidth() == width && icon.getIconHeight() == height) {
			return icon;
		}
		return new ImageIcon(getUnscaledImage(icon.getImage(), width, height));
	}
}
