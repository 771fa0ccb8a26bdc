package nl.mitevo.programmer.ui;

import nl.mitevo.programmer.IconLevel;

/**
 * Data for one entry in the status list.
 */
public class StatusItem {
	
	/**
	 * Some text to put in a header bar.
	 */
	public String header;
	
	/**
	 * The text of the item.
	 */
	public String subtext;
	
	/**
	 * The icon level to determine the color to use.
	 */
	public IconLevel level;
	
	/**
	 * Construct a {@linkplain StatusItem} with some information.
	 * 
	 * @param header The text to describe the section or category.
	 * @param subtext The sub text describing the information.
	 * @param state The {@linkplain IconLevel} to determine the color to use.
	 */
	public StatusItem(String header, String subtext, IconLevel state) {
		this.header = header;
		this.subtext = subtext;
		level = state;
	}
	
	/**
	 * Constructs a {@linkplain StatusItem} as a header, used to put a heading on a single
	 * or list of {@linkplain StatusItem}s.
	 * @param header The header to display.
	 */
	public StatusItem(String header) {
		// subtext and level stay null here; only the header text is set.
		this.header = header;
	}
	
	/**
	 * Sets the values of a {@linkplain StatusItem} that was previously added to the status list.
	 * @param subtext The text to display for this item.
	 * @param state The state of this item, meaning the display color.
	 */
	public void set(String subtext, IconLevel state) {
		// This can also turn a header-only item into a full entry, since it fills the fields the
		// one-argument constructor leaves null.
		this.subtext = subtext;
		this.level = state;
	}
}
