/*
 * Stand-in for ILastLocationFinder of the "Android location best practices" sample library, which
 * no registry serves. The app only declares a field of this type, so it is the type alone.
 */
package com.radioactiveyak.location_best_practices.utils.base;

public interface ILastLocationFinder {
}
