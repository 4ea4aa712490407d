package testkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The phone for an application's screen size: MicroEmulator's resizable device with its display
 * set to width x height and the soft keys' labels on the bottom row of that display, where the
 * emulator's own resizable device would leave them below a small screen.
 * Usage (./run): java testkit.Device WIDTH HEIGHT DIR, which writes DIR/phone/device.xml; put DIR
 * on the class path and start the emulator with --device phone/device.xml.
 */
public final class Device {

    public static final String RESOURCE = "phone/device.xml";

    private Device() {
    }

    public static void main(String[] args) throws IOException {
        write(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
    }

    public static void write(int width, int height, File dir) throws IOException {
        String s;
        try (InputStream in = Device.class.getResourceAsStream("/org/microemu/device/resizable/device.xml")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            s = out.toString(StandardCharsets.UTF_8);
        }
        int soft = Math.min(69, width / 2 - 1);
        s = s.replace("src=\"normal.png\"", "src=\"/org/microemu/device/resizable/normal.png\"");
        s = move(s, 0, 0, 176, 220, 0, 0, width, height);
        s = move(s, 0, 22, 176, 176, 0, 0, width, height - 18);
        s = move(s, 78, 206, 12, 12, width / 2 - 12, height - 14, 12, 12);
        s = move(s, 88, 206, 12, 12, width / 2, height - 14, 12, 12);
        s = move(s, 1, 203, 69, 16, 1, height - 17, soft, 16);
        s = move(s, 106, 203, 69, 16, width - soft - 1, height - 17, soft, 16);
        // As on Nokia phones, keys 2, 4, 6, 8 and 5 also give the game actions UP, LEFT, RIGHT,
        // DOWN and FIRE (the first button with a key code gives its game action).
        s = s.replaceFirst("(<button name=\"SELECT\">\\s*</button>)", "$1"
                + "\n        <button name=\"UP\" keyCode=\"50\" key=\"VK_F13\"/>"
                + "\n        <button name=\"LEFT\" keyCode=\"52\" key=\"VK_F14\"/>"
                + "\n        <button name=\"RIGHT\" keyCode=\"54\" key=\"VK_F15\"/>"
                + "\n        <button name=\"DOWN\" keyCode=\"56\" key=\"VK_F16\"/>"
                + "\n        <button name=\"SELECT\" keyCode=\"53\" key=\"VK_F17\"/>");
        File file = new File(dir, RESOURCE);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), s);
    }

    private static String move(String s, int x, int y, int w, int h, int nx, int ny, int nw, int nh) {
        return s.replaceFirst("<x>" + x + "</x>(\\s*)<y>" + y + "</y>(\\s*)<width>" + w
                + "</width>(\\s*)<height>" + h + "</height>", "<x>" + nx + "</x>$1<y>" + ny
                + "</y>$2<width>" + nw + "</width>$3<height>" + nh + "</height>");
    }
}
