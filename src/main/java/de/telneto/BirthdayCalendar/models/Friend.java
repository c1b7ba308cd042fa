package de.telneto.BirthdayCalendar.models;

/**
 * A Facebook friend in the invite list. toString() gives the id, which the request's "to"
 * parameter joins.
 */
public class Friend {

	private String id;
	private String name;
	private boolean selected = false;

	public Friend(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return id;
	}
}
