/*
 * JUnit tests of GroupNodePainter as the painter of a GenericNodeRealizer configuration; in the
 * first test it also serves as contains test, initializer and mouse editor provider. Each test
 * registers the painter under a configuration name in the shared factory. It then either paints a
 * realizer into an ARGB image and inspects pixels, or clicks the state icon in a view to close and
 * reopen a group through the HierarchyManager. The last test shows that a plain, non-group
 * realizer still gets its fill painted.
 */
package y.view.hierarchy;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

import y.base.Node;
import y.geom.YRectangle;
import y.view.EditMode;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.MouseEvents;
import y.view.NodeLabel;

public class GroupNodePainterTest {

  @Test
  public void paintsGroupAndClickOnStateIconClosesAndOpensIt() {
    GroupNodePainter painter = new GroupNodePainter();
    Map impl = GenericNodeRealizer.getFactory().createDefaultConfigurationMap();
    // One painter instance fills all four roles of the configuration registered below under this
    // test's name.
    impl.put(GenericNodeRealizer.Painter.class, painter);
    impl.put(GenericNodeRealizer.ContainsTest.class, painter);
    impl.put(GenericNodeRealizer.Initializer.class, painter);
    impl.put(GenericNodeRealizer.GenericMouseInputEditorProvider.class, painter);
    GenericNodeRealizer.getFactory().addConfiguration("GroupNodePainterTest", impl);

    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    HierarchyManager hm = new HierarchyManager(g);
    GenericGroupNodeRealizer template = new GenericGroupNodeRealizer();
    template.setConfiguration("GroupNodePainterTest");
    // Auto bounds are off, so the frame set below stays fixed when the child is added.
    template.setAutoBoundsEnabled(false);
    // the initializer restyles the default label as a title bar
    assertEquals(102, template.getLabel().getPosition());
    assertEquals(16, template.getLabel().getFont().getSize());
    // Group nodes the manager creates from now on copy this template, hence the cast below.
    hm.getGraphFactory().setDefaultGroupNodeRealizer(template);
    Node group = hm.createGroupNode(g);
    GenericGroupNodeRealizer gr = (GenericGroupNodeRealizer) g.getRealizer(group);
    gr.setFrame(100, 100, 200, 150);
    Node child = g.createNode(200, 180, 30, 30, "child");
    hm.setParentNode(child, group);
    // The edit mode routes the clicks below to the painter's mouse input editor.
    view.addViewMode(new EditMode());

    BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gfx = img.createGraphics();
    gr.paint(gfx);
    // Both the detailed and the sloppy paint paths draw into the same image.
    gr.paintSloppy(gfx);
    gfx.dispose();
    // the group is filled, nothing is drawn outside it, and the icon stands out from the fill
    assertTrue(img.getRGB(200, 200) != 0);
    // An ARGB pixel of 0 is still fully transparent, so nothing was painted there.
    assertEquals(0, img.getRGB(50, 50));
    // Containment follows the frame's left edge at x 100: 110 lies inside and 90 lies outside.
    assertTrue(painter.contains(gr, 110, 240));
    assertFalse(painter.contains(gr, 90, 240));

    // the state icon sits in the upper left corner
    NodeLabel state = painter.getStateLabel(gr);
    YRectangle box = state.getBox();
    assertTrue(box.x < 120 && box.y < 120 && box.width > 0);
    // An open group shows the default open-group icon.
    assertSame(GroupNodeRealizer.defaultOpenGroupIcon, state.getIcon());
    assertTrue(img.getRGB((int) box.x + 8, (int) box.y + 8) != img.getRGB(200, 200));
    // Clicking the icon makes the group a folder. The child moves into the inner graph, which
    // leaves one node in g.
    MouseEvents.click(view, box.x + box.width / 2, box.y + box.height / 2);
    assertTrue(hm.isFolderNode(group));
    assertEquals(1, g.N());
    assertEquals(1, hm.getInnerGraph(group).N());
    // a click elsewhere ends the editor and leaves the folder closed
    MouseEvents.click(view, 600, 600);
    assertTrue(hm.isFolderNode(group));

    // The icon box is read again from the folder's current realizer before the reopening click.
    box = painter.getStateLabel(g.getRealizer(group)).getBox();
    MouseEvents.click(view, box.x + box.width / 2, box.y + box.height / 2);
    // A second click reopens the group, and the child is again its descendant.
    assertTrue(hm.isGroupNode(group));
    assertTrue(hm.isAncestor(group, child));
  }

  @Test
  public void stateIconIsPaintedOverTheTitleLabel() {
    GroupNodePainter painter = new GroupNodePainter();
    Map impl = GenericNodeRealizer.getFactory().createDefaultConfigurationMap();
    impl.put(GenericNodeRealizer.Painter.class, painter);
    impl.put(GenericNodeRealizer.Initializer.class, painter);
    GenericNodeRealizer.getFactory().addConfiguration("titled group", impl);
    // Only the painter and initializer roles are configured here, and no view or manager is
    // involved.
    GenericGroupNodeRealizer gr = new GenericGroupNodeRealizer();
    gr.setConfiguration("titled group");
    gr.setFrame(100, 100, 200, 150);
    gr.getLabel().setText("Group");
    BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gfx = img.createGraphics();
    gr.paint(gfx);
    gfx.dispose();
    NodeLabel state = painter.getStateLabel(gr);
    // The icon location is relative to the state label's box, so adding the two gives the icon's
    // position in the image, expected near the frame corner (100, 100).
    int x = (int) (state.getBox().x + state.getIconLocation().getX());
    int y = (int) (state.getBox().y + state.getIconLocation().getY());
    assertTrue(x < 110 && y < 110);
    // the open icon's white box and black minus, not the dark title bar under them
    assertEquals(Color.white.getRGB(), img.getRGB(x + 3, y + 3));
    assertEquals(Color.black.getRGB(), img.getRGB(x + 5, y + 5));
  }

  @Test
  public void plainGenericRealizerGetsItsBodyPaintedLikeInSloppyMode() {
    GroupNodePainter painter = new GroupNodePainter();
    Map impl = GenericNodeRealizer.getFactory().createDefaultConfigurationMap();
    impl.put(GenericNodeRealizer.Painter.class, painter);
    GenericNodeRealizer.getFactory().addConfiguration("plain group painter", impl);
    // The painter is used here by a plain GenericNodeRealizer rather than a group realizer.
    GenericNodeRealizer r = new GenericNodeRealizer("plain group painter");
    r.setFrame(100, 100, 200, 150);
    r.setFillColor(Color.red);
    BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gfx = img.createGraphics();
    r.paint(gfx);
    gfx.dispose();
    // The centre pixel carries the realizer's fill colour unchanged.
    assertEquals(Color.red.getRGB(), img.getRGB(200, 200));
  }
}
