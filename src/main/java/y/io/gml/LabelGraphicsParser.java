/*
 * Applies parsed GML label attributes to a YLabel and translates keyword strings into the byte
 * codes used for label models, positions and preferences. Static lookup tables built at class load
 * handle the keyword-to-byte mapping, and static decode helpers handle font style, alignment, text
 * positions and auto-size policy. A caller supplies the attribute map through setAttributes, or
 * empties it with resetItem, and then calls commitValues. That method pushes each present,
 * non-empty attribute onto the label and then places node and edge labels from the anchor, model,
 * position or x/y attributes.
 */
package y.io.gml;

import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import y.io.GMLIOHandler;
import y.util.D;
import y.util.ObjectStringConversion;
import y.view.EdgeLabel;
import y.view.Graph2D;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.YLabel;

public class LabelGraphicsParser extends ItemParser {
	/**
	 * Maps a model keyword to a node label model byte. It is read only when the anchor is external
	 * or unrecognized and a model attribute is present.
	 */
	public final static Map nodeLabelModelMap;
	public final static Map edgeLabelModelMap;
	/**
	 * Maps a keyword to an edge label position byte. It is consulted only when a position
	 * attribute is present.
	 */
	public final static Map edgeLabelPosMap;
	public final static Map edgeLabelPrefMap;
	/**
	 * Holds the compass-point anchors outside the node. A hit here takes its model from the model
	 * attribute, or from a default when that attribute is absent.
	 */
	public final static Map externalNodeLabelPosMap;
	/**
	 * Holds the anchors inside the node. A hit here forces the INTERNAL model whatever the model
	 * attribute says.
	 */
	public final static Map internalNodeLabelPosMap;

