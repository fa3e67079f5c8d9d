package y.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * A {@link GenericNodeRealizer.Painter} implementation that adds a gaussian blurred
 * drop shadow to the rendered node.
 * <br/>
 * The Gaussian blur is computed by using the {@link java.awt.image.ConvolveOp} class
 * from the Java2D API.
 * 
 * The {@link #setShadowColor(java.awt.Color) color} of the shadow, and the offset of the shadow in the x and y direction
 * can be set to the desired value using the corresponding mutator methods.
 */
public class ShadowNodePainter implements GenericNodeRealizer.Painter {
  /**
   * Fully transparent, so after clearing only the pixels the delegate paints carry alpha.
   */
  private static final Color CLEAR_COLOR = new Color(255,255,255,0);
  /**
   * Nine taps with a standard deviation of 2.
   */
  private static final int KERNEL_SIZE = 9;
  private static final double BLUR_RADIUS = 2;
  /**
   * The inner painter that performs the painting inside the box of the realizer.
   */
  private final GenericNodeRealizer.Painter delegate;
  private final int margin = 10;
  private int shadowDistanceX = 2;
  private int shadowDistanceY = 2;
  /**
   * The blur is split into a 1x9 and a 9x1 pass, which costs 18 weights per pixel instead of 81.
   */
  private final ConvolveOp verticalBlur;
  private final ConvolveOp horizontalBlur;
  /**
   * SRC_IN keeps the alpha the node left in the buffer and replaces its color, turning the node
   * into a silhouette in shadowColor.
   */
  private final AlphaComposite shadowComposite = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f);
  /**
   * Alpha 77 of 255, about 30 percent opacity.
   */
  private Color shadowColor = new Color(0, 0, 0, 77);

  /**
   * Creates a new blur painter that decorates the given {@link GenericNodeRealizer.Painter} with a drop shadow.
   * @param painter the painter to decorate.
   */
  public ShadowNodePainter(final GenericNodeRealizer.Painter painter) {
    delegate = painter;
    final Kernel vKernel = new Kernel(1, KERNEL_SIZE, gaussianWeights(BLUR_RADIUS, KERNEL_SIZE));
    // EDGE_NO_OP copies the outer 4 pixel rows and columns unfiltered; the margin keeps the
    // silhouette out of that band.
    verticalBlur = new ConvolveOp(vKernel, ConvolveOp.EDGE_NO_OP, null);
    final Kernel hKernel = new Kernel(KERNEL_SIZE, 1, gaussianWeights(BLUR_RADIUS, KERNEL_SIZE));
    horizontalBlur = new ConvolveOp(hKernel, ConvolveOp.EDGE_NO_OP, null);
  }

  /**
   * Retrieves the color of the shadow.
   * By default, a translucent black is returned.
   */
  public Color getShadowColor() {
    return shadowColor;
  }

  /**
   * Specifies the color for the shadow that is painted.
   */
  public void setShadowColor(final Color c) {
    shadowColor = c;
  }

  /**
   * Determines the shadow offset to the right. The distance can also be negative.
   */
  public int getShadowDistanceX() {
    return shadowDistanceX;
  }

  /**
   * Specifies the offset of the shadow to the right. The distance can also be negative.
   */
  public void setShadowDistanceX(final int shadowDistanceX) {
    this.shadowDistanceX = shadowDistanceX;
  }

  /**
   * Determines the shadow offset to the bottom. The distance can also be negative.
   */
  public int getShadowDistanceY() {
    return shadowDistanceY;
  }

  /**
   * Specifies the offset of the shadow to the bottom. The distance can also be negative.
   */
  public void setShadowDistanceY(final int shadowDistanceY) {
    this.shadowDistanceY = shadowDistanceY;
  }

  /**
   * Sets the shadow offset in the x and y direction.
   * This setter is equivalent to calling the corresponding setter for the x and y offset.
   * @see #setShadowDistanceX(int)
   * @see #setShadowDistanceY(int)
   */
  public void setShadowDistance(final int distanceX, final int distanceY) {
    setShadowDistanceX(distanceX);
    setShadowDistanceY(distanceY);
  }

  public void paint(final NodeRealizer context,
                    final Graphics2D graphics) {

    // starts empty (negative size), so the bounds are the realizer's own and not joined with the origin
    final Rectangle2D unionRect = new Rectangle2D.Double(0, 0, -1, -1);
    context.calcUnionRect(unionRect);

    double x = 0;
    double y = 0;
    int w;
    int h;
    double scale = 1;
    // x and y stay 0 in this case, which aligns the buffer with the realizer's own box.
    if (Double.isInfinite(unionRect.getWidth()) || Double.isInfinite(unionRect.getHeight())) {
      //node has infinite shape. Just use the width/height of the realizer.
      w = (int) context.getWidth();
      h = (int) context.getHeight();
    } else {
      x = unionRect.getX() - context.getX();
      y = unionRect.getY() - context.getY();
      // Adding 1 keeps truncation from clipping a fractional pixel, so a width of 30.4 gives 31.
      w = (int) (unionRect.getWidth() + 1);
      h = (int) (unionRect.getHeight() + 1);
    }
    // For example, 512x300 gives a scale of 0.5 and a 256x150 buffer before margins. The compound
    // assignments truncate to int.
    if (w > 256 || h > 256) {
      //cap the buffer size to 256x256 pixels
      //scale down all parameters, we will scale up the resulting image later
      scale = 256 / (double) Math.max(w, h);
      x *= scale;
      y *= scale;
      w *= scale;
      h *= scale;
    }
    //ensure offset for shadow blur
    x -= margin;
    y -= margin;
    w += margin * 2;
    h += margin * 2;

    // BufferedImage needs positive sizes.
    if (w < 1 || h < 1) {
      return;
    }

    //two buffers for the horizontal and vertical blur passes
    BufferedImage src = createShadowImage(graphics, w, h);
    BufferedImage dst = createShadowImage(graphics, w, h);

    final Graphics2D bufferGraphics = src.createGraphics();
    bufferGraphics.setBackground(CLEAR_COLOR);
    bufferGraphics.clearRect(0, 0, w, h);
    // Kept so the silhouette can later be filled in plain buffer pixels.
    AffineTransform t = bufferGraphics.getTransform();
    if (scale != 1) {
      // Order matters here. The margin offset is in buffer pixels, so it comes before the scale;
      // the node position is in graph units, so it comes after.
      bufferGraphics.translate(-x, -y);
      bufferGraphics.scale(scale, scale);
      bufferGraphics.translate(-context.getX(), -context.getY());
    } else {
      bufferGraphics.translate(-context.getX() - x, -context.getY() - y);
    }
    try {
      bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      bufferGraphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      //we have to disable selection painting before delegating to the inner painter
      boolean wasSelected = context.isSelected();
      context.setSelected(false);
      delegate.paint(context, bufferGraphics);
      context.setSelected(wasSelected);

      //Paint the blurred shadow now
      // disable aa when drawing the blurred shadow
      bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
      bufferGraphics.setComposite(shadowComposite);
      bufferGraphics.setColor(shadowColor);
      //we want to paint in device space here again to avoid applying the scale twice.
      bufferGraphics.setTransform(t);
      // Under SRC_IN, this whole-buffer fill colors only the pixels the node covered.
      bufferGraphics.fillRect(0, 0, w, h);

      //blur the shadow
      horizontalBlur.filter(src, dst);
      verticalBlur.filter(dst, src);
    } finally {
      bufferGraphics.dispose();
    }

    //reproduce the image through a scale transform
    final Object oldInterpolation = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    // Dividing x and y by scale maps the buffer origin back to graph units. The shadow distances
    // are added unscaled, so they are in graph units.
    AffineTransform at = AffineTransform.getTranslateInstance(shadowDistanceX + context.getX() + x / scale,
                                                              shadowDistanceY + context.getY() + y / scale);
    if (scale != 1) {
      //invert the scale we took in for the buffer rendering again.
      at.scale(1 / scale, 1 / scale);
      graphics.drawImage(src, at, null);
    } else {
      graphics.drawImage(src, at, null);
    }
    //restore the last rendering hint
    if (null == oldInterpolation) {
      final RenderingHints hints = graphics.getRenderingHints();
      hints.remove(RenderingHints.KEY_INTERPOLATION);
      graphics.setRenderingHints(hints);
    } else {
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
    }
    //paint the realizer again normally.
    delegate.paint(context, graphics);
  }

  /**
   * Computes the normalized gaussian weights for the given blur radius and the given
   * kernel size.
   */
  private static float[] gaussianWeights(final double radius, final int kernelSize) {
    // For 9 taps the samples are centered at -4, -3, ..., 4. Normalizing to a sum of 1 lets
    // the blur keep the overall alpha.
    float[] weights = new float[kernelSize];
    float total = 0;
    for (int i = 0; i < kernelSize; i++) {
      weights[i] = (float) gaussianValue(radius, i - (kernelSize - 1) * 0.5);
      total += weights[i];
    }
    for (int i = 0; i < weights.length; i++) {
      weights[i] /= total;
    }
    return weights;
  }

  private static double gaussianValue(final double standardDeviation, final double x) {
    // This constant factor cancels out in the normalization.
    final double s = 1 / (Math.sqrt(2 * Math.PI) * standardDeviation);
    double y = 0;
    // Averages the density at 11 points from x-0.5 to x+0.5 in steps of 0.1. The bound is 0.6
    // rather than 0.5 so that float rounding doesn't drop the last point.
    for (double i = x - 0.5; i < x + 0.6; i = i + 0.1) {
      y = y + s * Math.pow(Math.E, -(i * i) / (2.0 * standardDeviation * standardDeviation));
    }

    return y / 11;
  }

  public void paintSloppy(NodeRealizer nodeRealizer, Graphics2D graphics) {
      // Sloppy rendering draws no shadow.
      delegate.paintSloppy(nodeRealizer, graphics);
  }

  /**
   * Creates a translucent image that is compatible with the device of the given context.
   * @see java.awt.GraphicsConfiguration
   */
  private BufferedImage createShadowImage(final Graphics2D zoom100PercentContext, final int w, final int h) {
    final GraphicsConfiguration config = zoom100PercentContext.getDeviceConfiguration();
    final BufferedImage buffered;
    // Falls back to plain ARGB when the context reports no device configuration.
    if (config != null) {
      buffered = config.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
    } else {
      buffered = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }
    return buffered;
  }

}
