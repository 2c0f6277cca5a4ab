package com.norretro.wuliu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.beldavik.wuliu.R;

/**
 * Not part of the suite: the README's start command. Starts the launcher activity as the
 * launcher intent does, against the backend stand-in, follows the screens the app opens until it
 * settles, prints the screen it lands on and saves a PNG of it under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		Activity screen = start(SplashActivity.class, launch);
		settle(java.time.Duration.ofSeconds(2));
		// Follows each screen the app starts until none is left. Each one gets 2 s for its delayed
		// jumps.
		for (Activity a = next(); a != null; a = next()) {
			screen = a;
			settle(java.time.Duration.ofSeconds(2));
		}
		// The is_driver resource decides the flavor label.
		String flavor = screen.getResources().getBoolean(R.bool.is_driver) ? "driver" : "shipper";
		System.out.println("[" + flavor + "] landed on " + screen.getClass().getName());
		printTexts(screen.getWindow().getDecorView(), "  ");
		System.out.println("saved " + save(screen, flavor + "-" + screen.getClass().getSimpleName()));
	}

	private static void printTexts(View v, String indent) {
		// Invisible views are skipped along with all their children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	/** Draws the screen into target/screens/NAME.png. */
	public static File save(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// Uses at least 1×1, since createBitmap rejects a zero size when the decor has not been
		// laid out.
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target/screens/" + name + ".png");
		// The mkdirs result is not checked; if the folder is missing, opening the stream throws.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality value 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getAbsoluteFile();
	}
}
