package y.io.gml;

import java.io.IOException;

/**
 * Writes an InterEdge as the <code>sourcePath</code>, <code>targetPath</code> and
 * <code>representative</code> (edge id) that InterEdgeParser reads.
 */
public class InterEdgeObjectEncoder implements ObjectEncoder {
  public void encode(Object o, GMLEncoder out) throws IOException {
    InterEdge ie = (InterEdge) o;
    out.addAttribute("sourcePath", ie.getSourcePath());
    out.addAttribute("targetPath", ie.getTargetPath());
    // Written by index, the same number EdgeObjectEncoder writes as the edge id, so a reader can
    // match the two.
    out.addAttribute("representative", ie.getRepresentative().index());
  }
}
