package com.cymedex.android.mobileplaymaker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a phone would, with Robolectric as its host. Run only when named:
 *
 *   mvn -q test -Dtest=RunApp [-Dapp.steps="tap 20; wait 2000"] [-Dapp.seconds=5] [-Dapp.debug=true]
 *       [-Dsite.script=stubs/data/site-keypad.script]
 *
 * Steps, separated by ';': "tap TAG", "text LABEL" (a finger's tap where that text shows, dialogs
 * included), "type FIELD TEXT" (FIELD: a view's tag or a shown field's hint), "back", "menu",
 * "wait MS". After the start and each step it prints the current GameState and the texts on screen;
 * at the end it writes target/screen.png and prints what the site and the event service stand-ins
 * were sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		Globs.DEBUG_MODE = Boolean.getBoolean("app.debug");
		StandIns.start(new File(System.getProperty("site.script", "stubs/data/site-keypad.script")));
		AppDriver app = new AppDriver();
		app.start();
		app.run(1000L * Integer.getInteger("app.seconds", 5));
		show(app, "start");
		for (String step : System.getProperty("app.steps", "").split(";")) {
			String[] w = step.trim().split(" ", 3);
			switch (w[0]) {
				case "": continue;
				case "tap": app.tap(w[1]); break;
				case "text": app.tapText(step.trim().substring(5)); break;
				case "type": type(app, step.trim().substring(5)); break;
				case "back": app.pressBack(); break;
				case "menu": app.pressMenu(); break;
				case "wait": app.run(Long.parseLong(w[1])); break;
				default: throw new IllegalArgumentException("unknown step: " + step);
			}
			app.run(1000);
			show(app, step.trim());
		}
		app.screenshot(new File("target/screen.png"));
		System.out.println("screen: target/screen.png");
		System.out.println("the site got: " + StandIns.gameServer.siteLog());
		System.out.println("the event service got: " + StandIns.webServices.events());
	}

	/** "type FIELD TEXT": FIELD is the longest start of the rest that names a field (a hint may hold spaces). */
	private static void type(AppDriver app, String rest)
	{
		for (int i = rest.length(); i > 0; i = rest.lastIndexOf(' ', i - 1))
			if (app.field(rest.substring(0, i)) != null) {
				app.type(rest.substring(0, i), i < rest.length() ? rest.substring(i + 1) : "");
				return;
			}
		throw new AssertionError("no field in: type " + rest + "; on screen: " + app.texts());
	}

	private static void show(AppDriver app, String after)
	{
		System.out.println("[" + after + "] state " + app.state() + ", on screen: " + app.texts());
	}
}
