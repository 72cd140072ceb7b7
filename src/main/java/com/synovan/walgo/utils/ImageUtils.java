/*
 * Bitmap helpers for Android. They overlay one image on another, add a rotated text stamp, draw
 * punch-card markers, add a reflection or rounded corners, downscale in steps, rotate hue,
 * sharpen, and convert between bitmaps, PNG/JPEG bytes, Base64 and drawables. Most methods draw
 * through a Canvas into a new ARGB_8888 bitmap and return it, leaving the input untouched.
 * overlayText chains createTextStamp, which sizes its font with setClosestTextHeight, into
 * overlayImages. The only shared mutable state is a reflected BitmapDrawable constructor, looked
 * up once at class load and read by getBitmapDrawable.
 */
package com.synovan.walgo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;

public class ImageUtils {

	private static final String LOGTAG = "ImageUtils";
	/**
	 * Holds BitmapDrawable(Resources, Bitmap) when reflection finds it. It stays null otherwise,
	 * and getBitmapDrawable then uses the single-argument constructor.
	 */
	private static Constructor bitmapDrawableResBitmapConstructor;

	/**
	 * Both exceptions are swallowed, so a failed lookup only leaves the constructor field null and
	 * the class still loads.
	 */
	private static void initCompatibility() {
		// prepare reflection for calling new
		// BitmapDrawable(resources,image) without deprecation warning
		try {
			bitmapDrawableResBitmapConstructor = BitmapDrawable.class.getConstructor(Resources.class, Bitmap.class);
		} catch (NoSuchMethodException e) {
		} catch (SecurityException e) {
		}
	}
	
	public static Bitmap overlayImages(Bitmap mainImage, Bitmap overlay) {
		return overlayImages(mainImage, overlay, 255);
	}

	/**
	 * Returns null for a null mainImage, but overlay must be non-null. The overlay is stretched on
	 * each axis separately to the main image's size, so its aspect ratio is not kept: a 100x50
	 * overlay on a 400x400 image is scaled by 4 and 8. overlayAlpha (0..255) multiplies the
	 * overlay's own transparency.
	 */
	public static Bitmap overlayImages(Bitmap mainImage, Bitmap overlay, int overlayAlpha) {
		Bitmap mainOverlayed = null;

		if (mainImage == null) {
			return null;
		}

		int w = mainImage.getWidth();
	    int h = mainImage.getHeight();
		int oW = overlay.getWidth();
	    int oH = overlay.getHeight();
	    // pre-scale overlay to target image
	    Matrix m = new Matrix();
	    m.postScale((float) w / oW, (float) h / oH);
	    overlay = Bitmap.createBitmap(overlay, 0, 0, oW, oH, m, true);

	    // The result is a new bitmap with mainImage drawn first and the overlay on top, so neither
	    // input is modified.
	    mainOverlayed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(mainOverlayed);
	    canvas.drawBitmap(mainImage, 0, 0, null);
	    Paint paint = new Paint();
	    paint.setAlpha(overlayAlpha);
	    canvas.drawBitmap(overlay, 0, 0, paint);

		return mainOverlayed;
	}

	/**
	 * One entry per total from 1 to 12, with the number of punches per row. The top row takes up
	 * to six and the rest go to a second row, so a total of 8 uses {6,2}. punchCard indexes this
	 * with total-1.
	 */
	private static final int[][] punchLayouts = new int[][]{
		{1},{2},{3},{4},{5},{6},
		{6,1},{6,2},{6,3},{6,4},{6,5},
		{6,6}
	};
	/**
	 * Equals 12, the largest total punchCard accepts. A total outside 1..MAX_PUNCHES throws
	 * ArrayIndexOutOfBoundsException at punchLayouts[total-1].
	 */
	public static final int MAX_PUNCHES = punchLayouts.length;

