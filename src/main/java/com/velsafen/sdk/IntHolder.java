/*
 * Mutable int box, starting at zero, that lets code share and update one counter.
 */
package com.velsafen.sdk;

final class IntHolder {
    int value = 0;

    public IntHolder() {}
}
