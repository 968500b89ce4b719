// Stand-in for JIDE's palette.MutablePalette: the palette type colour maps are built from.
package com.jidesoft.palette;

public interface MutablePalette extends Palette {
}
