/*
 * Serializable record of a function button: its id, a display name, a keys string, and a sort
 * number that orders buttons when they are read back.
 */
package com.roiding.rterm.bean;

import java.io.Serializable;

public class FunctionButton implements Serializable {

	/**
	 * A fixed serial version keeps serialized buttons readable as long as the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String keys;
	private long sortNumber;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public long getSortNumber() {
		return sortNumber;
	}

	public void setSortNumber(long sortNumber) {
		this.sortNumber = sortNumber;
	}
}
