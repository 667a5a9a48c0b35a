package com.sytevia.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Base of the objects read from server JSON (Task, Recipe, UserPreference): fields the class does
 * not know are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pojo {
}
