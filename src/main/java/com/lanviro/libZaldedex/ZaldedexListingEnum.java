/*
 * Tells whether a listing is a scanned device or a connected one.
 */
package com.lanviro.libZaldedex;

enum ZaldedexListingEnum {
    ZaldedexListing_Available,
    ZaldedexListing_Connected;
}
