/*
 * Stand-in for the browser's Java plug-in and the page's script, which can't be had here: the camera's
 * web page that holds the applet. It hands the applet its <param>s (Name=Value arguments; width= and height=
 * are the <applet> tag's size) with the code base http://localhost/, the camera that serves the page,
 * shows it in a window, calls init() and start(), then reads the page script's calls from standard input,
 * one a line, "MethodName arg ...", and prints "MethodName -> result". At end of input, or when the window
 * closes, it calls stop() and destroy().
 * Run: java -cp target/aplug.jar stubs/AppletPage.java Name=Value ...
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletPage extends Frame implements AppletStub {
	final Map<String, String> params = new HashMap<>();
	final aplug applet = new aplug();

	public AppletPage(String... args) {
		super("aplug");
		for (String arg : args)
			params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(Integer.parseInt(params.getOrDefault("width", "320")), Integer.parseInt(params.getOrDefault("height", "240"))));
		add(applet);
		pack();
		setVisible(true);
		applet.init();
		applet.start();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
				System.exit(0);
			}
		});
	}

	public static void main(String[] args) throws Exception {
		AppletPage page = new AppletPage(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
			if (!line.isBlank()) System.out.println(line.trim().split("\\s+")[0] + " -> " + page.call(line));
		page.close();
		System.exit(0);
	}

	// the page script's call: the applet's public method of that name and number of arguments
	public String call(String line) throws ReflectiveOperationException {
		String[] words = line.trim().split("\\s+");
		for (Method method : aplug.class.getMethods()) {
			if (!method.getName().equals(words[0]) || method.getParameterCount() != words.length - 1) continue;
			Object[] args = new Object[words.length - 1];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				String word = words[i + 1];
				args[i] = type == int.class ? Integer.valueOf(word) : type == long.class ? Long.valueOf(word) : type == double.class ? Double.valueOf(word) : word;
			}
			return String.valueOf(method.invoke(applet, args));
		}
		return "no such call";
	}

	public void close() {
		applet.stop();
		applet.destroy();
		dispose();
	}

	public boolean isActive() {
		return isVisible();
	}

	/**
	 * The document base here is the code base; a browser gives the page's own URL.
	 */
	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL("http://localhost/");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	/**
	 * A browser plug-in gives the applet an AppletContext; this stub gives null, so any call
	 * through it throws.
	 */
	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}
}
