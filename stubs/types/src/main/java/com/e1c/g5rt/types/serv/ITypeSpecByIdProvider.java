// Stand-in for the outside module com.e1c.g5rt.types: finds a type spec by its id.
package com.e1c.g5rt.types.serv;

import com.e1c.g5rt.types.G5TypeSpec;

public interface ITypeSpecByIdProvider {

	G5TypeSpec findById(String id);

	G5TypeSpec getById(String id);
}
