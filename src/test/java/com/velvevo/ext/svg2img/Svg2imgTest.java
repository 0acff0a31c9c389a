package com.velvevo.ext.svg2img;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Parses a 40 by 20 SVG whose left half is a red square, renders it with Svg2img to PNG and JPEG,
 * and decodes each output with ImageIO to check its size and some pixel colours. A single
 * ByteArrayOutputStream is reused and reset between renderings.
 */
class Svg2imgTest {

  static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'>"
      + "<rect x='0' y='0' width='20' height='20' fill='#ff0000'/></svg>";

  BufferedImage xRead(ByteArrayOutputStream pOut) throws Exception {
    return ImageIO.read(new ByteArrayInputStream(pOut.toByteArray()));
  }

  @Test
  void rendersTheSvgToPngAtTheRequestedSize() throws Exception {
    Document vDoc = Svg2img.hGetDom("file:/a.svg", new ByteArrayInputStream(SVG.getBytes(StandardCharsets.UTF_8)));

    ByteArrayOutputStream vPng = new ByteArrayOutputStream();
    // A width of 80 scales the 40 by 20 drawing by 2, giving 80 by 40; pixel (10, 20) lies in the
    // red square and (70, 20) in the white background.
    Svg2img.hTransformToPng(vDoc, vPng, 80f, Color.WHITE, null);
    BufferedImage vImg = xRead(vPng);
    assertEquals(80, vImg.getWidth());
    assertEquals(40, vImg.getHeight());
    assertEquals(0xffff0000, vImg.getRGB(10, 20));   // le rectangle rouge, à gauche
    assertEquals(0xffffffff, vImg.getRGB(70, 20));   // le fond blanc, à droite

    // Une hauteur maximale réduit l'image en gardant ses proportions.
    vPng.reset();
    // With no width or background and a maximum height of 10, the scale is 10 / 20 = 0.5, so 40 by
    // 20 becomes 20 by 10.
    Svg2img.hTransformToPng(vDoc, vPng, null, null, 10f);
    vImg = xRead(vPng);
    assertEquals(20, vImg.getWidth());
    assertEquals(10, vImg.getHeight());

    // En JPEG (qualité entre 0 et 1, 96 dpi).
    vPng.reset();
    // A width of 60 gives a scale of 1.5, so the output is 60 by 30.
    Svg2img.hTransformToJpeg(vDoc, vPng, 60f, Color.WHITE, 0.9f, 96, null);
    vImg = xRead(vPng);
    assertEquals(60, vImg.getWidth());
    assertEquals(30, vImg.getHeight());
    // Shifting by 16 and masking with 0xff takes the red channel of the packed ARGB pixel; JPEG
    // loss allows a value below 255.
    assertTrue(((vImg.getRGB(10, 15) >> 16) & 0xff) > 240);   // rouge, aux pertes du JPEG près
  }
}