	static {
		// The capacities passed to these maps are only sizing hints; here seven entries go into a
		// map created with capacity 11.
		nodeLabelModelMap = new HashMap(11);
		nodeLabelModelMap.put("free", Byte.valueOf(NodeLabel.FREE));
		nodeLabelModelMap.put("sides", Byte.valueOf(NodeLabel.SIDES));
		nodeLabelModelMap.put("corners", Byte.valueOf(NodeLabel.CORNERS));
		nodeLabelModelMap.put("eight_pos", Byte.valueOf((byte) 5));
		nodeLabelModelMap.put("sandwich", Byte.valueOf(NodeLabel.SANDWICH));
		nodeLabelModelMap.put("internal", Byte.valueOf(NodeLabel.INTERNAL));
		nodeLabelModelMap.put("edge_opposite", Byte.valueOf((byte) 6));

		externalNodeLabelPosMap = new HashMap(11);
		externalNodeLabelPosMap.put("n", Byte.valueOf((byte) 108));
		externalNodeLabelPosMap.put("nw", Byte.valueOf((byte) 104));
		externalNodeLabelPosMap.put("ne", Byte.valueOf((byte) 105));
		externalNodeLabelPosMap.put("w", Byte.valueOf((byte) 111));
		externalNodeLabelPosMap.put("e", Byte.valueOf((byte) 110));
		externalNodeLabelPosMap.put("sw", Byte.valueOf((byte) 107));
		externalNodeLabelPosMap.put("s", Byte.valueOf((byte) 109));
		externalNodeLabelPosMap.put("se", Byte.valueOf((byte) 106));

		internalNodeLabelPosMap = new HashMap(11);
		internalNodeLabelPosMap.put("c", Byte.valueOf(NodeLabel.CENTER));
		internalNodeLabelPosMap.put("t", Byte.valueOf((byte) 102));
		internalNodeLabelPosMap.put("tl", Byte.valueOf((byte) 117));
		internalNodeLabelPosMap.put("tr", Byte.valueOf((byte) 118));
		internalNodeLabelPosMap.put("r", Byte.valueOf((byte) 116));
		internalNodeLabelPosMap.put("l", Byte.valueOf((byte) 115));
		internalNodeLabelPosMap.put("bl", Byte.valueOf((byte) 119));
		internalNodeLabelPosMap.put("b", Byte.valueOf((byte) 101));
		internalNodeLabelPosMap.put("br", Byte.valueOf((byte) 120));

		edgeLabelModelMap = new HashMap(23);
		edgeLabelModelMap.put("centered", Byte.valueOf(EdgeLabel.CENTERED));
		edgeLabelModelMap.put("center_slider", Byte.valueOf((byte) 5));
		edgeLabelModelMap.put("side_slider", Byte.valueOf((byte) 6));
		edgeLabelModelMap.put("free", Byte.valueOf(EdgeLabel.FREE));
		edgeLabelModelMap.put("two_pos", Byte.valueOf((byte) 0));
		edgeLabelModelMap.put("three_center", Byte.valueOf((byte) 3));
		edgeLabelModelMap.put("six_pos", Byte.valueOf((byte) 2));

		edgeLabelPosMap = new HashMap(23);
		edgeLabelPosMap.put("center", Byte.valueOf(EdgeLabel.CENTER));
		edgeLabelPosMap.put("tcentr", Byte.valueOf((byte) 18));
		edgeLabelPosMap.put("scentr", Byte.valueOf((byte) 17));
		edgeLabelPosMap.put("anywhere", Byte.valueOf((byte) 99));
		edgeLabelPosMap.put("stail", Byte.valueOf((byte) 15));
		edgeLabelPosMap.put("ttail", Byte.valueOf((byte) 16));
		edgeLabelPosMap.put("tail", Byte.valueOf((byte) 11));
		edgeLabelPosMap.put("shead", Byte.valueOf((byte) 13));
		edgeLabelPosMap.put("thead", Byte.valueOf((byte) 14));
		edgeLabelPosMap.put("head", Byte.valueOf((byte) 10));

		edgeLabelPrefMap = new HashMap(20);
		edgeLabelPrefMap.put("target", Byte.valueOf((byte) 2));
		edgeLabelPrefMap.put("target_right", Byte.valueOf((byte) 34));
		edgeLabelPrefMap.put("target_left", Byte.valueOf((byte) 18));
		edgeLabelPrefMap.put("target_on_edge", Byte.valueOf((byte) 10));
		edgeLabelPrefMap.put("source", Byte.valueOf((byte) 1));
		edgeLabelPrefMap.put("source_right", Byte.valueOf((byte) 33));
		edgeLabelPrefMap.put("source_left", Byte.valueOf((byte) 17));
		edgeLabelPrefMap.put("source_on_edge", Byte.valueOf((byte) 9));
		edgeLabelPrefMap.put("center", Byte.valueOf((byte) 4));
		edgeLabelPrefMap.put("center_right", Byte.valueOf((byte) 36));
		edgeLabelPrefMap.put("center_left", Byte.valueOf((byte) 20));
		edgeLabelPrefMap.put("center_on_edge", Byte.valueOf((byte) 12));
		edgeLabelPrefMap.put("anywhere", Byte.valueOf((byte) 0));
		edgeLabelPrefMap.put("left", Byte.valueOf((byte) 16));
		edgeLabelPrefMap.put("right", Byte.valueOf((byte) 32));
		edgeLabelPrefMap.put("on_edge", Byte.valueOf((byte) 8));
	}

