/*
 * Empty package-private interface annotated to treat parameters as non-null by default.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface NonnullParameters {}
