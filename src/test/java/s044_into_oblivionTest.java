/*
 * Drives one running sketch through its keyboard and its settings file dialog, then checks its
 * player, gradient, scaling flags and drawn pixels. Before any test, a 60 s noise WAV and a
 * two-pixel red and green PNG are written to a temp dir, the sketch is started, and the code waits
 * for its first frames. Most tests begin with load, which presses SPACE, finds the "Select config
 * XML" dialog, sets a file and hides it, then waits for a new player with loading cleared. All
 * tests share the one sketch and its state, and only the first is pinned to run first.
 */
import static org.junit.jupiter.api.Assertions.*;
import static processing.core.PConstants.*;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import ddf.minim.AudioPlayer;
import processing.core.PApplet;
import processing.event.KeyEvent;

/** One running sketch under stubs/headless; settings are picked in its own file dialog. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class s044_into_oblivionTest {
	/**
	 * Shared by all tests; it holds the noise, the image and every settings file written by
	 * settings().
	 */
	@TempDir
	static Path dir;
	/**
	 * Tests read this sketch's fields while its own thread keeps drawing, so most checks poll
	 * through waitFor instead of asserting at once.
	 */
	static s044_into_oblivion sketch;
	static File noise, redGreen;
	Runnable view;

	@BeforeAll
	static void start() throws Exception {
		// 60 s of loud stereo noise, so that every band moves in every frame
		byte[] pcm = new byte[44100 * 4 * 60];
		// The fixed seed makes the noise the same on every run. The size is 44100 frames × 4 bytes
		// (2 channels × 16 bit) × 60 s = 10,584,000 bytes.
		new Random(1).nextBytes(pcm);
		noise = dir.resolve("noise.wav").toFile();
		// The length is counted in frames: 10,584,000 / 4 = 2,646,000, which is 60 s at 44100 Hz.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(44100, 16, 2, true, false), pcm.length / 4), AudioFileFormat.Type.WAVE, noise);
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xFF0000);
		image.setRGB(1, 0, 0x00FF00);
		redGreen = dir.resolve("redGreen.png").toFile();
		ImageIO.write(image, "png", redGreen);
		sketch = new s044_into_oblivion();
		PApplet.runSketch(new String[] { "s044_into_oblivion" }, sketch);
		// Past frame 5, setup has run and the default settings are playing before any test starts.
		waitFor(() -> sketch.frameCount > 5);
	}

	@Test
	@Order(1)
	void startPlaysTheDefaultSettingsFullScreen() throws Exception {
		assertEquals(sketch.displayWidth, sketch.width);
		assertTrue(sketch.player.isPlaying());
		assertEquals(240, sketch.gradient.length);
		assertEquals(0xFF0000FF, sketch.gradient[0]);
		assertTrue(sketch.scalingOn);
		int frame = sketch.frameCount;
		waitFor(() -> sketch.frameCount > frame + 5);
	}

	@Test
	void settingsTakeEffectAndTheRingTakesTheGradientsColours() throws Exception {
		// With gradientReverse, the two pixels must come back green then red, each with full alpha
		// added.
		load("gradient='" + redGreen + "' gradientReverse='true' keepSize='true' scaling='2'");
		assertEquals(2, sketch.scaling);
		assertFalse(sketch.scalingOn);
		assertArrayEquals(new int[] { 0xFF00FF00, 0xFFFF0000 }, sketch.gradient);
		waitFor(() -> {
			int bright = 0;
			for (int p : pixels()) {
				// Every pixel must have blue under 40. Pixels with red or green above 80 are
				// counted, and more than 1000 of them shows the ring in the gradient's colours.
				assertTrue((p & 0xFF) < 40, "no blue in a red and green ring");
				if (((p >> 16) & 0xFF) > 80 || ((p >> 8) & 0xFF) > 80) bright++;
			}
			return bright > 1000;
		});

		// Empty attributes bring back the defaults: scaling 3 with scaling on.
		load("");
		assertEquals(3, sketch.scaling);
		assertTrue(sketch.scalingOn);
		assertEquals(0xFF0000FF, sketch.gradient[0]);
	}

	@Test
	void spacePausesForTheDialogAndCancelResumes() throws Exception {
		load("");
		key(' ', ' ');
		// The pause is checked only once the dialog is showing.
		dialog();
		assertTrue(sketch.paused);
		assertFalse(sketch.player.isPlaying());
		// A null file stands for Cancel.
		choose(null);
		waitFor(() -> sketch.player.isPlaying() && !sketch.paused);
	}

	@Test
	void oneTogglesScaling() throws Exception {
		load("");
		key('1', '1');
		waitFor(() -> !sketch.scalingOn);
		key('1', '1');
		waitFor(() -> sketch.scalingOn);
	}

	@Test
	void rightAndLeftSkipFiveSecondsAndPlay() throws Exception {
		load("");
		// The song is paused first so that its position is stable before the skip.
		key(CODED, DOWN);
		waitFor(() -> !sketch.player.isPlaying());
		int at = sketch.player.position();
		key(CODED, RIGHT);
		waitFor(() -> sketch.player.isPlaying());
		int skipped = sketch.player.position();
		// Positions are in ms. For example, at = 2000 must land in 6900..7999 after RIGHT, which
		// leaves room for playback after the skip.
		assertTrue(skipped >= at + 4900 && skipped < at + 6000, at + " -> " + skipped);
		key(CODED, LEFT);
		waitFor(() -> sketch.player.position() < skipped - 3000);
		// Going back 5 s may fall at most 100 ms short of the position before the skip.
		assertTrue(sketch.player.position() >= at - 100);
	}

	@Test
	void downPausesOnTheLastFrameAndResumes() throws Exception {
		load("");
		key(CODED, DOWN);
		waitFor(() -> sketch.paused && !sketch.player.isPlaying());
		int[] frame = pixels();
		// While paused, two snapshots 300 ms apart must be identical.
		Thread.sleep(300);
		assertArrayEquals(frame, pixels());
		key(CODED, DOWN);
		waitFor(() -> !sketch.paused && sketch.player.isPlaying());
	}

	@Test
	void upRestartsTheSongAlone() throws Exception {
		load("");
		// The song runs 2 s, so a restart shows as a position under 1000 ms.
		Thread.sleep(2000);
		AudioPlayer old = sketch.player;
		key(CODED, UP);
		waitFor(() -> sketch.player != old && !sketch.loading);
		assertTrue(sketch.player.position() < 1000);
		int was = old.position();
		Thread.sleep(500);
		// An unchanged position over 500 ms shows that the old player stopped.
		assertEquals(was, old.position());
	}

	@Test
	void unusableSettingsOpenTheDialogAndCancelResumesPictureAndSong() throws Exception {
		load("");
		AudioPlayer player = sketch.player;
		// an unreadable file, a missing song, a missing gradient
		for (File bad : new File[] { redGreen, settings("song='missing.wav'"), settings("song='" + noise + "' gradient='missing.png'") }) {
			key(' ', ' ');
			choose(bad);
			// Each bad choice must reopen the dialog and keep the same player object.
			dialog();
			assertSame(player, sketch.player);
			choose(null);
			waitFor(() -> player.isPlaying());
			assertFalse(sketch.loading);
		}
		int[] frame = pixels();
		Thread.sleep(300);
		// After the loop, changing frames show that drawing resumed.
		assertFalse(Arrays.equals(frame, pixels()));
	}

	@Test
	void viewsDrawWhenCalledOnTheRunningSketch() throws Exception {
		load("gradient='" + redGreen + "'");
		for (Runnable v : new Runnable[] { sketch::drawFFTValues, sketch::drawSatellites, sketch::drawFFT, sketch::drawWaveform }) {
			Thread.sleep(300);
			assertEquals(0, white(), "nothing white without a view");
			view = v;
			// While registered, the sketch calls this.draw after its own draw, which runs the
			// chosen view on top of the frame.
			sketch.registerMethod("draw", this);
			waitFor(() -> white() > 0);
			sketch.unregisterMethod("draw", this);
		}
	}

	@Test
	void peaksFallTenPercentAFrame() throws Exception {
		load("");
		key(CODED, DOWN);
		waitFor(() -> sketch.paused && !sketch.player.isPlaying());
		Thread.sleep(200);
		// With the song paused, peaks are set to 1000. Two calls must give 1000 × 0.9 × 0.9 = 810
		// for every band and for the average.
		Arrays.fill(sketch.previousValues, 1000);
		sketch.calculateFFTValues();
		sketch.calculateFFTValues();
		for (float value : sketch.previousValues) assertEquals(810, value, 0.01);
		assertEquals(810, sketch.totalAvg, 0.01);
		// This resumes playback for the tests that follow.
		key(CODED, DOWN);
	}

	/** Called after the sketch's draw() each frame while registered. */
	public void draw() {
		view.run();
	}

	static int white() {
		int count = 0;
		// Only RGB is compared, so alpha is ignored.
		for (int p : pixels()) if ((p & 0xFFFFFF) == 0xFFFFFF) count++;
		return count;
	}

	static int[] pixels() {
		// Copies the screen into pixels. The clone keeps later frames from changing this snapshot.
		sketch.loadPixels();
		return sketch.pixels.clone();
	}

	/** Picks a settings file for the noise in the sketch's dialog, as a user does after SPACE. */
	static void load(String attributes) throws Exception {
		AudioPlayer old = sketch.player;
		key(' ', ' ');
		choose(settings("song='" + noise + "' " + attributes));
		waitFor(() -> sketch.player != old && !sketch.loading);
	}

	static File settings(String attributes) throws Exception {
		File xml = Files.createTempFile(dir, "settings", ".xml").toFile();
		// For example, "scaling='2'" gives <settings song='…/noise.wav' scaling='2'/>.
		Files.writeString(xml.toPath(), "<settings " + attributes + "/>");
		return xml;
	}

	static void choose(File file) throws Exception {
		FileDialog dialog = dialog();
		EventQueue.invokeAndWait(() -> {
			// hidden first, as AWT's dialog sets its directory back then; the sketch reads them once this returns
			dialog.setVisible(false);
			dialog.setFile(file == null ? null : file.getName());
			dialog.setDirectory(file == null ? null : file.getParent());
		});
	}

	static FileDialog dialog() throws Exception {
		FileDialog[] found = new FileDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Only a showing dialog with this exact title counts.
				if (w.isShowing() && w instanceof FileDialog && ((FileDialog) w).getTitle().equals("Select config XML")) {
					found[0] = (FileDialog) w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void key(int key, int keyCode) {
		// Arrow keys are sent as key CODED with their keyCode, and other keys as the same char in
		// both fields.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, (char) key, keyCode));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Polls every 20 ms and fails the test after 10 s.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}
}
