/*
 * Shared view of a listed device: its name, lock state and listing kind.
 */
package com.lanviro.libZaldedex;

public interface IZaldedexListing {
    String getName();
    boolean isLocked();
    ZaldedexListingEnum getListingType();
}
