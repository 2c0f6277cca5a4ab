/*
 * Runs default-package TTT's main with System.out captured in a UTF-8 buffer and checks the
 * trimmed output.
 */
package com.norretro.wuliu;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** TTT (default package): its main prints the value of its JSON string. */
public class TttTest {

	@Test
	public void mainPrintsTheJsonValue() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// Reflection is needed because a named package can't import a default-package class;
			// the Object cast passes the empty array as the one argument.
			Class.forName("TTT").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("ww", buf.toString("UTF-8").trim());
	}
}
