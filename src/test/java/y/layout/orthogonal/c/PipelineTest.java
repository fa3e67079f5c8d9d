/*
 * Runs a chain of layout steps on the complete graphs K5 to K7. It checks that the crossing count
 * the representation records equals the number of proper crossings between the edge paths it
 * holds. drawnCrossings reads those paths from the representation, so the chain must have run
 * first.
 */
package y.layout.orthogonal.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

import y.layout.DefaultLayoutGraph;
import y.layout.orthogonal.OrthogonalLayouterTest;
import y.layout.orthogonal.e.f;
import y.layout.orthogonal.e.j;
import y.layout.orthogonal.e.r;
import y.layout.orthogonal.representation.OrthogonalRepresentation;
import y.layout.planar.CombinatorialEmbedder;

public class PipelineTest {

  /**
   * Each path is a flat array x0, y0, x1, y1, ..., so each segment joins the points starting at
   * i-2 and at i. Every pair of paths is compared once, in key order.
   */
  static int drawnCrossings(OrthogonalRepresentation rep) {
    int c = 0;
    Object[] keys = rep.paths.keySet().toArray();
    for (int a = 0; a < keys.length; a++) {
      for (int b = a + 1; b < keys.length; b++) {
        double[] p = (double[]) rep.paths.get(keys[a]), q = (double[]) rep.paths.get(keys[b]);
        for (int i = 2; i < p.length; i += 2) {
          for (int k = 2; k < q.length; k += 2) {
            if (OrthogonalLayouterTest.properCross(new double[]{p[i - 2], p[i - 1]}, new double[]{p[i], p[i + 1]},
                new double[]{q[k - 2], q[k - 1]}, new double[]{q[k], q[k + 1]})) {
              c++;
            }
          }
        }
      }
    }
    return c;
  }

  @Test
  public void crossingsAreTheCrossingNodesOfThePlanarization() {
    for (int n = 5; n <= 7; n++) {
      DefaultLayoutGraph g = OrthogonalLayouterTest.graph(n, OrthogonalLayouterTest.complete(n));
      b lcc = new b();
      lcc.m(10);
      // Steps are added through b in this order: r, a CombinatorialEmbedder with randomization
      // off, f, and j; run then applies the chain to rep.
      lcc.b(new r());
      CombinatorialEmbedder emb = new CombinatorialEmbedder();
      emb.setUseRandomization(false);
      lcc.b(emb);
      lcc.b(new f());
      lcc.b(new j());
      OrthogonalRepresentation rep = new OrthogonalRepresentation(g, 10);
      lcc.run(rep);
      // 1, 3 and 9 are the crossing numbers of K5, K6 and K7, so no drawing can have fewer
      // crossings.
      assertTrue(rep.crossingCount() >= (n == 5 ? 1 : n == 6 ? 3 : 9));
      assertEquals(rep.crossingCount(), drawnCrossings(rep));
    }
  }
}
