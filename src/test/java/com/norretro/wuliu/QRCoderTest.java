/*
 * Tests QRCoderActivity by decoding the bitmap it shows with the ZXing reader, and by starting it
 * with no extras.
 */
package com.norretro.wuliu;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.beldavik.wuliu.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** QRCoderActivity shows a QR code of its "info". */
public class QRCoderTest extends AppTest {

	@Test
	public void showsACodeThatDecodesToItsInfo() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), QRCoderActivity.class).putExtra("info", "WB5001;上海市");
		ImageView img = (ImageView) start(QRCoderActivity.class, in).findViewById(R.id.qr_coders);
		Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// Copies the pixels row by row with the stride equal to the width, so the ZXing source
		// reads the whole bitmap.
		RGBLuminanceSource src = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
		assertEquals("WB5001;上海市", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText());
	}

	@Test
	public void noInfoClosesIt() {
		// Without the info extra the activity is already finishing once setup and settle return.
		assertTrue(start(QRCoderActivity.class).isFinishing());
	}
}
