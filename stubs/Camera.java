/*
 * Stand-in for the network camera (a device) that aplug.java connects to, for a user's run and the tests.
 * It listens on loopback only and answers as ../shared/camera-protocol.md sets out: the MJPEG video with
 * its clock, flags and pan/tilt position in each part's header, the sound as a WAV stream, and the
 * controls posted to /iocontrol.cgi, /pantiltcontrol.cgi, /audiocontrol.cgi and /motion.cgi.
 * Login: Basic against USER:PASSWORD; with "digest", a Digest login checked with MD5.
 * Run: java stubs/Camera.java PORT USER PASSWORD [digest]
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Camera implements Closeable {
	static final int LIMIT = 999, CENTRE = 500;		// pan/tilt positions, three digits
	static final int RATE = 8000, PERIOD = 20, AMPLITUDE = 8000;	// the tone: 400 Hz at 8000 Hz
	static final String REALM = "camera";
	static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a", Locale.US);

	record Preset(String name, int pan, int tilt) {}

	final String user, password;
	final boolean digest;
	final String nonce = HexFormat.of().formatHex(new SecureRandom().generateSeed(8));
	final ServerSocket server;

	// the camera's state, shown in every frame header
	volatile Clock clock = Clock.systemDefaultZone();
	volatile String time;		// the clock in the last frame header
	volatile int output1, output2, upload, email, pan = CENTRE, tilt = CENTRE, swing, swingStep = 5;
	volatile boolean mute;
	volatile String motionBlocks = "0".repeat(25);
	final Map<Integer, Preset> presets = new ConcurrentHashMap<>();

	public Camera(int port, String user, String password, boolean digest) throws IOException {
		this.user = user;
		this.password = password;
		this.digest = digest;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
	}

	public static void main(String[] args) throws IOException {
		Camera camera = new Camera(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 && args[3].equals("digest"));
		System.out.println("camera on " + camera.server.getLocalSocketAddress());
	}

	public void close() throws IOException {
		server.close();
	}

	void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line; !(line = readLine(in)).isEmpty(); ) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
			}
			String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), ISO_8859_1).trim();
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			if (!authorized(request[0], request[1], headers.get("authorization"))) {
				// the applet reads the first 64 bytes, then looks for the challenge in the lines after them
				out.write(("HTTP/1.0 401 Unauthorized\r\nServer: camera stand-in\r\nContent-Type: text/plain\r\n"
						+ "WWW-Authenticate: Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"\r\n\r\n").getBytes(ISO_8859_1));
				out.flush();
				return;
			}
			System.out.println(request[0] + " " + request[1] + (body.isEmpty() ? "" : " " + body));
			switch (request[1]) {
				case "/mjpeg.cgi", "/dgvideo.cgi" -> video(out);
				case "/audio.cgi", "/dgaudio.cgi" -> sound(out);
				default -> control(request[1], body, out);
			}
			out.flush();
		} catch (IOException | InterruptedException | RuntimeException e) {
			// the applet went away, or sent what this camera does not take
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n'; )
			if (c != '\r') line.append((char) c);
		return line.toString();
	}

	boolean authorized(String method, String uri, String authorization) {
		if (authorization == null) return false;
		if (!digest) return authorization.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(ISO_8859_1)));
		if (!authorization.startsWith("Digest ")) return false;
		Map<String, String> field = new HashMap<>();
		for (String part : authorization.substring(7).split(",\\s*")) {
			int eq = part.indexOf('=');
			if (eq > 0) field.put(part.substring(0, eq), part.substring(eq + 1).replace("\"", ""));
		}
		String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5(method + ":" + uri);
		return user.equals(field.get("username")) && uri.equals(field.get("uri")) && nonce.equals(field.get("nonce"))
				&& md5(ha1 + ":" + nonce + ":" + field.get("nc") + ":" + field.get("cnonce") + ":" + field.get("qop") + ":" + ha2).equals(field.get("response"));
	}

	static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(ISO_8859_1)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	void video(OutputStream out) throws IOException, InterruptedException {
		out.write("HTTP/1.0 200 OK\r\nServer: camera stand-in\r\nContent-Type: multipart/x-mixed-replace;boundary=video boundary--\r\n\r\n".getBytes(ISO_8859_1));
		for (int frame = 0; ; frame++) {
			if (swing != 0) {
				if (pan + swingStep < 0 || pan + swingStep > LIMIT) swingStep = -swingStep;
				pan += swingStep;
			}
			String now = LocalDateTime.now(clock).format(CLOCK).toLowerCase(Locale.US);
			byte[] jpeg = draw(now, frame);
			// after "Date: ": the clock at 0-21, the e-mail, upload, output 2 and output 1 flags at 30-33, pan at 38-40, tilt at 42-44
			out.write(("--video boundary--\r\nContent-length: " + jpeg.length + "\r\nDate: " + now
					+ String.format("\r\nState=%d%d%d%d\r\nP=%03d,%03d\r\nContent-type: image/jpeg\r\n\r\n", email, upload, output2, output1, pan, tilt)).getBytes(ISO_8859_1));
			out.write(jpeg);
			out.write("\r\n".getBytes(ISO_8859_1));
			out.flush();
			time = now;
			Thread.sleep(200);
		}
	}

	byte[] draw(String now, int frame) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, 320, 240);
		g.setColor(new Color(0, 160, 0));
		g.fillRect(80, 60, 160, 120);		// the centre half
		g.setColor(Color.WHITE);
		g.drawString(now, 96, 112);
		g.drawString(String.format("pan %03d  tilt %03d", pan, tilt), 96, 132);
		g.fillRect(frame * 4 % 320, 220, 8, 8);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	void sound(OutputStream out) throws IOException, InterruptedException {
		out.write("HTTP/1.0 200 OK\r\nServer: camera stand-in\r\nContent-Type: audio/x-wav\r\n\r\n".getBytes(ISO_8859_1));
		ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(ISO_8859_1)).putInt(-1).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(ISO_8859_1)).putInt(-1);
		out.write(wav.array());
		long start = System.currentTimeMillis();
		for (long sent = 0; ; Thread.sleep(50)) {
			long due = (System.currentTimeMillis() - start) * RATE / 1000 + RATE / 10;	// 100 ms ahead
			ByteBuffer samples = ByteBuffer.allocate((int) (due - sent) * 2).order(ByteOrder.LITTLE_ENDIAN);
			for (; sent < due; sent++)
				samples.putShort(mute ? 0 : (short) (AMPLITUDE * Math.sin(2 * Math.PI * (sent % PERIOD) / PERIOD)));
			out.write(samples.array());
			out.flush();
		}
	}

	void control(String path, String body, OutputStream out) throws IOException {
		Map<String, Integer> value = new HashMap<>();
		Map<String, String> text = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			text.put(pair.substring(0, eq), pair.substring(eq + 1));
			try {
				value.put(pair.substring(0, eq), Integer.valueOf(pair.substring(eq + 1)));
			} catch (NumberFormatException name) {
			}
		}
		switch (path) {
			case "/iocontrol.cgi" -> {
				output1 = value.get("Trigger1");
				output2 = value.get("Trigger2");
				upload = value.get("ImageUpload");
				email = value.get("ImageEmail");
			}
			case "/pantiltcontrol.cgi" -> panTilt(value, text.get("SetName"));
			case "/audiocontrol.cgi" -> mute = value.get("AudioMute") == 1;
			case "/motion.cgi" -> motionBlocks = text.get("MotionDetectionBlockSet");
			default -> {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(ISO_8859_1));
				return;
			}
		}
		out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes(ISO_8859_1));
	}

	void panTilt(Map<String, Integer> value, String name) {
		if (value.containsKey("PanTiltSingleMove")) {
			int direction = value.get("PanTiltSingleMove");		// keypad 0 1 2 / 3 4 5 / 6 7 8, 4 home
			if (direction == 4) {
				pan = CENTRE;
				tilt = CENTRE;
			} else {
				pan = Math.max(0, Math.min(LIMIT, pan + (direction % 3 - 1) * value.get("PanSingleMoveDegree")));
				tilt = Math.max(0, Math.min(LIMIT, tilt - (direction / 3 - 1) * value.get("TiltSingleMoveDegree")));
			}
		} else if (value.containsKey("PanTiltPresetPositionMove")) {
			Preset preset = presets.get(value.get("PanTiltPresetPositionMove"));
			if (preset != null) {
				pan = preset.pan();
				tilt = preset.tilt();
			}
		} else if (value.containsKey("SetPosition")) {
			presets.put(value.get("SetPosition"), new Preset(name, value.get("PanTiltHorizontal"), value.get("PanTiltVertical")));
		} else if (value.containsKey("ClearPosition")) {
			presets.remove(value.get("ClearPosition"));
		} else if (value.containsKey("PanTiltSwingMode")) {
			swing = value.get("PanTiltSwingMode");
		}
	}
}
