package com.sytevia.recipe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A recipe group ("connections" of the recipe JSON); recipes list the ids of their groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Connection {
	public int id;
	public String name;
	public int displayOrder;
}
