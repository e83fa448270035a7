/*
 * Copies a YUV_420_888 camera Image into one NV21 byte array: the full Y plane first, then the V
 * and U samples interleaved at quarter resolution. Row and pixel strides are used for every read,
 * so padded rows and chroma samples spaced apart in their planes both copy correctly.
 */
package eu.elnerex.mapi.hardware.implementations.barcodeScanner;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class Yuv420ToNv21Converter {

    public static byte[] convertYUV420ToNV21(Image imgYUV420) {
        if (imgYUV420.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Image format must be YUV_420_888");
        }

        int width = imgYUV420.getWidth();
        int height = imgYUV420.getHeight();

        // Calculate buffer sizes
        int ySize = width * height;
        // For 640x480, Y takes 307200 bytes and chroma takes 153600, giving an array of 460800
        // bytes; the sizes assume even width and height.
        int uvSize = width * height / 2;


        byte[] nv21 = new byte[ySize + uvSize];

        Image.Plane[] planes = imgYUV420.getPlanes();

        // y
        ByteBuffer yPlane = planes[0].getBuffer();

        // u
        ByteBuffer uPlane = imgYUV420.getPlanes()[1].getBuffer();

        // v
        ByteBuffer vPlane = imgYUV420.getPlanes()[2].getBuffer();


        int yRowStride = imgYUV420.getPlanes()[0].getRowStride();
        int yPixelStride = imgYUV420.getPlanes()[0].getPixelStride();

        int uRowStride = imgYUV420.getPlanes()[1].getRowStride();
        int uPixelStride = imgYUV420.getPlanes()[1].getPixelStride();

        int vRowStride = imgYUV420.getPlanes()[2].getRowStride();
        int vPixelStride = imgYUV420.getPlanes()[2].getPixelStride();

        // y plane
        int index = 0;
        for (int row = 0; row < height; row++) {
            int yRow = row * yRowStride;
            for (int col = 0; col < width; col++) {
                // Absolute get leaves the buffer position unchanged, so padding at the end of each
                // row is simply skipped.
                nv21[index++] = yPlane.get(yRow + col * yPixelStride);
            }
        }

        // Copy V and U planes interleaved
        for (int row = 0; row < height / 2; row++) {
            // Chroma has half the rows and half the columns; each pair writes V first and then U,
            // which is the NV21 order.
            int vRow = row * vRowStride;
            int uRow = row * uRowStride;
            for (int col = 0; col < width / 2; col++) {
                nv21[index++] = vPlane.get(vRow + col * vPixelStride);
                nv21[index++] = uPlane.get(uRow + col * uPixelStride);
            }
        }

        return nv21;
    }
}
