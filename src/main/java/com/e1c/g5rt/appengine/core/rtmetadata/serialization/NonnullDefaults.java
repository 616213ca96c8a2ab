/*
 * Empty interface annotated so that parameters are treated as non-null by default.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface NonnullDefaults {

}
