package com.sytevia.recipe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * A trigger of the recipe definitions ("triggers" of the recipe JSON); permissions: groups of
 * which one permission each must be connected for discovery.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trigger {
	public int id;
	public ArrayList<ArrayList<String>> permissions;
}
