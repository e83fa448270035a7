// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

import android.content.Context;

import com.pax.dal.entity.DecodeResult;

/** Decodes barcodes in camera frames (NV21). */
public interface IScanCodec {
    void init(Context context, int width, int height);

    void enableFormat(int format);

    DecodeResult decode(byte[] nv21);

    void release();
}
