/*
 * Callback given a map; UserIdentity passes it attribute batches.
 */
package com.lanviza;

import java.util.HashMap;

public interface MapCallback {
    void accept(HashMap map);
}
