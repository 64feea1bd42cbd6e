// Stand-in for Citizens' LookClose trait: its settings are kept and saved; nothing turns.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.util.DataKey;

public class LookClose extends Trait {
    private double range;
    private boolean realisticLooking;

    public LookClose() { super("lookclose"); }

    public void setRange(double range) { this.range = range; }
    public void setRealisticLooking(boolean realistic) { realisticLooking = realistic; }

    @Override
    public void load(DataKey key) {
        range = Double.parseDouble(key.getString("range", "0"));
        realisticLooking = Boolean.parseBoolean(key.getString("realisticlooking", "false"));
    }

    @Override
    public void save(DataKey key) {
        key.setString("range", String.valueOf(range));
        key.setString("realisticlooking", String.valueOf(realisticLooking));
    }
}