	/**
	 * Copies mainImage and draws one marker per punch, row by row and left to right. The first
	 * `punched` positions get punchedBitmap and the rest get notPunchedBitmap. Both marker bitmaps
	 * must be non-null.
	 */
	public static Bitmap punchCard(Bitmap mainImage, int total, int punched, boolean back, Bitmap punchedBitmap, Bitmap notPunchedBitmap) {
		int pos;

		int maxBitmapHeight = Math.max(punchedBitmap.getHeight(), notPunchedBitmap.getHeight());
		// Row centers depend on the taller marker. The top center is a quarter plus a half of that
		// height below the top edge, and the second row mirrors it from the bottom. With 40 px
		// markers on a 200 px card, rowDeltaSpace is 10 and the centers are 30 and 170.
		int rowDeltaSpace = maxBitmapHeight / 4;

		int[] layout = punchLayouts[total-1];
		int nRows = layout.length;
		int[] rowCenter = new int[]{
			rowDeltaSpace + maxBitmapHeight/2,
			0
		};
		rowCenter[1] = mainImage.getHeight() - rowCenter[0];

		Bitmap mainOverlayed = Bitmap.createBitmap(mainImage.getWidth(), mainImage.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(mainOverlayed);
	    canvas.drawBitmap(mainImage, 0, 0, null);

	    pos = 0;
		for (int i=0; i<nRows; i++) {
			int nPunches = layout[i];
			// Markers are centered on slots at 1/7 to 6/7 of the width. On a 700 px card they sit
			// at x = 100, 200, ..., 600.
			int deltaImage = mainImage.getWidth() / 7;
			for (int j=0; j<nPunches; j++) {
				Bitmap bitmap;
				boolean punchedImage = pos < punched;
				// The back is mirrored, so column j in row i takes the punched state of front
				// index (sum of earlier rows) + nPunches-j-1. With layout {6,2} and punched=7, row
				// 1 j=0 maps to front 7 (not punched) and j=1 maps to front 6 (punched).
				if (back) {
					// the back side is mirrored: map to the punch position on the front
					int posInFrontInCurrentRow = nPunches-j-1;
					int absolutePositionInFront = 0;
					for (int k=0; k<i; k++) {
						absolutePositionInFront += layout[k];
					}
					absolutePositionInFront += posInFrontInCurrentRow;
					punchedImage = absolutePositionInFront < punched;
				}
				if (punchedImage) {
					bitmap = punchedBitmap;
				} else {
					bitmap = notPunchedBitmap;
				}
				float left = (j+1)*deltaImage - bitmap.getWidth()/2f;
				float top = rowCenter[i] - bitmap.getHeight()/2f;
				canvas.drawBitmap(bitmap, left, top, null);
				pos++;
			}
		}

		return mainOverlayed;
	}

	/**
	 * Builds a transparent w x h layer with the text in red at alpha 175, outlined in black, with
	 * a red box around it, all rotated -15 degrees about the center. The font size is searched so
	 * the text width nears 70% of w, and the size cap is also 70% of w.
	 */
	public static Bitmap createTextStamp(String text, int w, int h) {
		
	    float angle = -15;
	    double maxTextWidth = w*0.7;
	    double maxTextHeight = w*0.7;
	    int alpha = 175;
	    int textToBoundsSpace = 10;

	    Bitmap mainOverlayed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(mainOverlayed);
	    
	    // Text paint
	    Paint paint = new Paint();
	    paint.setColor(Color.RED);
	    paint.setAlpha(alpha);
	    paint.setStyle(Paint.Style.FILL);
	    paint.setAntiAlias(true);
	    paint.setTypeface(Typeface.DEFAULT_BOLD);
	    setClosestTextHeight(text, (int) maxTextWidth, (int) maxTextHeight, paint);

	    Rect textBounds = new Rect();
	    paint.getTextBounds(text, 0, text.length(), textBounds);
	    // Centers the text from its measured bounds: x is the left start and y the baseline. With
	    // w=500 and a text width of 350, x is 75 and then 68 after the shift below.
	    int x = (w - textBounds.width())/2;
	    x -= x/10; // offset due to rotation
	    int y = (h + textBounds.height())/2;

	    // Rotate canvas
	    canvas.rotate(angle, w/2, h/2);

	    // Text
	    paint.setStyle(Paint.Style.FILL);
	    canvas.drawText(text, x, y, paint);

	    // Text border
	    paint.setColor(Color.BLACK);
	    paint.setAlpha(alpha);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(4);
	    paint.setAntiAlias(true);
	    canvas.drawText(text, x, y, paint);

	    // Stamp rectangle border
	    textBounds.inset(-textToBoundsSpace*2, -textToBoundsSpace*2);
	    canvas.translate(x, y);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setColor(Color.RED);
	    paint.setAlpha(alpha);
	    paint.setStrokeWidth(6);
	    canvas.drawRect(textBounds, paint);
	    canvas.translate(-x, -y);

		return mainOverlayed;
	}

	/**
	 * Binary search on text size between 5 and maxTextHeight, comparing measureText with
	 * targetWidth. Each step moves one bound to the midpoint plus or minus 1, and an exact width
	 * match ends the loop. The paint keeps the last size tried, which can be slightly above or
	 * below the target. With maxTextHeight 350, the first try is 177.5.
	 */
	public static void setClosestTextHeight(String text, int targetWidth, int maxTextHeight, Paint paint) {
	    float minH = 5;
	    float maxH = maxTextHeight;
	    int offset = 1;
	    float textSize = (maxH + minH)/2;
	    while (maxH > minH) {
	        textSize = (maxH + minH)/2;
	        paint.setTextSize(textSize);
	        float width = paint.measureText(text);
	        if(width > targetWidth) {
	            maxH = textSize - offset;
	        } else if (width < targetWidth) {
	            minH = textSize + offset;
	        } else {
	            minH = maxH;
	        }
	    }
	    
	    paint.setTextSize(textSize);
	}

	/**
	 * Returns null for a null image. The stamp is made at the image's own size, so overlayImages
	 * scales it by 1, and its built-in alpha of 175 still applies at full overlay alpha.
	 */
	public static Bitmap overlayText(Bitmap mainImage, String text) {
		if (mainImage == null) {
			return null;
		}
		
		int w = mainImage.getWidth();
	    int h = mainImage.getHeight();
	    Bitmap overlay = createTextStamp(text, w, h);
	    return overlayImages(mainImage, overlay);
	}

	public Bitmap createReflection(Bitmap originalImage) {
		return createReflection(originalImage, 1/3f);
	}

	/**
	 * Returns a bitmap height + 4 + reflectionHeight tall: the original, a 4 px strip in the
	 * default black paint, then the bottom rows flipped and faded. The ratio is clamped to 0..1,
	 * so 300 px at 1/3 gives a 100 px reflection and a 404 px result. On OutOfMemoryError the
	 * original is returned.
	 */
	public Bitmap createReflection(Bitmap originalImage, float reflectionRatio) {
		Bitmap reflectionImage = null;
		
		if (originalImage == null) {
			return null;
		}
		
		try {
			// We first obtain the current size of the image:
			int width = originalImage.getWidth();
			int height = originalImage.getHeight();

			// We now create a matrix that will be used to flip our
			// original image once upside down:
			Matrix matrix = new Matrix();
			matrix.preScale(1, -1);

			// Create a Bitmap with the flip matrix applied to it.
			// We only want the bottom part of the image, sized by reflectionRatio.
			int reflectionHeight = (int) (height * Math.max(0, Math.min(1, reflectionRatio)));
			reflectionImage = Bitmap.createBitmap(originalImage, 0, height - reflectionHeight, width, reflectionHeight, matrix, false);

			// Create a new bitmap with same width but taller to fit reflection
			Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + 4 + reflectionHeight), Bitmap.Config.ARGB_8888);

			// Create a new Canvas with the bitmap that's big enough for
			// the image plus gap plus reflection
			Canvas canvas = new Canvas(bitmapWithReflection);
			// Draw in the original image
			canvas.drawBitmap(originalImage, 0, 0, null);
			// Draw in the gap
			Paint defaultPaint = new Paint();
			canvas.drawRect(0, height, width, height + 4, defaultPaint);
			// Draw in the reflection
			canvas.drawBitmap(reflectionImage, 0, height + 4, null);
			// The flipped slice has already been drawn onto the canvas, so it can be recycled
			// here.
			reflectionImage.recycle();

			// Create a shader that is a linear gradient that covers the reflection
			Paint paint = new Paint();
			// With DST_IN only the gradient's alpha matters: the reflection keeps about 0x70 of
			// its alpha at its top, falling toward 0. The gradient ends 4 px past the bitmap's
			// bottom, so the last row is near zero but not exactly zero.
			LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + 4, 0x70ffffff, 0x00ffffff,
					Shader.TileMode.CLAMP);
			// Set the paint to use this shader (linear gradient)
			paint.setShader(shader);
			// Set the Transfer mode to be porter duff and destination in
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			// Draw a rectangle using the paint with our linear gradient
			canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + 4, paint);

			reflectionImage = bitmapWithReflection;
		} catch (OutOfMemoryError e) {
			Log.e(LOGTAG, "createReflection()", e);
			reflectionImage = originalImage;
		}

		return reflectionImage;
	}
	
	/**
	 * Always takes the progressive, filtered path and logs the elapsed milliseconds.
	 */
	public static Bitmap scaleDown(Bitmap img, int scaledWidth, int scaledHeight) {
		long time = System.currentTimeMillis();
		Bitmap ret;
		ret = getOptimalScalingImage(img, scaledWidth, scaledHeight, true, true);
		Log.d(LOGTAG, "scaleDown()/Progressive Bilinear: " + (System.currentTimeMillis() - time));
		return ret;
	}

	/**
	 * With progressiveBilinear, each side is halved per pass and never goes below its target. This
	 * repeats until both sides match, which avoids the aliasing of one large filtered step. For
	 * example, 1000 to 300 gives 500 and then 300. A side smaller than its target is set to the
	 * target in the first pass.
	 */
	private static Bitmap getOptimalScalingImage(Bitmap img, int targetWidth, int targetHeight, boolean progressiveBilinear, boolean filter) {
		Bitmap ret = img;
		int w, h;
		if (progressiveBilinear) {
			w = img.getWidth();
			h = img.getHeight();
		} else {
			w = targetWidth;
			h = targetHeight;
		}
		// The do-while always makes at least one createScaledBitmap call, even when the input
		// already has the target size. Without progressiveBilinear it makes exactly one call,
		// straight to the target.
		do {
			if (progressiveBilinear && w != targetWidth) {
				w /= 2;
				if (w < targetWidth) {
					w = targetWidth;
				}
			}

			if (progressiveBilinear && h != targetHeight) {
				h /= 2;
				if (h < targetHeight) {
					h = targetHeight;
				}
			}
			ret = Bitmap.createScaledBitmap(ret, w, h, filter);
		} while (w != targetWidth || h != targetHeight);
		return ret;
	}

	/**
	 * Rotates hue by deg degrees. Each pixel splits into luma Y (30/59/11 weights) and the
	 * differences R-Y and B-Y. That pair is rotated in 8-bit fixed point (S and C scaled by 256),
	 * G-Y is rebuilt from them, and channels are clamped to 0..255 with alpha forced opaque. At
	 * deg=0, pure red (255,0,0) gives Y=76 and RY=178, and comes back as (254,0,0).
	 */
	public static Bitmap tint(Bitmap src, int deg) {
		long time = System.currentTimeMillis();
		int picW  = src.getWidth(), picH = src.getHeight();
		int[] pix = new int[picW * picH];
		src.getPixels(pix, 0, picW, 0, 0, picW, picH);
	
		int RY, GY, BY, RYY, BYY, R, G, B, Y;
		double angle = (3.14159*deg)/180.0;
		int S = (int)(256.0*Math.sin(angle));
		int C = (int)(256.0*Math.cos(angle));
	
		for (int yy = 0; yy < picH; yy++) {
			for (int xx = 0; xx < picW; xx++) {
				int index = yy*picW + xx;
				int r = (pix[index] >> 16) & 0xff;
				int g = (pix[index] >> 8) & 0xff;
				int b = pix[index] & 0xff;
				RY = ( 70*r - 59*g - 11*b) / 100;
				GY = (-30*r + 41*g - 11*b) / 100;
				BY = (-30*r - 59*g + 89*b) / 100;
				Y  = ( 30*r + 59*g + 11*b) / 100;
				RYY = (S*BY + C*RY) / 256;
				BYY = (C*BY - S*RY) / 256;
				G = Y + (-51*RYY - 19*BYY) / 100;
				R = Y + RYY;
				B = Y + BYY;
				R = (R < 0) ? 0 : ((R > 255) ? 255 : R);
				G = (G < 0) ? 0 : ((G > 255) ? 255 : G);
				B = (B < 0) ? 0 : ((B > 255) ? 255 : B);
				pix[index] = 0xff000000 | (R << 16) | (G << 8) | B;
			}
		}
		Bitmap bm = Bitmap.createBitmap(picW, picH, Bitmap.Config.ARGB_8888);
		bm.setPixels(pix, 0, picW, 0, 0, picW, picH);
		Log.d(LOGTAG, "tint() "+picW+"x"+picH+" took ms.:"+(System.currentTimeMillis()-time));
		return bm;
	}

	/**
	 * Reads neighbors only from pix and writes to result, so sharpened values never feed later
	 * pixels. Each pixel keeps its source alpha through the unsigned shift >>> 24. Only entries 1,
	 * 3 and 7 of sharpenMatrix are read, and each is -1.
	 */
	public static Bitmap sharpen(Bitmap src) {
		long time = System.currentTimeMillis();
		int picW  = src.getWidth(), picH = src.getHeight();
		int[]	pix	  = new int[picW * picH];
		int[]	result  = new int[pix.length];

		/*
		* sharpen picture
		* R2(x, y) = 4*R(x, y) - R(x+1, y) - R(x, y-1) - R(x, y+1)
		* border pixels are copied unchanged
		*/
		int[] sharpenMatrix = {
				0, -1, 	0,
				-1, 5, 	-1,
				0, -1, 	0
		};
		// -- sharpen picture --
		src.getPixels(pix, 0, picW, 0, 0, picW, picH);
		int rr, gg, bb, cA;
		int r, g, b, cR, cG, cB;
		int yy = picH - 1;
		int xx = picW - 1;
		for(int y = 0; y < picH; y++) {
			for(int x = 0; x < picW; x++) {
				int index = y * picW + x;
				cA = pix[index];
				if ((x == 0) || (x == xx) || (y == 0) || (y == yy)) {
					result[index] = cA;
					continue;
				}
				rr = (cA >>> 24);
				r = (cA >> 16) & 0xFF; 
				g = (cA >> 8) & 0xFF;
				b = cA & 0xFF;

				cR = (r * 4); 
				cG = (g * 4);
				cB = (b * 4);

				cA = pix[index + 1];
				cR += ((cA >> 16) & 0xFF) * sharpenMatrix[3]; 
				cG += ((cA >> 8) & 0xFF) * sharpenMatrix[3];
				cB += (cA & 0xFF) * sharpenMatrix[3];

				cA = pix[index - picW];
				cR += ((cA >> 16) & 0xFF) * sharpenMatrix[1]; 
				cG += ((cA >> 8) & 0xFF) * sharpenMatrix[1]; 
				cB += (cA & 0xFF) * sharpenMatrix[1];

				cA = pix[index + picW];
				cR += ((cA >> 16) & 0xFF) * sharpenMatrix[7]; 
				cG += ((cA >> 8) & 0xFF) * sharpenMatrix[7]; 
				cB += (cA & 0xFF) * sharpenMatrix[7];

				r = (cR != (cR & 0xFF)) ? 0 : cR;
				g = (cG != (cG & 0xFF)) ? 0 : cG;
				b = (cB != (cB & 0xFF)) ? 0 : cB;

				result[index] = (rr << 24) | (r << 16) | (g << 8) | b;
			}
		}

		Bitmap resultImg = Bitmap.createBitmap(result, picW, picH, Bitmap.Config.ARGB_8888);
		Log.d(LOGTAG, "sharpen() "+picW+"x"+picH+" took ms.:"+(System.currentTimeMillis()-time));
		return resultImg;
	}

	/**
	 * BitmapFactory.decodeByteArray returns null when the decoded bytes are not an image it can
	 * read.
	 */
	public static Bitmap base64ToBitmap(String base64ImageString) {
		byte[] bytes = Base64.decode(base64ImageString);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
	public static byte[] bitmap2byteArray(Bitmap img) {
		return getBitmapAsByteArray(img, true);
	}

	/**
	 * Compresses to PNG, where the quality value of 100 is ignored. If that fails and firstTry is
	 * set, it retries once on an unfiltered same-size copy. The false flag stops further
	 * recursion, so a second failure returns an empty array instead of throwing.
	 */
	private static byte[] getBitmapAsByteArray(Bitmap bitmap, boolean firstTry) {
		byte[] ret;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		if (!success) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Log.w(LOGTAG, "Failed to compress image to PNG. Re-trying with cloned image " + width + "x" + height);
			if (firstTry) {
				// re-try to generate the byteArray
				Bitmap cloneImg = Bitmap.createScaledBitmap(bitmap, width, height, false);
				ret = getBitmapAsByteArray(cloneImg, false);
				Log.d(LOGTAG, "getBitmapAsByteArray(clonedImage) returned lenght " + ret.length);
			} else {
				Log.e(LOGTAG, "getBitmapAsByteArray(clonedImage) failed. Giving up...");
				ret = new byte[0];
			}
		} else {
			ret = outputStream.toByteArray();
		}
		return ret;
	}

	/**
	 * Uses the reflected two-argument constructor when it was found. Any exception from it is
	 * logged and falls through to the single-argument constructor.
	 */
	public static BitmapDrawable getBitmapDrawable(Resources resources, Bitmap image) {
		if (bitmapDrawableResBitmapConstructor != null) {
			// The newer constructor is available. Reflect and fabricate a new drawable
			// using it
			try{
				return (BitmapDrawable) bitmapDrawableResBitmapConstructor.newInstance(resources, image);
			}catch (Exception e) {
				Log.e(LOGTAG, "Failed to instantiate 'new BitmapDrawable(resources, image)' through reflection");
			}
		}
		// Fallback to use the deprecated constructor
		Log.i(LOGTAG, "calling deprecated new BitmapDrawable(image) constructor. Probably a pre-SDK4 device");
		return new BitmapDrawable(image);
	}
	
	/**
	 * Fills an anti-aliased rounded rectangle as a mask, then draws the bitmap with SRC_IN, so
	 * only pixels inside the mask remain and the corners become transparent. Any Throwable,
	 * including OutOfMemoryError or a null input, returns the input itself.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, int radius) {
		Bitmap roundedBitmap = bitmap;
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			Paint paint = new Paint();
			paint.setFilterBitmap(false);
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(null);

			paint.setAntiAlias(true);

			roundedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(roundedBitmap);
			canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, 0, 0, paint);
		} catch (Throwable t) {
			Log.e(LOGTAG, "roundCorners() failed. " + t);
			roundedBitmap = bitmap;
		}
		return roundedBitmap;
	}
	
	public static BitmapDrawable bitmap2BitmapDrawable(Bitmap image, Context context) {
		BitmapDrawable bitmapDrawable = getBitmapDrawable(context.getResources(), image);
		// Sets the bounds to the image's pixel size so the drawable has a size when drawn
		// directly.
		bitmapDrawable.setBounds(0, 0, image.getWidth(), image.getHeight());
		return bitmapDrawable;
	}

    /**
     * Round-trips through JPEG at quality 0..100 to keep its compression loss, and returns the
     * decoded copy. On failure it returns the input unchanged. JPEG stores no alpha.
     */
    public static Bitmap compress(Bitmap bitmap, int quality){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        if (success) {
            byte[] b = baos.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return bitmap;
    }
    
    public static int getStatusBarHeight(Context context) {
    	// Treats the status bar as 25 dp. At density 1.5, 37.5 rounds up to 38 px.
    	return (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
    }

	static {
		// Runs after the static fields above are set, so the constructor lookup happens once, when
		// the class loads.
		initCompatibility();
	}
}
