package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * A text and/or icon label with font, colours, alignment, placement by model and position,
 * selection and painting. Subclasses decide where the label sits.
 */
public abstract class YLabel {
  /** Alignment: left. */
  public static final byte ALIGN_LEFT = 0;
  /** Alignment: centre. */
  public static final byte ALIGN_CENTER = 1;
  /** Alignment: right. */
  public static final byte ALIGN_RIGHT = 2;

  static final FontRenderContext FRC = new FontRenderContext(null, true, true);
  private static final double PAD = 2;

  private String text = "";
  private String configuration;
  private Color backgroundColor;
  private Color textColor = Color.black;
  private Color lineColor;
  private Font font = new Font("Dialog", Font.PLAIN, 12);
  private byte alignment = ALIGN_CENTER;
  private double rotationAngle;
  private boolean visible = true;
  private Icon icon;
  private byte iconTextGap = 4;
  private byte horizontalTextPosition = 2;
  private byte verticalTextPosition = 2;
  private boolean underlined;
  private Object userData;
  private byte autoSizePolicy;
  private byte model;
  private byte position;
  private boolean contentSizeSet;
  private double contentWidth;
  private double contentHeight;
  private boolean selected;

  /** Copies the look, placement and selection of another label. */
  protected void adoptValues(YLabel l) {
    text = l.text;
    configuration = l.configuration;
    backgroundColor = l.backgroundColor;
    textColor = l.textColor;
    lineColor = l.lineColor;
    font = l.font;
    alignment = l.alignment;
    rotationAngle = l.rotationAngle;
    visible = l.visible;
    icon = l.icon;
    iconTextGap = l.iconTextGap;
    horizontalTextPosition = l.horizontalTextPosition;
    verticalTextPosition = l.verticalTextPosition;
    underlined = l.underlined;
    userData = l.userData;
    autoSizePolicy = l.autoSizePolicy;
    model = l.model;
    position = l.position;
    contentSizeSet = l.contentSizeSet;
    contentWidth = l.contentWidth;
    contentHeight = l.contentHeight;
    selected = l.selected;
  }

  /** Returns the upper-left corner of the label in world coordinates. */
  protected abstract YPoint calcLocation();

  /** Returns the model that places the label (a node or edge label model). */
  public abstract Object getLabelModel();

  /** Returns the parameter of the label model that gives the label's placement. */
  public abstract Object getModelParameter();

  /** Returns the graph of the owning element, or null. */
  abstract Graph2D getGraph2D();

  /** Returns the world x of the point the offsets are measured from. */
  abstract double getReferenceX();

  /** Returns the world y of the point the offsets are measured from. */
  abstract double getReferenceY();

  // text and look

  /** Sets the text. */
  public void setText(String text) {
    this.text = text == null ? "" : text;
  }

  /** Returns the text. */
  public String getText() {
    return text;
  }

  /** Sets the name of the label configuration. */
  public void setConfiguration(String configuration) {
    this.configuration = configuration;
  }

  /** Returns the name of the label configuration. */
  public String getConfiguration() {
    return configuration;
  }

  /** Sets the background colour; null means none. */
  public void setBackgroundColor(Color c) {
    backgroundColor = c;
  }

  /** Returns the background colour. */
  public Color getBackgroundColor() {
    return backgroundColor;
  }

  /** Sets the text colour. */
  public void setTextColor(Color c) {
    textColor = c;
  }

  /** Returns the text colour. */
  public Color getTextColor() {
    return textColor;
  }

  /** Sets the border colour; null means none. */
  public void setLineColor(Color c) {
    lineColor = c;
  }

  /** Returns the border colour. */
  public Color getLineColor() {
    return lineColor;
  }

  /** Sets the font. */
  public void setFont(Font font) {
    this.font = font;
  }

  /** Returns the font. */
  public Font getFont() {
    return font;
  }

  /** Sets the font size. */
  public void setFontSize(int size) {
    setFont(font.deriveFont((float) size));
  }

  /** Sets the font style (java.awt.Font style bits). */
  public void setFontStyle(int style) {
    setFont(font.deriveFont(style));
  }

  /** Sets the font name, keeping style and size. */
  public void setFontName(String name) {
    setFont(new Font(name, font.getStyle(), font.getSize()));
  }

  /** Sets the text alignment: 0 left, 1 centre, 2 right. */
  public void setAlignment(byte alignment) {
    this.alignment = alignment;
  }

  /** Returns the text alignment. */
  public byte getAlignment() {
    return alignment;
  }

