/*
 * A fullscreen Processing sketch that plays a song with Minim and draws its frequency spectrum as
 * a pulsing, rotating ring. An XML settings file picks the song, level scaling, gradient image and
 * size mode. reset loads these settings, and when loading fails it reopens the file chooser
 * through selectXML and fileSelected. On each frame, draw fades the screen and calculateFFTValues
 * folds the FFT into decaying band levels in previousValues and totalAvg. drawCenterVisualizer
 * then joins this frame's ring points to last frame's points in prevPos. The paused and loading
 * flags keep draw idle while the chooser is open or new settings are being built.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import java.io.File;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.XML;

public class s044_into_oblivion extends PApplet {
	Minim minim;
	AudioPlayer player;
	BeatDetect beat;
	FFT fft;
	/**
	 * One smoothed level per group of ten FFT bins, indexed by group.
	 */
	float[] previousValues;
	float[] rotation;
	/**
	 * For each band, the previous frame's position of each of its 20 ring points.
	 */
	PVector[][] prevPos;
	/**
	 * Two trails of 50 points each, shifted along by drawSatellites.
	 */
	PVector[][] prevPosRot;
	
	int skipMillis = 5000;
	boolean paused = false;
	float totalAvg;
	boolean scalingOn = true;
	float rotAngle;
	boolean loading = false;
	String settingsXML = "default.xml";
	
	float scaling;
	int[] gradient;
	
	public void setup() {
		minim = new Minim(this);
		noCursor();
		player = null;
		reset();
	}
	
	public void selectXML() {
		if (player != null) {
			paused = true;
			player.pause();
		}
		// Processing calls fileSelected by name once the dialog closes, passing null if it was
		// cancelled.
		selectInput("Select config XML", "fileSelected");
	}
	
	public void fileSelected(File selection) {
		if (selection != null) {
			settingsXML = selection.getAbsolutePath();
			reset();
		} else if (player != null) {
			paused = false;
			player.play();
		}
	}
	
	public void reset() {
		XML xml;
		
		try {
			xml = loadXML(settingsXML);
		} catch(Exception e) {
			// The chooser's callback runs reset again with the newly chosen path.
			selectXML();
			return;
		}
		// Keeps draw out while the player and arrays are replaced.
		loading = true;
		
		String song = xml.getString("song", "Mayhem - ON Trax Vol. 4 - 07 Push Every Button (short).mp3");
		scaling = xml.getFloat("scaling", 3.0f); 
		String gradientFilename = xml.getString("gradient", "gradientHue240-480.png");
		boolean gradientReverse = xml.getString("gradientReverse", "false").equals("true");
		scalingOn = !xml.getString("keepSize", "false").equals("true");
		
		PImage gradientImage = loadImage(gradientFilename);
		// A null gradient skips loading the song, so both failures reach the same branch.
		AudioPlayer loaded = gradientImage == null ? null : minim.loadFile(song);
		// A song or gradient that can't be loaded makes the settings unusable, like an unreadable file.
		if (loaded == null) {
			loading = false;
			selectXML();
			return;
		}
		if (player != null) player.close();
		player = loaded;
		beat = new BeatDetect();
		fft = new FFT(player.left.size(), 44100);
		// A 1024-sample buffer gives specSize 513, so 513 / 10 = 51 bands.
		previousValues = new float[fft.specSize() / 10];
		prevPos = new PVector[previousValues.length][20];
		rotation = new float[previousValues.length];
		prevPosRot = new PVector[2][50];
		player.play(0);
		
		// One colour per pixel of the image's top row, read right to left when reversed.
		gradient = new int[gradientImage.width];
		for (int i=0; i<gradientImage.width; i++) {
			gradient[i] = gradientImage.get(
				gradientReverse ? gradientImage.width - i - 1 : i
			, 0);
		}
		
		background(50);
		fill(0, 50);
		noStroke();
		// Ten translucent black layers darken the grey background.
		for (int i=0; i<10; i++) {
			rect(0, 0, width, height);
		}
		paused = false;
		loading = false;
	}
	
	public void keyPressed() {
		if (key == '1') {
			scalingOn = !scalingOn;
		}
		if(player != null) {
			if(keyCode == LEFT) {
				player.skip(-skipMillis);
				player.play();
				paused = false;
			} else if(keyCode == RIGHT) {
				player.skip(skipMillis);
				player.play();
				paused = false;
			} else if(keyCode == UP) {
				// Reloads the same settings, which restarts the song from the beginning.
				reset();
			} else if (keyCode == DOWN) {
				if (player.isPlaying()) {
				    player.pause();
				    paused = true;
				} else {
					player.play();
				    paused = false;
				}
			}
		}
		if (key == ' ') {
			selectXML();
		}
	}
	
	public void draw() {
		if (player == null) return;
		if (paused) return;
		if (loading) return;
		
		resetBackground();
		calculateFFTValues();
		drawCenterVisualizer();
	}
	
	public void resetBackground() {
		fill(0, 50);
		noStroke();
		rect(0, 0, width, height);
	}
	
	public void calculateFFTValues() {
		fft.forward(player.mix);
		totalAvg = 0;
		int totalCount = 0;
		
		noStroke();
		fill(120);
		
		int size = 10;
		// With specSize 513, n runs 0..500, which gives 51 groups indexed 0..50 and fits
		// previousValues.
		for (int n=0; n<fft.specSize() - size; n+=size) {
			float percent = (float)n / (fft.specSize() - size);
			float avg = 0;
			for(int i=n; i<n+size; i++) {
				avg += fft.getBand(i);
			}
			// The weight rises from 4 for the lowest group to 8 for the highest; at n=250 of 503
			// it is about 6.
			avg *= lerp(4, 8, percent); 
			avg *= scaling;
			avg /= size;
			
			float previous = previousValues[n / size];
			// A peak of 100 followed by quieter frames falls to 90, then 81.
			previous *= 0.9f; // Decay
			previous = max(avg, previous);
			previousValues[n / size] = previous;
			
			totalAvg += previous;
			totalCount++;
		}
		
		totalAvg /= totalCount;
	}
	
	public void drawFFTValues() {
		noStroke();
		fill(255);
		int count = previousValues.length;
		int lineSize = width / (count + 2);
		for(int n=0; n<count; n++) {
			rect(lineSize + n * lineSize, height, lineSize, -previousValues[n]);
		}
	}
	
	public void drawCenterVisualizer() {
		float positionRadius = height * 0.3f;
		
		if (scalingOn) {
			// For example, a totalAvg of 50 enlarges the radius by 50%.
			positionRadius *= 1 + totalAvg * 0.01f;
		} else {
			positionRadius *= 1.35f;
		}
		
		translate(width/2, height/2);
		rotate(rotAngle);
		translate(-width/2, -height/2);
		
		noFill();
		noStroke();
		strokeCap(SQUARE);
		for(int i=0; i<previousValues.length; i++) {
			int count = 20;
			float startAngle = (i * PI / 100);
			float deltaAngle = (PI*2 / count);
			float value = previousValues[i];
			float percent = (float)i / previousValues.length;
			// Because percent is below 1, the index stays below gradient.length.
			int col = gradient[min((int)(gradient.length * percent), gradient.length)];
			fill(col, 100);
			
			// Segments are at least 2 pixels thick and grow with the level and the radius.
			float s = max(2, value * 0.5f * positionRadius / 360);
			
			// Higher bands move further inward for the same level: percent 0.5, value 40 and
			// radius 300 give 150.
			float distance = positionRadius - percent * positionRadius * value / 40;
			
			// A negative distance places the point on the opposite side of the centre.
			distance = max(-positionRadius, distance);
			
			for(int j=0; j<count; j++) {
				float a = startAngle + deltaAngle * j;
				if (j % 2 == 0) {
					// Even points use -startAngle instead of +startAngle, so alternate points
					// drift in opposite directions as i grows.
					a -= startAngle * 2;
				}
				PVector prev = prevPos[i][j];
				PVector curr = new PVector(width/2 + cos(a) * distance, height/2 + sin(a) * distance);
				// Right after reset there is no previous point, so nothing is drawn for it.
				if (prev != null) {
					float dx = prev.x - curr.x;
					float dy = prev.y - curr.y;
					float d = sqrt(dx * dx + dy * dy);
					pushMatrix();
					translate(curr.x, curr.y);
					rotate(atan2(dy, dx));
					// Draws a bar of thickness s from the current point toward the previous one,
					// centred on the line between them.
					rect(0, -s/2, d, s);
					popMatrix();
				}
				prevPos[i][j] = curr;
			}
		}
	}
	
	public void drawSatellites() {
		stroke(255, 255, 255, 255);
		strokeCap(SQUARE);
		float satelliteDistance = height * 0.4f;
		// Playback position in milliseconds times 0.001 turns the trails one radian per second.
		float angle = player.position() * 0.001f;
		for(int i=0; i<prevPosRot.length; i++) {
			float addDistance = player.mix.get(0) * height * 0.1f;
			float x = width/2 + cos(angle) * (satelliteDistance + addDistance);
			float y = height/2 + sin(angle) * (satelliteDistance + addDistance);
			
			PVector[] prevPosRotArr = prevPosRot[i];
			// Drops the oldest point so the newest can be appended at the end.
			for(int j=0; j<prevPosRotArr.length - 1; j++) {
				prevPosRotArr[j] = prevPosRotArr[j+1];
			}
			prevPosRotArr[prevPosRotArr.length - 1] = new PVector(x, y);
			for(int j=0; j<prevPosRotArr.length - 1; j++) {
				PVector from = prevPosRotArr[j];
				PVector to = prevPosRotArr[j + 1];
				if ((from != null) && (to != null)) {
					line(from.x, from.y, to.x, to.y);
				}
			}
			
			// With two trails, the second sits half a turn from the first.
			angle += (PI*2 / prevPosRot.length);
		}
	}
	
	public void drawFFT() {
		int scale = 4;
		 
		noStroke();
		fill(255);
		int count = fft.specSize();
		// The width is split into count + 2 slots, leaving one empty slot at each edge.
		int lineSize = width / (count + 2);
		for(int n=0; n<count; n++) {
			rect(lineSize + n * lineSize, height, lineSize, -fft.getBand(n) * scale);
		}
	}
	
	public void drawWaveform() {
		stroke(255);
		noFill();
		int count = player.bufferSize();
		float distance = (float)width / count;
		for(int i=0; i<count-1; i++) {
			// The left channel is drawn around y=50 and the right around y=150, each with an
			// amplitude of 50 pixels.
			line(distance * i, 50 + player.left.get(i)*50, distance * (i+1), 50 + player.left.get(i+1)*50);
			line(distance * i, 150 + player.right.get(i)*50, distance * (i+1), 150 + player.right.get(i+1)*50);
		}
	}
	
	public void settings() {  
		fullScreen();
	}
	
	public static void main(String[] passedArgs) {
		// Extra command-line arguments are appended after the sketch name.
		String[] appletArgs = new String[] { "--present", "--window-color=#000000", "--hide-stop", "s044_into_oblivion" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
