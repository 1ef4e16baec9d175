/*
 * Value object for one GATT characteristic: a display name, UUID text and property bitmask, shown
 * by CharacteristicListAdapter. Equality and hashing use only the name, so entries with the same
 * name but different UUID or properties are equal and collapse in hash-based collections. toString
 * shows the name and properties but not the UUID.
 */
package com.velrator.ble.gattbrowser;

import java.util.Locale;

/**
 * Characteristics information.
 */
final class CharacteristicInfo {
    String name;
    String uuid;
    int property;

    CharacteristicInfo(String name, String uuid, int property) {
        this.name = name;
        this.uuid = uuid;
        this.property = property;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        CharacteristicInfo other = (CharacteristicInfo) object;
        // Two null names count as equal.
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return String.format(
                Locale.US,
                "CharacteristicInfo [name=%s, property=0x%02x]",
                this.name,
                this.property);
    }
}
