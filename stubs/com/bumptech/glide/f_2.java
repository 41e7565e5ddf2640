// Stand-in: the image loader's builder under the obfuscated name that GlideConfiguration sets; g is the decode format (served glide 3.7.0's DecodeFormat).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
