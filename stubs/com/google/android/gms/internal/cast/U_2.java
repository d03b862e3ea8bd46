// Stand-in for the Cast library's internal flag store: i(key, bundle) keeps the bundle's value for key.
package com.google.android.gms.internal.cast;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class U_2 {
    public static final Map<String, Object> values = new HashMap<>();

    public static void i(String key, Bundle bundle) {
        values.put(key, bundle.get(key));
    }
}
