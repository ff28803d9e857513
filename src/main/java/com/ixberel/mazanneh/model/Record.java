/*
 * Mutable holder pairing a count with title and description text.
 */
package com.ixberel.mazanneh.model;

public class Record {

	public int count;
	/**
	 * Both strings stay null until assigned.
	 */
	public String title, description;
}
