package com.ralnoza.app;

import com.google.zxing.oned.Code128Writer;

/** Code 128 bar pattern through zxing. */
public class Code128 {

    /** One entry per module (true = bar), no quiet zone; IllegalArgumentException on a code
     *  Code 128 cannot carry. */
    public static boolean[] modules(String code) {
        return new Code128Writer().encode(code == null ? "" : code);
    }
}
