/*
 * Package-private marker with no members, carrying only the non-null-by-default annotation for
 * parameters.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface SpiMarker {
}
