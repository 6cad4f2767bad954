// Part of the XR device and backend stand-ins: the simulated firmware image starts with the line
// "XRFW <version> <architecture>[,<architecture>...]".
package device;

import java.nio.charset.StandardCharsets;

public final class Firmware {
    private Firmware() {
    }

    /** The image's first line split into its words, or null when it is not an XR image. */
    public static String[] header(byte[] image) {
        int end = 0;
        while (end < image.length && end < 200 && image[end] != '\n') {
            end++;
        }
        String[] words = new String(image, 0, end, StandardCharsets.UTF_8).trim().split(" ");
        return words.length == 3 && words[0].equals("XRFW") ? words : null;
    }

    public static String version(byte[] image) {
        String[] words = header(image);
        return words == null ? null : words[1];
    }
}
