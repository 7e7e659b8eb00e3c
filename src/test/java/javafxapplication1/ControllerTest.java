/*
 * Drives the FXML view and its controller on the JavaFX application thread, then checks the
 * controls, the settings database, a local HTTP gateway process and a browser log. Each test loads
 * a fresh view into the shared namespace map, then types into, presses and reads controls by their
 * fx:id. The helpers hand every call to the FX thread and wait for it to finish. The settings file
 * is deleted before each test, so any test that needs an account saves one first.
 */
package javafxapplication1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Surefire runs these in target/test-run, so each test starts from an empty settingsDB.sqlite there.
class ControllerTest 
{
	/**
	 * Maps each fx:id to its control for the view loaded last; it is null until loadView runs and
	 * is replaced by each later call.
	 */
	private Map<String, Object> view;

	@BeforeAll static void startFx()
	{
		// Platform.startup may run only once per JVM, hence @BeforeAll; setImplicitExit(false)
		// keeps the toolkit alive after windowStarts closes its stage, so later runLater calls
		// still work.
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);
	}

	@BeforeEach void emptyDatabase() throws Exception
	{
		// The path is relative, so it resolves against the working directory, the same place the
		// program's own jdbc:sqlite URL points to.
		Files.deleteIfExists(Path.of("settingsDB.sqlite"));
	}

	/**
	 * Blocks the test thread until the FX thread has run the work; an exception thrown inside
	 * comes back wrapped in ExecutionException, and after 60 seconds a TimeoutException fails the
	 * test.
	 */
	static <T> T fx(Callable<T> work) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	// Loads hellofx.fxml with its Controller, as JavaSendSMSProovl.start does.
	void loadView() throws Exception
	{
		view = fx(() -> 
		{
			FXMLLoader loader = new FXMLLoader(JavaSendSMSProovl.class.getResource("hellofx.fxml"));
			loader.load();
			return loader.getNamespace();
		});
	}

	String text(String id) throws Exception
	{
		// Labeled and TextInputControl share no getText type, so the control's class picks the
		// cast; any other control fails with ClassCastException.
		return fx(() -> view.get(id) instanceof Labeled ? ((Labeled) view.get(id)).getText() : ((TextInputControl) view.get(id)).getText());
	}

	void type(String id, String value) throws Exception
	{
		// The key-release event follows setText so that handlers reacting to key release see the
		// new text, as if it had been typed.
		fx(() -> 
		{
			((TextInputControl) view.get(id)).setText(value);
			((Node) view.get(id)).fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
			return null;
		});
	}

	void press(String id) throws Exception
	{
		fx(() -> 
		{
			((ButtonBase) view.get(id)).fire();
			return null;
		});
	}

	// Waits up to ten seconds for a whole first line in a file another program writes.
	static String firstLine(Path file) throws Exception
	{
		// Polls at most 100 times, 100 ms apart; a line counts only once its newline exists, so a
		// half-written line is never returned.
		for (int tries = 0; tries < 100 && !(Files.exists(file) && Files.readString(file).contains("\n")); tries++)
		{Thread.sleep(100);}
		return Files.readString(file).split("\n")[0];
	}

	void saveAccount(String from, String userid, String token) throws Exception
	{
		type("from", from);
		type("userid", userid);
		type("token", token);
		press("setingsbtn");
	}

	@Test void windowStarts() throws Exception
	{
		Stage stage = fx(() -> 
		{
			Stage window = new Stage();
			new JavaSendSMSProovl().start(window);
			return window;
		});
		assertEquals("SMSer API", stage.getTitle());
		assertEquals(1, stage.getIcons().size());
		assertEquals(2, ((TabPane) stage.getScene().getRoot()).getTabs().size());
		fx(() -> 
		{
			stage.close();
			return null;
		});
	}

	@Test void firstStartShowsDefaultSettings() throws Exception
	{
		loadView();
		// With an empty database the fields show built-in defaults.
		assertEquals("445555555", text("from"));
		assertEquals("UserID", text("userid"));
		assertEquals("Proovl-token", text("token"));
	}

	@Test void saveWritesSettingsRow() throws Exception
	{
		loadView();
		saveAccount("4477", "me", "secret");
		assertEquals("Saved!", text("stngslabl"));
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:settingsDB.sqlite");
			ResultSet rs = db.createStatement().executeQuery("SELECT number, userid, token FROM settingsdb WHERE id = '1'"))
		{
			assertTrue(rs.next());
			assertEquals("4477 me secret", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		}
		// a later start finds the table and shows the saved row
		loadView();
		assertEquals("4477", text("from"));
		assertEquals("secret", text("token"));
	}

	@Test void countersFollowTyping() throws Exception
	{
		loadView();
		type("teext", "hi");
		assertEquals("2", text("countLabel"));
		type("numbr", "111,222,333");
		assertEquals("3", text("countnbrLabel"));
		type("numbr", "   ");
		// Whitespace alone counts as zero numbers, not one.
		assertEquals("0", text("countnbrLabel"));
	}

	@Test void sendLogsOneReplyPerNumber() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{port = free.getLocalPort();}
		File gatewayOutput = new File("gateway.log");
		// Runs the gateway source file with this JDK's java launcher; basedir must be set as a
		// system property. Its stdout and stderr both go to gateway.log, whose first line is the
		// listening message.
		Process gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			Path.of(System.getProperty("basedir"), "stubs", "SmsGateway.java").toString(), port + "", "me", "secret")
			.redirectErrorStream(true).redirectOutput(gatewayOutput).start();
		assertTrue(firstLine(gatewayOutput.toPath()).contains("listening"));
		System.setProperty("sms.gateway", "http://127.0.0.1:" + port);
		try
		{
			loadView();
			saveAccount("4477", "me", "secret");
			type("numbr", "111,abc,333");
			type("teext", "hello");
			press("btn");
			// Entries appear newest first: 111 was sent first and got id 1, and 333 got id 2.
			// Error entries carry their position and the total, for example 2/3.
			String[] log = text("showlbl").split("\n");
			assertTrue(log[0].startsWith("Date: ") && log[0].contains("Total:3"), log[0]);
			assertArrayEquals(new String[] {"OK;2 to:333", "2/3 Error;not a phone number to:abc", "OK;1 to:111"},
				Arrays.copyOfRange(log, 1, 4));

			// The gateway rejects the wrong token for every number, so its message ids do not
			// advance.
			saveAccount("4477", "me", "wrong");
			type("numbr", "111,333");
			press("btn");
			log = text("showlbl").split("\n");
			assertTrue(log[0].contains("Total:2"), log[0]);
			assertArrayEquals(new String[] {"2/2 Error;wrong user or token to:333", "1/2 Error;wrong user or token to:111"},
				Arrays.copyOfRange(log, 1, 3));
		}
		finally
		{
			System.clearProperty("sms.gateway");
			gateway.destroy();
			gateway.waitFor();
		}
		List<String> recorded = Files.readAllLines(gatewayOutput.toPath());
		assertEquals(List.of("message 1 from:4477 to:111 text:hello", "message 2 from:4477 to:333 text:hello"),
			recorded.subList(1, recorded.size()));
	}

	@Test void linkOpensWebsiteInBrowser() throws Exception
	{
		// Path.of throws NullPointerException if XDG_DATA_HOME is unset; after the click,
		// opened.log in that folder must start with the site address.
		Path opened = Path.of(System.getenv("XDG_DATA_HOME"), "opened.log");
		Files.deleteIfExists(opened);
		loadView();
		press("hyperlink");
		assertEquals("https://www.proovl.com", firstLine(opened));
	}
}
