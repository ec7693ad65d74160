/*
 * Starts a Camera on a port the system picks and an AppletPage given the applet's parameters. Each
 * test then drives the applet with the page's text calls and checks both sides: the fields the
 * Camera sets from posted controls, and the values the applet reports from the frame headers.
 * Every test calls open first, and close runs after each one. The applet answers on its own
 * threads, so most checks poll through eventually instead of asserting once. A test may close and
 * reopen within itself.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Each job through the page stand-in and the camera stand-in, as a user's run joins them.
class AplugTest {
	Camera camera;
	AppletPage page;

	void open(boolean digest, String... params) throws Exception {
		// Port 0 lets the system choose a free port, which the parameters read back with
		// getLocalPort.
		camera = new Camera(0, "admin", "secret", digest);
		// DeviceSerialNo is the Base64 of the camera's own user:password.
		List<String> args = new ArrayList<>(List.of("RemotePort=" + camera.server.getLocalPort(), "Timeout=5000", "PreviewFrameRate=10",
				"RotateAngle=0", "DeviceSerialNo=" + Base64.getEncoder().encodeToString("admin:secret".getBytes())));
		// Extra parameters come later, so AppletPage's map keeps them over a default with the same
		// name; wrongPasswordNeverConnects replaces DeviceSerialNo this way.
		args.addAll(List.of(params));
		page = new AppletPage(args.toArray(new String[0]));
	}

	@AfterEach
	void close() throws Exception {
		// The null checks let cleanup run even when open failed partway. The page is stopped
		// before the camera's listening socket closes.
		if (page != null) page.close();
		if (camera != null) camera.close();
	}

	String call(String line) throws Exception {
		return page.call(line);
	}

	// waits up to ten seconds for the condition
	static void eventually(String what, Callable<Boolean> condition) throws InterruptedException {
		// Polls every 100 ms. An exception thrown by the condition counts as not yet true, for
		// example parseFloat on a value that is not a number.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			try {
				if (condition.call()) return;
			} catch (Exception notYet) {
			}
		}
		fail(what);
	}

	void connect() throws InterruptedException {
		eventually("connects", () -> call("GetIsConnect").equals("true"));
	}

	// what paint() draws over the applet, at (x, y)
	int painted(int x, int y) {
		// The 320×240 size matches AppletPage's default. The mask drops the alpha byte so results
		// compare with plain RGB such as 0x0000FF.
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		page.applet.paint(g);
		g.dispose();
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	static boolean green(int rgb) {
		// Uses ranges rather than exact values because frames arrive as JPEG. The Camera's centre
		// (0, 160, 0) passes with green 160 and red 0, but its dark grey fails on green.
		return (rgb >> 8 & 0xFF) > 120 && (rgb >> 16) < 60;
	}

	@Test
	void liveVideoWithBasicLogin() throws Exception {
		open(false, "Algorithm=0");
		// These are set before connecting so the first frame headers already carry 123 and 45.
		camera.pan = 123;
		camera.tilt = 45;
		connect();
		eventually("frames are shown", () -> Float.parseFloat(call("GetFrameRate")) > 0);
		eventually("the camera's clock", () -> call("GetTimeString").equals(camera.time));
		eventually("the camera's position", () -> call("GetHorizontalPosition").equals("123") && call("GetVerticalPosition").equals("45"));
	}

	@Test
	void digestLoginCarriesVideoAndControls() throws Exception {
		open(true, "Algorithm=1");
		connect();
		assertEquals("-1", call("SetIOOut2 1"));
		eventually("the control reaches the camera", () -> camera.output2 == 1);
	}

	@Test
	void wrongPasswordNeverConnects() throws Exception {
		open(false, "Algorithm=0", "DeviceSerialNo=" + Base64.getEncoder().encodeToString("admin:wrong".getBytes()));
		// A fixed wait, because a connection that must never happen gives nothing to poll for.
		Thread.sleep(3000);
		assertEquals("false", call("GetIsConnect"));
		assertEquals("0", call("SetIOOut1 1"));
	}

	@Test
	void outputsAndTriggersReachTheCameraAndComeBack() throws Exception {
		open(false, "Algorithm=0");
		connect();
		call("SetIOOut1 1");
		eventually("output 1", () -> camera.output1 == 1);
		call("SetIOOut2 1");
		eventually("output 2", () -> camera.output2 == 1);
		call("SetImageUpload 1");
		eventually("upload", () -> camera.upload == 1);
		call("SetImageEmail 1");
		eventually("e-mail", () -> camera.email == 1);
		// These fields are cleared on the camera directly, so the applet can only learn of it from
		// later headers. Email stays 1.
		camera.output1 = 0;
		camera.upload = 0;
		eventually("the flags from the headers", () -> call("GetIOOut1").equals("0") && call("GetImageUpload").equals("0") && call("GetImageEmail").equals("1"));
	}

	@Test
	void panTiltStepsPresetsAndSwing() throws Exception {
		open(false, "Algorithm=0");
		connect();
		call("PanSingleMoveDegree 10");
		call("TiltSingleMoveDegree 5");
		// The camera's keypad is 0–8 with 4 as home. Direction 5 gives 5 % 3 − 1 = 1, so pan moves
		// 500 + 10 = 510. Direction 1 below gives 1 / 3 − 1 = −1, so tilt moves 500 + 5 = 505.
		assertEquals("-1", call("MovePanTiltDegree 5"));
		eventually("a step right", () -> call("GetHorizontalPosition").equals("510"));
		call("MovePanTiltDegree 1");
		eventually("a step up", () -> call("GetVerticalPosition").equals("505"));
		call("SetName Door");
		call("SetPosition 2");
		// The preset records the position current at SetPosition, 510/505, under the name given by
		// SetName.
		eventually("the named preset", () -> new Camera.Preset("Door", 510, 505).equals(camera.presets.get(2)));
		call("MovePanTiltDegree 4");
		eventually("home", () -> call("GetHorizontalPosition").equals("500") && call("GetVerticalPosition").equals("500"));
		call("MovePanTiltPosition 2");
		eventually("back to the preset", () -> call("GetHorizontalPosition").equals("510") && call("GetVerticalPosition").equals("505"));
		call("ClearPosition 2");
		eventually("the preset is forgotten", () -> !camera.presets.containsKey(2));
		call("SwingMode 1");
		// While swinging, each frame moves pan by the camera's step of 5, so it leaves 510.
		eventually("swinging", () -> !call("GetHorizontalPosition").equals("510"));
		call("SwingMode 0");
		eventually("the swing stops at the camera", () -> camera.swing == 0);
		// Frames already sent may still move the position, so the test settles for 500 ms and then
		// expects no change over a full second.
		Thread.sleep(500);
		String stopped = call("GetHorizontalPosition");
		Thread.sleep(1000);
		assertEquals(stopped, call("GetHorizontalPosition"));
	}

	@Test
	void clockPartsFollowTheCamerasClock() throws Exception {
		open(false, "Algorithm=0");
		// the camera's clock, what it shows, and GetYear GetMonth GetDate GetDay GetHour GetMinute GetSecond
		String[][] cases = {
				{"2026-12-12T00:05:09", "2026-12-12 12:05:09 am", "2026 12 12 6 0 5 9"},
				{"2027-03-07T12:30:00", "2027-03-07 12:30:00 pm", "2027 3 7 0 12 30 0"},
				{"2026-12-14T23:59:58", "2026-12-14 11:59:58 pm", "2026 12 14 1 23 59 58"}};
		// The expected parts turn the 12-hour text into 24-hour values (12 am → 0, 12 pm → 12, 11
		// pm → 23) and count weekdays from Sunday as 0 (a Saturday → 6, a Monday → 1).
		for (String[] c : cases) {
			// A fixed clock makes every frame show that same instant until the next case replaces
			// it.
			camera.clock = Clock.fixed(LocalDateTime.parse(c[0]).toInstant(ZoneOffset.UTC), ZoneOffset.UTC);
			eventually(c[1], () -> call("GetTimeString").equals(c[1]));
			List<String> parts = new ArrayList<>();
			for (String getter : List.of("GetYear", "GetMonth", "GetDate", "GetDay", "GetHour", "GetMinute", "GetSecond"))
				parts.add(call(getter));
			assertEquals(c[2], String.join(" ", parts), c[1]);
		}
	}

	@Test
	void zoomPaintsTheCentreOfTheFrame() throws Exception {
		open(false, "Algorithm=0");
		connect();
		// Before zooming, (20, 20) lies in the dark border. Zoom 2 spreads the centre rectangle,
		// 80–240 by 60–180, over the whole applet, so both corners turn green.
		eventually("the whole frame", () -> painted(20, 20) != 0 && !green(painted(20, 20)));
		call("Zoom 2");
		eventually("the centre half", () -> green(painted(20, 20)) && green(painted(300, 220)));
	}

	@Test
	void motionGridIsDrawnAndClicksToggleBlocks() throws Exception {
		open(false, "Algorithm=0", "SetMotionDetection=1", "MotionDetectionBlockSet=1000000000000000000000000");
		connect();
		// Five rows and five columns: 240 / 5 = 48 and 320 / 5 = 64.
		eventually("the grid's blue lines", () -> painted(10, 48) == 0x0000FF && painted(64, 100) == 0x0000FF);
		// (70, 50) lies in column 70 / 64 = 1 and row 50 / 48 = 1, which is block 1 × 5 + 1 = 6 of
		// the 25.
		page.applet.dispatchEvent(new MouseEvent(page.applet, MouseEvent.MOUSE_PRESSED, 0, 0, 70, 50, 1, false, MouseEvent.BUTTON1));
		eventually("row 1, column 1 toggled", () -> camera.motionBlocks.equals("1000001000000000000000000"));
		assertEquals("65", call("GetMotionDetectFlag"));
		// x = 330 lies outside the 320-wide applet, so neither the blocks nor the flag may change.
		page.applet.dispatchEvent(new MouseEvent(page.applet, MouseEvent.MOUSE_PRESSED, 0, 0, 330, 50, 1, false, MouseEvent.BUTTON1));
		Thread.sleep(500);
		assertEquals("1000001000000000000000000", camera.motionBlocks);
		assertEquals("65", call("GetMotionDetectFlag"));

		// a height that leaves one row below the grid's five
		close();
		open(false, "Algorithm=0", "SetMotionDetection=1", "height=241");
		connect();
		// 241 / 5 is 48 in int arithmetic, so the fourth line stays at 4 × 48 = 192.
		eventually("the grid over 241 rows", () -> painted(10, 192) == 0x0000FF);
	}

	static long growth(Path file) throws Exception {
		// 8000 Hz, 16-bit mono is 16000 bytes a second, so growth above 8000 means more than half
		// a second was played in that second.
		long before = Files.size(file);
		Thread.sleep(1000);
		return Files.size(file) - before;
	}

	@Test
	void soundPlaysAndSetSoundTurnsItOffAndOn() throws Exception {
		// The test reads the sound the applet played back from this file.
		Path played = Path.of("target/played.raw");
		open(false, "Algorithm=0");
		connect();
		eventually("the sound plays", () -> growth(played) > 8000);
		byte[] bytes = Files.readAllBytes(played);
		// The last 8000 bytes hold 4000 little-endian 16-bit samples, half a second of sound.
		ByteBuffer last = ByteBuffer.wrap(bytes, bytes.length - 8000, 8000).order(ByteOrder.LITTLE_ENDIAN);
		List<Short> tone = new ArrayList<>();
		// The Camera's formula over one 20-sample period yields every value the tone can take.
		for (int k = 0; k < Camera.PERIOD; k++)
			tone.add((short) (Camera.AMPLITUDE * Math.sin(2 * Math.PI * k / Camera.PERIOD)));
		short[] samples = new short[4000];
		last.asShortBuffer().get(samples);
		int peaks = 0;
		for (short sample : samples) {
			assertTrue(tone.contains(sample), "a sample of the tone: " + sample);
			if (sample == Camera.AMPLITUDE) peaks++;
		}
		// 4000 samples hold 200 periods, each reaching AMPLITUDE at k = 5, so more than 100 peaks
		// allows for gaps.
		assertTrue(peaks > 100, "the tone's peaks");

		assertEquals("-1", call("SetSound 0"));
		eventually("muted at the camera", () -> camera.mute);
		Thread.sleep(500);
		// The camera sends zeros while muted, so zero growth shows the line was stopped rather
		// than playing silence.
		assertEquals(0, growth(played), "the line is stopped");
		call("SetSound 1");
		eventually("the sound comes back", () -> !camera.mute && growth(played) > 8000);
	}
}
