// Stand-in for the outside module com.e1c.g5rt.types: an item of an enum type.
package com.e1c.g5rt.types.vals;

import com.e1c.g5rt.types.IG5Type;

import java.util.UUID;

public interface IG5EnumItem {

	IG5Type getG5Type();

	UUID id();
}
