/*
 * Factory that supplies the Converter set from SerializationModule.provideSpiItems. get, getItems
 * and the static provideItems all end in one call to that provider, and the result is null-checked
 * there. create hands out one shared factory instance.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.component;

import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

@DaggerGenerated
@SuppressWarnings({
	"unchecked",
	"rawtypes"
})
public final class SpiItemsFactory implements Factory<Set<Converter<?, ?>>> {

    public Set<Converter<?, ?>> getItems() {
	return provideItems();
    }

    /**
     * Returns a factory that returns {@code SerializationModule.provideSpiItems}.
     */
    public static SpiItemsFactory create() {
	// The holder class creates the shared instance only when create is first called, and class
	// initialization makes that creation thread-safe.
	return SpiItemsFactory.InstanceHolder.INSTANCE;
    }

    public static Set<Converter<?, ?>> provideItems() {
	// The raw cast bridges the wildcard set type. A null result from the provider raises an
	// exception instead of being returned.
	return (Set) Preconditions.checkNotNullFromProvides(SerializationModule.provideSpiItems());
    }

    @Override
    public Set<Converter<?, ?>> get() {
	return getItems();
    }

    private static final class InstanceHolder {
	private static final SpiItemsFactory INSTANCE = new SpiItemsFactory();
    }
}