	/**
	 * The map is stored as given and not copied, so the caller's later changes to it are seen by
	 * commitValues.
	 */
	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}

	/**
	 * Starts with an empty attribute map so that values from the previous label do not carry over
	 * into this one.
	 */
	public void resetItem() {
		attributes = new HashMap(23);
	}

	/**
	 * Simple properties are set only when their attribute string is non-empty, so the label keeps
	 * its current value for anything the GML leaves out. Placement comes after these: the model is
	 * chosen before any position, offset or model parameter is set.
	 */
	public void commitValues(YLabel label) {
		String text = getString("text");
		if (!"".equals(text)) {
			label.setText(text);
		}

		String configuration = getString("configuration");
		if (!"".equals(configuration)) {
			label.setConfiguration(configuration);
		}

		String fill = getString("fill");
		if (!"".equals(fill)) {
			label.setBackgroundColor(GMLIOHandler.decodeColor(fill));
		}

		String color = getString("color");
		if (!"".equals(color)) {
			label.setTextColor(GMLIOHandler.decodeColor(color));
		}

		String outline = getString("outline");
		if (!"".equals(outline)) {
			label.setLineColor(GMLIOHandler.decodeColor(outline));
		}

		// The attribute is tested as a string before it is read as a number; rotationAngle,
		// visible and iconTextGap below use the same guard.
		if (!"".equals(getString("fontSize"))) {
			label.setFontSize(getInt("fontSize"));
		}

		String fontStyle = getString("fontStyle");
		if (!"".equals(fontStyle)) {
			label.setFontStyle(decodeFontStyle(fontStyle));
		}

		String fontName = getString("fontName");
		if (!"".equals(fontName)) {
			label.setFontName(fontName);
		}

		String alignment = getString("alignment");
		if (!"".equals(alignment)) {
			label.setAlignment(decodeAlignment(alignment));
		}

		if (!"".equals(getString("rotationAngle"))) {
			label.setRotationAngle(getDouble("rotationAngle"));
		}

		if (!"".equals(getString("visible"))) {
			label.setVisible(getBoolean("visible"));
		}

		// The icon spec is first tried as an absolute URL and otherwise resolved against the URL
		// of the graph that owns the label's node or edge.
		String icon = getString("icon");
		if (!"".equals(icon)) {
			Graph2D graph = null;
			if (label instanceof NodeLabel) {
				graph = (Graph2D)((NodeLabel)label).getNode().getGraph();
			} else if (label instanceof EdgeLabel) {
				graph = (Graph2D)((EdgeLabel)label).getEdge().getGraph();
			}
			URL url = resolveUrl(icon, graph.getURL());

			// a relative path without a graph URL cannot be resolved and leaves the label without icon
			if (url != null) {
				label.setIcon(new ImageIcon(url));
			}
		}

		String horizontalTextPosition = getString("horizontalTextPosition");
		if (!"".equals(horizontalTextPosition)) {
			label.setHorizontalTextPosition(decodeHorizontalTextPosition(horizontalTextPosition));
		}

		String verticalTextPosition = getString("verticalTextPosition");
		if (!"".equals(verticalTextPosition)) {
			label.setVerticalTextPosition(decodeVerticalTextPosition(verticalTextPosition));
		}

		if (!"".equals(getString("iconTextGap"))) {
			// The gap is narrowed to a byte, so values outside -128..127 wrap around; for example,
			// 200 becomes -56.
			label.setIconTextGap((byte)getInt("iconTextGap"));
		}

		// There is no presence check here, unlike the attributes above, so underlining is set on
		// every call.
		label.setUnderlinedTextEnabled(getBoolean("underlineText"));

		// Both the serialized string and its class name are required. The class is loaded by name
		// and the string is converted to an instance of it. Any exception or linkage error is
		// passed to D.bug, and setUserData is then not called.
		if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass")) {
			final String serializedObject = getString("userdata");
			final String className = getString("userdataclass");
			try {
				final java.lang.Class userDataClass = java.lang.Class.forName(className);
				final Object userData = ObjectStringConversion.getInstance().convertToObject(serializedObject, userDataClass);
				label.setUserData(userData);
			} catch (Exception e) {
				D.bug("Could not parse userdata " + serializedObject + " [" + className + "] " + e);
			} catch (LinkageError le) {
				D.bug("Could not parse userdata " + serializedObject + " [" + className + "] " + le);
			}
		}

		// This branch checks for the key's presence, not for emptiness; any unrecognized policy
		// string decodes to 0.
		if (attributes.containsKey("autoSizePolicy")) {
			label.setAutoSizePolicy(decodeAutoSizePolicy(getString("autoSizePolicy")));
		}

		final String anchor = getString("anchor");

		if (label instanceof NodeLabel) {
			NodeLabel nodeLabel = (NodeLabel)label;

			Byte modelValue = null;
			Byte externalPosition = null;

			// An internal anchor takes precedence: its byte becomes the position and the model is
			// forced to INTERNAL. For example, anchor "tl" gives model INTERNAL with the byte
			// stored for "tl".
			if ((modelValue = (Byte)internalNodeLabelPosMap.get(anchor)) instanceof Byte) {
				label.setModel(NodeLabel.INTERNAL);
				label.setPosition(modelValue);
			} else if ((externalPosition = (Byte)externalNodeLabelPosMap.get(anchor)) instanceof Byte) {
				if (attributes.containsKey("model")) {
					modelValue = (Byte)nodeLabelModelMap.get(getString("model"));
					if (modelValue instanceof Byte) {
						label.setModel(modelValue);
					}
				} else {
					label.setModel((byte) 5);
				}
				label.setPosition(externalPosition);
			} else {
				// With no recognized anchor, the model attribute is applied first, but x and y
				// together override it with FREE.
				if (attributes.containsKey("model")) {
					modelValue = (Byte)nodeLabelModelMap.get(getString("model"));
					if (modelValue instanceof Byte) {
						label.setModel(modelValue);
					}
				}
				if (attributes.containsKey("x") && attributes.containsKey("y")) {
					label.setModel(NodeLabel.FREE);
					final NodeRealizer realizer = nodeLabel.getRealizer();
					if (realizer != null) {
						// Here x and y are absolute coordinates, and the offset is their
						// difference from the realizer's x and y. For example, a label at x 130 on
						// a realizer at x 100 gives dx 30. Without a realizer, the label is left
						// FREE and no offset is set.
						final double dx = getDouble("x") - realizer.getX();
						final double dy = getDouble("y") - realizer.getY();
						nodeLabel.setOffset(dx, dy);
					}
				}
			}

			// The border distance is applied after the anchor has been handled, whichever anchor
			// branch ran.
			if (attributes.containsKey("borderDistance")) {
				nodeLabel.setDistance(getDouble("borderDistance"));
			}
		}

		if (label instanceof EdgeLabel) {
			EdgeLabel edgeLabel = (EdgeLabel)label;
			Byte modelValue = null;
			// An unknown model keyword leaves the edge label's current model in place.
			if (attributes.containsKey("model")) {
				modelValue = (Byte)edgeLabelModelMap.get(getString("model"));
				if (modelValue instanceof Byte) {
					label.setModel(modelValue);
				}
			}
			// an explicit position takes precedence over the x/y location
			if (attributes.containsKey("position")) {
				modelValue = (Byte)edgeLabelPosMap.get(getString("position"));
				if (modelValue instanceof Byte) {
					label.setPosition(modelValue);
				}
			} else if (attributes.containsKey("x") && attributes.containsKey("y")) {
				final double x = getDouble("x");
				final double y = getDouble("y");
				edgeLabel.getLabelModel();
				final Object parameter = edgeLabel.getBestModelParameterForLocation(x, y);
				if (parameter != null) {
					edgeLabel.setModelParameter(parameter);
				}
			}
		}
		// Content size is applied last, to both node and edge labels, and only when width and
		// height are both present.
		if (this.getAttributes().containsKey("contentWidth") && this.getAttributes().containsKey("contentHeight")) {
			label.setContentSize(this.getDouble("contentWidth"), this.getDouble("contentHeight"));
		}
	}

	/**
	 * Any string that matches none of the four keywords returns 0. The argument must be non-null
	 * because equals is called on it.
	 */
	public static byte decodeAutoSizePolicy(final String s) {
		if (s.equals("node_size")) {
			return 3;
		} else if (s.equals("none")) {
			return 4;
		} else if (s.equals("node_width")) {
			return 1;
		} else if (s.equals("node_height")) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Only exact lowercase keywords match, so "Bold" decodes to PLAIN. The keyword bolditalic sets
	 * both flags at once.
	 */
	public static int decodeFontStyle(String str) {
		if (str.equals("bolditalic")) {
			return Font.BOLD | Font.ITALIC;
		} else if (str.equals("bold")) {
			return Font.BOLD;
		} else if (str.equals("italic")) {
			return Font.ITALIC;
		} else {
			return Font.PLAIN;
		}
	}

	/**
	 * Four keywords map to distinct values; any other string returns 2.
	 */
	public static byte decodeHorizontalTextPosition(String v) {
		if (v.equals("left")) {
			return 8;
		} else if (v.equals("right")) {
			return 16;
		} else if (v.equals("left_aligned")) {
			return 32;
		} else if (v.equals("right_aligned")) {
			return 64;
		} else {
			return 2;
		}
	}

	/**
	 * Only top and center are matched, so bottom and every other string return 4.
	 */
	public static byte decodeVerticalTextPosition(String v) {
		if (v.equals("top")) {
			return 1;
		} else if (v.equals("center")) {
			return 2;
		} else {
			return 4;
		}
	}

	/**
	 * Any value other than left or right gives centered alignment.
	 */
	public static byte decodeAlignment(String v) {
		if (v.equals("left")) {
			return YLabel.ALIGN_LEFT;
		} else if (v.equals("right")) {
			return YLabel.ALIGN_RIGHT;
		} else {
			return YLabel.ALIGN_CENTER;
		}
	}

	/**
	 * Tries spec as an absolute URL first. If that is malformed, spec is resolved relative to
	 * base, and null is returned when that also fails.
	 */
	URL resolveUrl(String spec, URL base) {
		try {
			return new URL(spec);
		} catch (MalformedURLException e) {
			try {
				return new URL(base, spec);
			} catch (MalformedURLException ee) {
				return null;
			}
		}
	}
}
