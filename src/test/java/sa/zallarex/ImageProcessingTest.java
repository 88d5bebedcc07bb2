package sa.zallarex;

import org.junit.Test;

import sa.zallarex.heartrate.ImageProcessing;

import static org.junit.Assert.assertEquals;

public class ImageProcessingTest {

    /** An NV21 frame: width*height luma bytes, then interleaved V,U bytes for each 2x2 block. */
    private static byte[] nv21(int width, int height, int y, int v, int u) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < width * height ? y : (i - width * height) % 2 == 0 ? v : u);
        }
        return frame;
    }

    @Test
    public void redAverageFollowsTheYuvToRgbFormula() {
        // R = 1.164 (Y - 16) + 1.596 (V - 128); U does not enter red.
        assertEquals(Math.round(1.164 * (128 - 16) + 1.596 * (200 - 128)),
                ImageProcessing.decodeYUV420SPtoRedAvg(nv21(8, 6, 128, 200, 40), 6, 8), 1);
        // Grey (V = 128): red is about the luma.
        assertEquals(128, ImageProcessing.decodeYUV420SPtoRedAvg(nv21(8, 6, 128, 128, 128), 6, 8), 3);
    }
}
