// Replacement of the short name com.d.a.a.a.b.b (disk cache file names), handing on to Universal
// Image Loader's com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator.
package com.d.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

public class b extends HashCodeFileNameGenerator {
}
