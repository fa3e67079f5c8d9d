package y.view;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Draws the node as an image, scaled to the node box.
 */
public class ImageNodeRealizer extends NodeRealizer {
  private URL imageURL;
  private Image image;
  private boolean alphaImageUsed;

  /** Creates a realizer without image. */
  public ImageNodeRealizer() {
  }

  /** Creates a realizer with the state of the given one. */
  public ImageNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof ImageNodeRealizer) {
      ImageNodeRealizer i = (ImageNodeRealizer) r;
      // The copy shares the same Image object and URL.
      imageURL = i.imageURL;
      image = i.image;
      alphaImageUsed = i.alphaImageUsed;
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new ImageNodeRealizer(r);
  }

  /** Sets and loads the image; null or an unreadable URL leaves no image. */
  public void setImageURL(URL url) {
    imageURL = url;
    image = null;
    if (url != null) {
      try {
        // ImageIO.read returns null when no reader can decode the data, which also leaves no
        // image.
        image = ImageIO.read(url);
      } catch (IOException e) {
        image = null;
      }
    }
  }

  /** Returns the image URL. */
  public URL getImageURL() {
    return imageURL;
  }

  /** Sets the image directly. */
  public void setImage(Image image) {
    this.image = image;
  }

  /** Returns the image, or null. */
  public Image getImage() {
    return image;
  }

  /** Sets the node size to the image size; without image nothing changes. */
  public void setToImageSize() {
    if (image != null) {
      setSize(image.getWidth(null), image.getHeight(null));
    }
  }

  /** Whether the image's alpha channel shapes the node for hit tests. */
  public boolean isAlphaImageUsed() {
    return alphaImageUsed;
  }

  /** Makes transparent image pixels lie outside the node for hit tests. */
  public void setAlphaImageUsed(boolean used) {
    alphaImageUsed = used;
  }

  public boolean contains(double px, double py) {
    if (!super.contains(px, py)) {
      return false;
    }
    // The alpha test applies only to a BufferedImage; any other image hits anywhere in the box.
    if (alphaImageUsed && image instanceof java.awt.image.BufferedImage) {
      java.awt.image.BufferedImage bi = (java.awt.image.BufferedImage) image;
      // Maps the point proportionally onto pixels. A node at x 100, width 50, with a 200-wide
      // image, maps px 125 to ix 100. The clamp keeps the right and bottom edges inside.
      int ix = (int) ((px - getX()) / getWidth() * bi.getWidth());
      int iy = (int) ((py - getY()) / getHeight() * bi.getHeight());
      ix = Math.min(Math.max(ix, 0), bi.getWidth() - 1);
      iy = Math.min(Math.max(iy, 0), bi.getHeight() - 1);
      // The top 8 bits are alpha; a fully transparent pixel counts as outside.
      return (bi.getRGB(ix, iy) >>> 24) != 0;
    }
    return true;
  }

  protected void paintNode(Graphics2D g) {
    if (image != null) {
      // Stretched to the node box, with coordinates truncated to int.
      g.drawImage(image, (int) getX(), (int) getY(), (int) getWidth(), (int) getHeight(), null);
    } else if (getLineColor() != null) {
      java.awt.Color old = g.getColor();
      g.setColor(getLineColor());
      g.draw(new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight()));
      g.setColor(old);
    }
    if (isSelected()) {
      paintHotSpots(g);
    }
  }
}
