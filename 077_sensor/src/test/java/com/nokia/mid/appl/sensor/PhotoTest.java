package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.nokia.mid.appl.sensor.util.PngEncoder;

import testkit.Phone;
import testkit.Reach;

/**
 * A photo from the camera: on a phone without the memory roots' properties (its folders at
 * file:///Sensor/), which the application takes for one with a camera, the new folio's image is
 * a photo; the image is then changed for another photo.
 */
public class PhotoTest extends SensorPhone {

    @Override
    void files(Path memory) throws Exception {
        System.clearProperty("fileconn.dir.private");
        System.clearProperty("fileconn.dir.photos");
    }

    @Test
    public void theFolioImageIsAPhotoAndIsChangedForAnother() throws Exception {
        pick("My folio");
        await("the question", () -> phone.commandLabels().contains("Create"));
        command("Create");
        phone.waitFor(TextBox.class).setString("Ann");
        command("Continue");
        await("the second question", () -> phone.commandLabels().contains("Yes"));
        command("Yes");
        await("the item choice", () -> titled("Add"));
        assertEquals(Arrays.asList("Add", "From file", "Photo"), phone.texts());
        choose("Photo");
        await("the camera", () -> titled("Camera") && phone.commandLabels().contains("Capture"));
        command("Capture");
        await("the folio", () -> titled("My folio") && phone.commandLabels().contains("Edit"));
        Path image = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem/Sensor/MyFolio/image1.png");
        assertTrue("a picture, not one colour", colours(Files.readAllBytes(image)) > 1);

        command("Edit");
        await("the edit commands", () -> phone.commandLabels().contains("Details"));
        for (int i = 0; i < 2; i++) {
            phone.press(Phone.DOWN);
        }
        await("the image row", () -> "image1.png".equals(Reach.get(Reach.get(phone.current(), "current"), "text")));
        command("Details");
        await("the item choice", () -> titled("Add"));
        choose("Photo");
        await("the camera", () -> titled("Camera") && phone.commandLabels().contains("Capture"));
        command("Capture");
        // The new photo waits beside the old image until the folio is saved.
        Path photo = Paths.get(image + ".tmp");
        await("the folio", () -> titled("My folio") && phone.commandLabels().contains("Save") && Files.exists(photo));
        byte[] taken = Files.readAllBytes(photo);
        command("Save");
        await("the new photo saved", () -> !Files.exists(photo));
        assertArrayEquals(taken, Files.readAllBytes(image));
    }

    /** A picture of the phone's size is more image data than one 32 KB batch: it reads back whole. */
    @Test
    public void aPictureOverOneBatchReadsBackWhole() throws Exception {
        int[] rgb = new int[176 * 208];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = i < rgb.length / 2 ? 0xFF0000FF : 0xFFFF0000;
        }
        byte[] png = PngEncoder.encode(rgb, 176, 208, (byte) 3);
        Image picture = Image.createImage(png, 0, png.length);
        int[] row = new int[176];
        picture.getRGB(row, 0, 176, 0, 207, 176, 1);
        assertEquals(0xFFFF0000, row[175]);
    }

    /** A grey picture with alpha (colour type 4) keeps its pixels. */
    @Test
    public void aGreyPictureWithAlphaKeepsItsPixels() throws Exception {
        byte[] png = PngEncoder.encode(new int[] {0xFF808080, 0xFF808080}, 2, 1, (byte) 4);
        Image picture = Image.createImage(png, 0, png.length);
        int[] pixel = new int[1];
        picture.getRGB(pixel, 0, 1, 1, 0, 1, 1);
        assertEquals(0xFF808080, pixel[0]);
    }

    /** The colours of the picture's middle row. */
    static int colours(byte[] png) {
        Image picture = Image.createImage(png, 0, png.length);
        int[] row = new int[picture.getWidth()];
        picture.getRGB(row, 0, row.length, 0, picture.getHeight() / 2, row.length, 1);
        return (int) Arrays.stream(row).distinct().count();
    }
}
