/* Stand-in for Minecraft (the game is not served by any reachable registry): an NBT list (type 9) of elements of one type. */
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    /** The type id of the elements; 0 while the list is empty. */
    public byte getElementType() {
        return list.isEmpty() ? 0 : list.getFirst().getId();
    }

    public boolean add(Tag tag) {
        return list.add(tag);
    }

    public Tag get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public CompoundTag getCompound(int index) {
        return list.get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public String getString(int index) {
        return list.get(index) instanceof StringTag string ? string.getAsString() : "";
    }
}
