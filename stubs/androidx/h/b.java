// Replacement of the short name androidx.h.b (the multidex application), handing on to
// androidx.multidex.MultiDexApplication.
package androidx.h;

import androidx.multidex.MultiDexApplication;

public class b extends MultiDexApplication {
}
