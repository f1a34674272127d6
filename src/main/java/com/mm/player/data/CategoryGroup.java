/*
 * Named group of categories with a display order. Countries are not set by the constructor and
 * stay null until setCountries is called.
 */
package com.mm.player.data;

import java.util.List;

public class CategoryGroup {
	private String name;
	private List<Category> categories;
	private List<Country> countries;
	/**
	 * Sort key given by whoever creates the group; nothing in this class compares it.
	 */
	private int order;

	public CategoryGroup(String name, List<Category> categories, int order) {
		super();
		this.name = name;
		this.categories = categories;
		this.order = order;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public String getName() {
		return name;
	}

	public List<Country> getCountries() {
		return countries;
	}

	public void setCountries(List<Country> countries) {
		this.countries = countries;
	}

	public int getOrder() {
		return order;
	}
}
