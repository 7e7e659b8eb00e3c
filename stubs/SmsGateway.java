// Stand-in for the SMS gateway's HTTP API (its /api/send.php), so that the program can send on this machine.
// Start: java stubs/SmsGateway.java PORT USERID TOKEN
// It listens on 127.0.0.1:PORT and takes messages for the account USERID / TOKEN alone: each message it takes
// gets the next id, is printed as one line (from, to, text) and is answered "OK;<id>"; anything else is
// answered "Error;<reason>".
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway 
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		String user = args[1];
		String token = args[2];
		int[] lastId = {0};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/send.php", exchange ->
		{
			Map<String, String> params = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : (query == null ? "" : query).split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
			String to = params.getOrDefault("to", "");
			String text = params.getOrDefault("text", "");
			String reply;
			if (!user.equals(params.get("user")) || !token.equals(params.get("token")))
			{reply = "Error;wrong user or token";}
			else if (!to.matches("[0-9]+"))
			{reply = "Error;not a phone number";}
			else if (text.isEmpty())
			{reply = "Error;empty text";}
			else
			{
				reply = "OK;" + ++lastId[0];
				System.out.println("message " + lastId[0] + " from:" + params.get("from") + " to:" + to
					+ " text:" + text.replace("\n", "\\n"));
			}
			byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{out.write(body);}
		});
		server.start();
		System.out.println("SMS gateway stand-in listening on http://127.0.0.1:" + port);
	}
}
