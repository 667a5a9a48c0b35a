package com.sytevia.recipe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * An action of the recipe definitions ("actions" of the recipe JSON). executorType 1 runs on the
 * client; others are sent to the server as methodName with parameters. permissions: groups of
 * which one permission each must be connected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Action {
	public int id;
	public int executorType;
	public String methodName;
	public ArrayList<String> parameters;
	public ArrayList<ArrayList<String>> permissions;
}
