/*
 * Country read from JSON by Gson, with countryId and countryName mapped onto id and name; toString
 * labels the id as serverId.
 */
package com.mm.player.data;

import com.google.gson.annotations.SerializedName;

public class Country {
	
	@SerializedName("countryId")
	private Long id;
	
	@SerializedName("countryName")
	private String name;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Country(Long id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return "Country [serverId=" + id + ", countryName=" + name + "]";
	}
	
	
}
