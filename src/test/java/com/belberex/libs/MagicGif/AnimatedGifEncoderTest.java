/*
 * Encodes Android bitmaps with AnimatedGifEncoder into a byte array and decodes the bytes with the
 * JDK's ImageIO GIF reader, so the encoder's output is checked by a separate decoder. Each test
 * calls start, then any setters and addFrame, then finish, before it reads the bytes. One test
 * checks frame count, exact pixels, frame delay and the looping extension. The other checks how a
 * colour that does not fit in the 256-entry table is drawn.
 */
package com.belberex.libs.MagicGif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifEncoderTest {

    private static Bitmap bitmap(int width, int height, int[] pixels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width, so pixels is read row by row and must hold at least width ×
        // height values.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static ImageReader read(byte[] gif) throws Exception {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        // The reader is not set to seek forward only, so it can count the frames and then still
        // read any frame by index.
        reader.setInput(in);
        return reader;
    }

    private static Element child(IIOMetadataNode root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        // Returns the first element of that name anywhere under root, or null when there is none.
        return (Element) nodes.item(0);
    }

    @Test
    public void framesDelayAndLoopAreReadBack() throws Exception {
        // 200 colours scattered at random: an exact palette and enough codes to fill the LZW table.
        int[] colours = new int[200];
        // Each i gives its own (i / 8, i % 8) pair, so all 200 colours differ; for example, i = 9
        // gives rgb(8, 32, 247).
        for (int i = 0; i < colours.length; i++) colours[i] = Color.rgb(i / 8 * 8, (i % 8) * 32, 255 - i / 8 * 8);
        Random random = new Random(7);
        int[] noise = new int[120 * 100];
        for (int i = 0; i < noise.length; i++) noise[i] = colours[random.nextInt(colours.length)];
        int[] flat = new int[120 * 100];
        java.util.Arrays.fill(flat, Color.rgb(250, 10, 10));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(out);
        encoder.setRepeat(0);
        encoder.setDelay(250);
        encoder.addFrame(bitmap(120, 100, noise));
        encoder.addFrame(bitmap(120, 100, flat));
        encoder.finish();

        ImageReader reader = read(out.toByteArray());
        assertEquals(2, reader.getNumImages(true));
        BufferedImage first = reader.read(0);
        int[] decoded = first.getRGB(0, 0, 120, 100, null, 0, 120);
        // Forces alpha to opaque so that only the colour channels are compared; every value made
        // by Color.rgb is opaque.
        for (int i = 0; i < decoded.length; i++) decoded[i] |= 0xFF000000;
        assertArrayEquals(noise, decoded);
        assertEquals(Color.rgb(250, 10, 10), reader.read(1).getRGB(60, 50));

        IIOMetadataNode frame = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
        // GIF delays are in hundredths of a second, so the 250 ms set above is written as 25.
        assertEquals("25", child(frame, "GraphicControlExtension").getAttribute("delayTime"));
        IIOMetadataNode stream = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode loop = (IIOMetadataNode) child(stream, "ApplicationExtension");
        assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
        // Sub-block id 1 is followed by the loop count as a little-endian 16-bit value, here the 0
        // passed to setRepeat.
        assertArrayEquals(new byte[]{1, 0, 0}, (byte[]) loop.getUserObject());
    }

    @Test
    public void coloursBeyondTheTableTakeTheNearestKept() throws Exception {
        // 256 frequent colours fill the table; a rare one, close to the first, is drawn with it.
        int[] pixels = new int[16 * 33];
        // For i below 256, red and green step by 16 and every colour differs; i and i + 256 share
        // a colour, so rows 0 to 31 hold each of the 256 colours twice.
        for (int i = 0; i < 512; i++) pixels[i] = Color.rgb((i % 256) / 16 * 16, (i % 16) * 16, 128);
        for (int i = 512; i < pixels.length; i++) pixels[i] = pixels[i - 512];
        // Row 32 copies row 0, and then its first pixel gets a colour used only once, 5 away in
        // green and 12 away in blue from rgb(0, 0, 128).
        pixels[512] = Color.rgb(0, 5, 140);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(out);
        encoder.addFrame(bitmap(16, 33, pixels));
        encoder.finish();

        BufferedImage image = read(out.toByteArray()).read(0);
        // x 0, y 32 is index 32 × 16 = 512, the rare pixel.
        assertEquals(Color.rgb(0, 0, 128), image.getRGB(0, 32));
        // Index 1 × 16 + 1 = 17 is an ordinary pixel and keeps its exact colour, rgb(16, 16, 128).
        assertEquals(pixels[17], image.getRGB(1, 1));
    }
}
