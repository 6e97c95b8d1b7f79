// Stand-in for ZBar's Image (net.sourceforge.zbar): a frame of the given size and fourcc format ("Y800"/"GREY" is
// 8-bit luminance; the Y plane at the start of an NV21 camera frame reads the same).
package net.sourceforge.zbar;

public class Image {
    final int width, height;
    byte[] data;

    /**
     * Unlike ZBar's Image, this one ignores the format.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
