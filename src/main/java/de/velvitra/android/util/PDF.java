/*
 * Turns a bitmap into a one-page A4 PDF in the app cache directory. The bitmap is made grayscale
 * and given more contrast, then saved as a quality-50 JPEG, which is embedded in the PDF. Both
 * files have fixed names, so each call overwrites the previous output.
 */
package de.velvitra.android.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import de.velvitra.android.ui.misc.Bitmaps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDF {

	private PDF() {
	}

	public static File fromBitmap(Context context, Bitmap bitmap) throws IOException {
		File dir = context.getCacheDir();

		// Save bitmap as grayscale jpeg
		bitmap = Bitmaps.increaseContrast(Bitmaps.grayscale(bitmap));
		File jpegFile = new File(dir, "fax.jpg");
		try (FileOutputStream out = new FileOutputStream(jpegFile)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
		}

		// Generate PDF from jpeg
		final float marginLeft = 0;
		final float marginRight = 0;
		final float marginTop = 0;
		final float marginBottom = 0;
		// Zero margins let the image use the whole page.
		Document document = new Document(PageSize.A4, marginLeft, marginRight, marginTop, marginBottom);
		File pdfFile = new File(dir, "fax.pdf");
		try (FileOutputStream out = new FileOutputStream(pdfFile)) {
			PdfWriter.getInstance(document, out);
			document.open();
			{
				float width = PageSize.A4.getWidth();
				float height = PageSize.A4.getHeight();
				Image image = Image.getInstance(jpegFile.toURI().toURL());
				image.scaleToFit(width, height);
				// The PDF origin is bottom-left, so this y value puts the image's top edge at the
				// top of the page. With A4 at 595x842 points, a square image scales to 595x595 and
				// lands at x 0, y 247.
				image.setAbsolutePosition((width - image.getScaledWidth()) / 2, height - image.getScaledHeight());
				document.add(image);
			}
			document.close();
		} catch (DocumentException e) {
			// Wrapping the error leaves callers with a single checked exception type.
			throw new IOException(e);
		}

		return pdfFile;
	}

}