  /** Sets the rotation angle in degrees. */
  public void setRotationAngle(double angle) {
    rotationAngle = angle;
  }

  /** Returns the rotation angle in degrees. */
  public double getRotationAngle() {
    return rotationAngle;
  }

  /** Shows or hides the label. */
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** Whether the label is shown. */
  public boolean isVisible() {
    return visible;
  }

  /** Sets the icon; null means none. */
  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  /** Returns the icon. */
  public Icon getIcon() {
    return icon;
  }

  /** Sets the gap between icon and text. */
  public void setIconTextGap(byte gap) {
    iconTextGap = gap;
  }

  /** Returns the gap between icon and text. */
  public byte getIconTextGap() {
    return iconTextGap;
  }

  /** Sets where the text sits horizontally next to the icon: 2 centre, 8 left, 16 right, 32/64 aligned. */
  public void setHorizontalTextPosition(byte p) {
    horizontalTextPosition = p;
  }

  /** Returns the horizontal text position. */
  public byte getHorizontalTextPosition() {
    return horizontalTextPosition;
  }

  /** Sets where the text sits vertically next to the icon: 1 top, 2 centre, 4 bottom. */
  public void setVerticalTextPosition(byte p) {
    verticalTextPosition = p;
  }

  /** Returns the vertical text position. */
  public byte getVerticalTextPosition() {
    return verticalTextPosition;
  }

  /** Enables underlined text. */
  public void setUnderlinedTextEnabled(boolean enabled) {
    underlined = enabled;
  }

  /** Whether the text is underlined. */
  public boolean isUnderlinedTextEnabled() {
    return underlined;
  }

  /** Sets the user data. */
  public void setUserData(Object data) {
    userData = data;
  }

  /** Returns the user data. */
  public Object getUserData() {
    return userData;
  }

  /** Sets the auto-size policy: 0 content, 1 node width, 2 node height, 3 node size, 4 none. */
  public void setAutoSizePolicy(byte policy) {
    autoSizePolicy = policy;
  }

  /** Returns the auto-size policy. */
  public byte getAutoSizePolicy() {
    return autoSizePolicy;
  }

  // placement

  /** Sets the placement model code. */
  public void setModel(byte model) {
    this.model = model;
  }

  /** Returns the placement model code. */
  public byte getModel() {
    return model;
  }

  /** Sets the position code within the model. */
  public void setPosition(byte position) {
    this.position = position;
  }

  /** Returns the position code within the model. */
  public byte getPosition() {
    return position;
  }

  // size and location

  /** Fixes the content size, overriding the measured one. */
  public void setContentSize(double w, double h) {
    contentSizeSet = true;
    contentWidth = w;
    contentHeight = h;
  }

  /** Returns the content width: the fixed one, or text and icon measured. */
  public double getContentWidth() {
    if (contentSizeSet) {
      return contentWidth;
    }
    double tw = textWidth();
    double iw = icon == null ? 0 : icon.getIconWidth();
    if (icon == null || tw == 0) {
      return tw + iw;
    }
    return iconBeside() ? tw + iw + iconTextGap : Math.max(tw, iw);
  }

  /** Returns the content height: the fixed one, or text and icon measured. */
  public double getContentHeight() {
    if (contentSizeSet) {
      return contentHeight;
    }
    double th = textHeight();
    double ih = icon == null ? 0 : icon.getIconHeight();
    if (icon == null || textWidth() == 0) {
      return Math.max(th, ih);
    }
    return iconBeside() ? Math.max(th, ih) : th + ih + iconTextGap;
  }

  private boolean iconBeside() {
    return horizontalTextPosition != 2 || verticalTextPosition == 2;
  }

  /** Returns the label width, with padding. */
  public double getWidth() {
    return getContentWidth() + 2 * PAD;
  }

  /** Returns the label height, with padding. */
  public double getHeight() {
    return getContentHeight() + 2 * PAD;
  }

  private String[] lines() {
    return text.length() == 0 ? new String[0] : text.split("\n", -1);
  }

  private double textWidth() {
    String[] ls = lines();
    double w = 0;
    for (int i = 0; i < ls.length; i++) {
      w = Math.max(w, font.getStringBounds(ls[i], FRC).getWidth());
    }
    return w;
  }

  private double lineHeight() {
    return font.getLineMetrics("Xg", FRC).getHeight();
  }

  private double textHeight() {
    return lines().length * lineHeight();
  }

