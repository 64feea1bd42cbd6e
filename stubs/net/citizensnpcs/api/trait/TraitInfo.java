// Stand-in for Citizens' TraitInfo: a trait class and the name it is saved under.
package net.citizensnpcs.api.trait;

public final class TraitInfo {
    private final Class<? extends Trait> traitClass;
    private String name;

    private TraitInfo(Class<? extends Trait> traitClass) { this.traitClass = traitClass; }

    public static TraitInfo create(Class<? extends Trait> traitClass) { return new TraitInfo(traitClass); }

    public TraitInfo withName(String traitName) {
        name = traitName;
        return this;
    }

    public String getTraitName() { return name; }
    public Class<? extends Trait> getTraitClass() { return traitClass; }
}
