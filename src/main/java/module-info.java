/**
 * Module descriptor that requires Dagger, javax.inject, Jackson core and the runtime's types,
 * bytes, model, commons and rtmetadata API modules. It exports the public API, the Dagger module
 * package, the converter SPI and the internal implementation package.
 */
module com.e1c.g5rt.appengine.core.rtmetadata.serialization {
	requires dagger;
	requires javax.inject;

	requires com.fasterxml.jackson.core;

	requires datalayer.types;
	requires com.e1c.g5rt.bytes;

	requires com.e1c.g5rt.appengine.core.mdd.model;

	//g5 utils
	requires com.e1c.g5rt.types;
	requires com.e1c.g5rt.appengine.core.commons;

	requires com.e1c.g5rt.appengine.core.rtmetadata.api;

	requires fast.uuid;

	exports com.e1c.g5rt.appengine.core.rtmetadata.serialization;
    exports com.e1c.g5rt.appengine.core.rtmetadata.serialization.component;
    exports com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi;

    exports com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;
}
