/*
 * Plain holder pairing a source model column with the color, label and description used to draw
 * it.
 */
package eye.vodel.common.graph;

import eye.transfer.EyeTableModel;

import java.awt.Color;

@SuppressWarnings({"serial", "UnusedDeclaration"})
public class TimeIndicator {
	public EyeTableModel source;
	public String column;
	public Color color;
	public String label;
	public String description;
}
