// Stand-in for Citizens' TraitFactory: trait classes by saved name.
package net.citizensnpcs.api.trait;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraitFactory {
    private final Map<String, Class<? extends Trait>> traits = new ConcurrentHashMap<>();

    public void registerTrait(TraitInfo info) {
        traits.put(info.getTraitName().toLowerCase(), info.getTraitClass());
    }

    public Class<? extends Trait> getTraitClass(String name) { return traits.get(name.toLowerCase()); }

    public <T extends Trait> T newTrait(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create trait " + type.getName(), e);
        }
    }
}
