// Stand-in for Citizens' SkinTrait: the skin name is kept and saved; nothing is fetched.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.util.DataKey;

public class SkinTrait extends Trait {
    private String skinName;

    public SkinTrait() { super("skintrait"); }

    public void setSkinName(String name) { skinName = name; }

    @Override
    public void load(DataKey key) { skinName = key.getString("skinName", null); }

    @Override
    public void save(DataKey key) {
        if (skinName != null) key.setString("skinName", skinName);
    }
}
