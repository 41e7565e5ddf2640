// Stand-in: the image loader's module interface under the obfuscated name that GlideConfiguration implements; the loader applies a module to its builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
