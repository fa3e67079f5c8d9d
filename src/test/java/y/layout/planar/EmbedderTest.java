/*
 * Checks the planar embedders on small non-planar inputs, reading crossing and face counts from
 * the OrthogonalRepresentation they fill in.
 */
package y.layout.planar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.EdgeMap;
import y.layout.DefaultLayoutGraph;
import y.layout.orthogonal.OrthogonalLayouterTest;
import y.layout.orthogonal.representation.OrthogonalRepresentation;

public class EmbedderTest {

  @Test
  public void k33IsPlanarizedWithOneCrossing() {
    // K3,3 with parts {0, 1, 2} and {3, 4, 5}; its crossing number is 1, so the embedder must
    // insert exactly one crossing.
    int[] k33 = {0, 3, 0, 4, 0, 5, 1, 3, 1, 4, 1, 5, 2, 3, 2, 4, 2, 5};
    OrthogonalRepresentation rep = new OrthogonalRepresentation(OrthogonalLayouterTest.graph(6, k33), 10);
    CombinatorialEmbedder emb = new CombinatorialEmbedder();
    emb.setUseRandomization(false);
    emb.embed(rep);
    assertEquals(1, rep.crossingCount());
    // embedAlive must also accept the embedding produced.
    assertTrue(CombinatorialEmbedder.embedAlive(rep, false));
  }

  @Test
  public void sketchCrossingBecomesACrossingNode() {
    // a square 0-1-2-3 drawn with both diagonals: they cross once in the drawing
    DefaultLayoutGraph g = OrthogonalLayouterTest.graph(4, new int[]{0, 1, 1, 2, 2, 3, 3, 0, 0, 2, 1, 3});
    // The corners run clockwise on screen, so diagonals 0-2 and 1-3 meet at (50, 50).
    g.setCenter(g.getNodeArray()[0], 0, 0);
    g.setCenter(g.getNodeArray()[1], 100, 0);
    g.setCenter(g.getNodeArray()[2], 100, 100);
    g.setCenter(g.getNodeArray()[3], 0, 100);
    OrthogonalRepresentation rep = new OrthogonalRepresentation(g, 10);
    DrawingEmbedder emb = new DrawingEmbedder();
    EdgeMap free = g.createEdgeMap();
    emb.setNoLayoutEdgeMap(free);
    emb.embed(rep);
    assertEquals(1, rep.crossingCount());
    // The diagonal 0-2 must be entered as FALSE in the map handed to setNoLayoutEdgeMap.
    assertEquals(Boolean.FALSE, free.get(g.getEdgeArray()[4]));
    // faces of the planarized square: 4 triangles and the outer face
    rep.computeFaces();
    // Euler's formula checks this: the two diagonals are split at the crossing node, giving 5
    // nodes and 8 edges, so 8 - 5 + 2 = 5 faces.
    assertEquals(5, rep.faceCount);
  }
}
