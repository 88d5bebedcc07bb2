package sa.zallarex.heartrate;

/**
 * Works out the redness of a camera preview frame.
 */
public class ImageProcessing {

    /**
     * Decodes an NV21 (YUV420SP) frame to RGB and returns the mean red value, 0 to 255.
     */
    public static int decodeYUV420SPtoRedAvg(byte[] yuv420sp, int height, int width) {
        if (yuv420sp == null) return 0;
        final int frameSize = width * height;
        long sum = 0;
        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0) y = 0;
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    uvp++;
                }
                int r = (1192 * y + 1634 * v) >> 10;
                sum += Math.max(0, Math.min(255, r));
            }
        }
        return (int) (sum / frameSize);
    }
}
