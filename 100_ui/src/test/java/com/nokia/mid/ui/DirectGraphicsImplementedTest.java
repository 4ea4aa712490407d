/*
 * Checks the two conversions that DirectGraphicsImplemented provides. One turns DirectGraphics
 * manipulation flags, alone or combined, into Sprite transforms. The other turns pixels of the
 * 4444, 565, 1555, 888 and 444 formats into ARGB and back.
 */
package com.nokia.mid.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/** The rules every DirectGraphics caller rests on: manipulations and pixel formats. */
public class DirectGraphicsImplementedTest {

    @Test
    public void manipulationsBecomeSpriteTransforms() {
        assertEquals(Sprite.TRANS_NONE, DirectGraphicsImplemented.transform(0));
        assertEquals(Sprite.TRANS_MIRROR, DirectGraphicsImplemented.transform(DirectGraphics.FLIP_HORIZONTAL));
        // A vertical flip is the same as a horizontal mirror turned by 180°.
        assertEquals(Sprite.TRANS_MIRROR_ROT180, DirectGraphicsImplemented.transform(DirectGraphics.FLIP_VERTICAL));
        // Rotations turn counter-clockwise; Sprite turns clockwise.
        assertEquals(Sprite.TRANS_ROT270, DirectGraphicsImplemented.transform(DirectGraphics.ROTATE_90));
        assertEquals(Sprite.TRANS_ROT180, DirectGraphicsImplemented.transform(DirectGraphics.ROTATE_180));
        assertEquals(Sprite.TRANS_ROT90, DirectGraphicsImplemented.transform(DirectGraphics.ROTATE_270));
        // Flipping both ways is a plain 180° turn.
        assertEquals(Sprite.TRANS_ROT180, DirectGraphicsImplemented.transform(
                DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL));
        assertEquals(Sprite.TRANS_MIRROR_ROT270, DirectGraphicsImplemented.transform(
                DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90));
    }

    @Test
    public void pixelFormatsConvertToAndFromArgb() {
        // In 4444 each nibble is doubled up to a byte. 0xFF0A gives alpha FF, red FF, green 00 and
        // blue AA.
        assertEquals(0xFFFF00AA, DirectGraphicsImplemented.toARGB(0xFF0A, 4444, true));
        // With the alpha flag false, the pixel's alpha nibble is ignored and the result is opaque.
        assertEquals(0x00FF00AA | 0xFF000000, DirectGraphicsImplemented.toARGB(0x0F0A, 4444, false));
        assertEquals(0x000000FF, DirectGraphicsImplemented.toARGB(0x000F, 4444, true));
        // Going back keeps the top nibble of each byte: 80, FF, 80, 00 becomes 8, F, 8, 0.
        assertEquals(0x8F80, DirectGraphicsImplemented.fromARGB(0x80FF8000, 4444));
        assertEquals(0xFFFF0000, DirectGraphicsImplemented.toARGB(0xF800, 565, true));
        assertEquals(0x07E0, DirectGraphicsImplemented.fromARGB(0xFF00FF00, 565));
        // In 1555 the top bit is alpha. With that bit clear the red pixel is fully transparent,
        // and with it set (0xFC00) the pixel is opaque.
        assertEquals(0x00FF0000, DirectGraphicsImplemented.toARGB(0x7C00, 1555, true));
        assertEquals(0xFFFF0000, DirectGraphicsImplemented.toARGB(0xFC00, 1555, true));
        assertEquals(0x7C00 | 0x8000, DirectGraphicsImplemented.fromARGB(0xFFFF0000, 1555));
        // 888 has no alpha, so the result is made opaque.
        assertEquals(0xFF123456, DirectGraphicsImplemented.toARGB(0x123456, 888, true));
        // 444 keeps only the colour nibbles and drops alpha.
        assertEquals(0x0FFF, DirectGraphicsImplemented.fromARGB(0x00FFFFFF, 444));
    }
}
