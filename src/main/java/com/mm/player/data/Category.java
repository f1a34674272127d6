/*
 * Server category read by Gson, which maps the JSON keys cateName and cateId onto name and
 * serverId and builds the object through the empty constructor.
 */
package com.mm.player.data;

import com.google.gson.annotations.SerializedName;

public class Category {
	
	@SerializedName("cateName")
	private String name;
	
	@SerializedName("cateId")
	private Long serverId;

	public Category() {
	}

	public Category(String name, Long serverId) {
		super();
		this.name = name;
		this.serverId = serverId;
	}

	public String getName() {
		return name;
	}

	public Long getServerId() {
		return serverId;
	}

	@Override
	public String toString() {
		return "Category [name=" + name + ", serverId=" + serverId + "]";
	}

}