  /** Returns the x offset of the label from its owner's reference point. */
  public double getOffsetX() {
    return calcLocation().getX() - getReferenceX();
  }

  /** Returns the y offset of the label from its owner's reference point. */
  public double getOffsetY() {
    return calcLocation().getY() - getReferenceY();
  }

  /** Returns the label box in world coordinates. */
  public YRectangle getBox() {
    YPoint p = calcLocation();
    return new YRectangle(p.getX(), p.getY(), getWidth(), getHeight());
  }

  /** Returns the upper-left corner in world coordinates. */
  public YPoint getLocation() {
    return calcLocation();
  }

  /** Returns the start of the first text line relative to the label box. */
  public Point2D getTextLocation() {
    double x = PAD;
    double y = PAD;
    if (icon != null && textWidth() > 0) {
      if (iconBeside()) {
        if (horizontalTextPosition != 8) {
          x += icon.getIconWidth() + iconTextGap;
        }
      } else if (verticalTextPosition != 1) {
        y += icon.getIconHeight() + iconTextGap;
      }
    }
    return new Point2D.Double(x, y);
  }

  /** Returns the position of the icon relative to the label box. */
  public Point2D getIconLocation() {
    double x = PAD;
    double y = PAD;
    if (icon != null && textWidth() > 0) {
      if (iconBeside()) {
        if (horizontalTextPosition == 8) {
          x += textWidth() + iconTextGap;
        }
      } else if (verticalTextPosition == 1) {
        y += textHeight() + iconTextGap;
      }
    }
    return new Point2D.Double(x, y);
  }

  /** Returns the padding around the content. */
  public Insets getInsets() {
    return new Insets((int) PAD, (int) PAD, (int) PAD, (int) PAD);
  }

  // selection, painting, hit test

  /** Whether the label is selected. */
  public boolean isSelected() {
    return selected;
  }

  /** Selects or deselects the label; a change is reported to the graph's selection listeners. */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D g = getGraph2D();
      if (g != null) {
        g.fireGraph2DSelectionEvent(this);
      }
    }
  }

  /** Whether (x, y) lies in the label box. */
  public boolean contains(double x, double y) {
    YRectangle b = getBox();
    return x >= b.getX() && x <= b.getX() + b.getWidth() && y >= b.getY() && y <= b.getY() + b.getHeight();
  }

  /** Paints the label: background, border, icon and text, and a frame when selected. */
  public void paint(Graphics2D g) {
    if (!visible) {
      return;
    }
    YRectangle b = getBox();
    Rectangle2D box = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
    AffineTransform oldT = g.getTransform();
    Color oldC = g.getColor();
    Font oldF = g.getFont();
    Stroke oldS = g.getStroke();
    try {
      if (rotationAngle != 0) {
        g.rotate(Math.toRadians(rotationAngle), box.getCenterX(), box.getCenterY());
      }
      if (backgroundColor != null) {
        g.setColor(backgroundColor);
        g.fill(box);
      }
      if (lineColor != null) {
        g.setColor(lineColor);
        g.draw(box);
      }
      if (icon != null) {
        Point2D ip = getIconLocation();
        icon.paintIcon(null, g, (int) (box.getX() + ip.getX()), (int) (box.getY() + ip.getY()));
      }
      String[] ls = lines();
      if (ls.length > 0 && textColor != null) {
        g.setColor(textColor);
        g.setFont(font);
        Point2D tp = getTextLocation();
        double tw = textWidth();
        double lh = lineHeight();
        double ascent = font.getLineMetrics("Xg", FRC).getAscent();
        for (int i = 0; i < ls.length; i++) {
          double lw = font.getStringBounds(ls[i], FRC).getWidth();
          double dx = alignment == ALIGN_LEFT ? 0 : alignment == ALIGN_RIGHT ? tw - lw : (tw - lw) / 2;
          float tx = (float) (box.getX() + tp.getX() + dx);
          float ty = (float) (box.getY() + tp.getY() + i * lh + ascent);
          g.drawString(ls[i], tx, ty);
          if (underlined) {
            g.draw(new java.awt.geom.Line2D.Double(tx, ty + 1, tx + lw, ty + 1));
          }
        }
      }
      if (selected) {
        g.setColor(Color.red);
        g.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[]{2, 2}, 0));
        g.draw(box);
      }
    } finally {
      g.setTransform(oldT);
      g.setColor(oldC);
      g.setFont(oldF);
      g.setStroke(oldS);
    }
  }
}
