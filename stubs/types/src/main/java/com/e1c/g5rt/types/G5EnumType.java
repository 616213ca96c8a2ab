// Stand-in for the outside module com.e1c.g5rt.types: an enum type, its own spec, whose items are
// found by their ids.
package com.e1c.g5rt.types;

import com.e1c.g5rt.types.vals.IG5EnumItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class G5EnumType extends G5TypeSpec implements IG5Type {

	private final Map<UUID, IG5EnumItem> items = new HashMap<>();

	public G5EnumType(String id, UUID... itemIds) {
		super(id);
		for (UUID itemId : itemIds) {
			items.put(itemId, new Item(itemId));
		}
	}

	/**
	 * The item with this id, or null.
	 */
	public IG5EnumItem getById(UUID id) {
		return items.get(id);
	}

	@Override
	public String serializeById() {
		return getId();
	}

	@Override
	IG5Type makeType(List<IG5Type> arguments) {
		return this;
	}

	private final class Item implements IG5EnumItem {

		private final UUID id;

		Item(UUID id) {
			this.id = id;
		}

		@Override
		public IG5Type getG5Type() {
			return G5EnumType.this;
		}

		@Override
		public UUID id() {
			return id;
		}

		@Override
		public String toString() {
			return getId() + '#' + id;
		}
	}
}
