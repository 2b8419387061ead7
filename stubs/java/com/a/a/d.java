// Stand-in for the crash-report service the launcher starts under this obfuscated name; which service
// it was cannot be told, so starting it does nothing.
package com.a.a;

import android.content.Context;

public final class d {
    private d() {
    }

    public static void a(Context context) {
    }
}
