package com.synovan.walgo.server;

// Stand-in server helper: solid-colour PNG placeholders for the stand-in backend, and the picture
// comparison behind its Catchoom-like image search (8x8 grid of mean colours, distance to score).

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

final class Images {
	private static final int GRID = 8;

	private Images() {
	}

	/** hex is RRGGBB or AARRGGBB, as the app's colours. */
	static byte[] png(int w, int h, String hex) {
		BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		int[] row = new int[img.getWidth()];
		Arrays.fill(row, argb(hex));
		for (int y = 0; y < img.getHeight(); y++) img.setRGB(0, y, row.length, 1, row, 0, row.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static String base64Png(int w, int h, String hex) {
		return Base64.getEncoder().encodeToString(png(w, h, hex));
	}

	static int argb(String hex) {
		long v = Long.parseLong(hex, 16);
		return (int) (hex.length() <= 6 ? 0xFF000000L | v : v);
	}

	/** Null when the bytes are not an image ImageIO can read (PNG, JPEG, GIF, BMP). */
	static BufferedImage decode(byte[] data) {
		if (data == null || data.length == 0) return null;
		try {
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			return null;
		}
	}

	static String mimeType(byte[] data) {
		return data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 ? "image/jpeg" : "image/png";
	}

	/** Mean colour of each cell of an 8x8 grid over the picture, as r,g,b per cell. */
	static double[] grid(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		double[] g = new double[GRID * GRID * 3];
		for (int cy = 0; cy < GRID; cy++) {
			int y0 = Math.min(h - 1, cy * h / GRID), y1 = Math.max(y0 + 1, (cy + 1) * h / GRID);
			for (int cx = 0; cx < GRID; cx++) {
				int x0 = Math.min(w - 1, cx * w / GRID), x1 = Math.max(x0 + 1, (cx + 1) * w / GRID);
				int step = Math.max(1, Math.max(x1 - x0, y1 - y0) / 16), n = 0, cell = (cy * GRID + cx) * 3;
				for (int y = y0; y < y1; y += step) {
					for (int x = x0; x < x1; x += step) {
						int c = img.getRGB(x, y);
						g[cell] += (c >> 16) & 0xFF;
						g[cell + 1] += (c >> 8) & 0xFF;
						g[cell + 2] += c & 0xFF;
						n++;
					}
				}
				for (int k = 0; k < 3; k++) g[cell + k] /= n;
			}
		}
		return g;
	}

	/** 1 for equal grids, 0 for black against white; root mean square of the colour differences. */
	static double similarity(double[] a, double[] b) {
		double sum = 0;
		for (int k = 0; k < a.length; k++) {
			double d = (a[k] - b[k]) / 255.0;
			sum += d * d;
		}
		return 1.0 - Math.sqrt(sum / a.length);
	}
}
