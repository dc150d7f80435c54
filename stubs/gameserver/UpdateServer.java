// Stand-in for the game's update server, which can't be had here: GET /GetScriptVersion answers with the
// file version.json of its folder ({"script_ver", "script_url", "app_ver", "app_url"}); any other path
// serves that file of the folder (the hot-fix zip). Run: java -cp target/classes gameserver.UpdateServer PORT DIR
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	public static HttpServer start(int port, final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				System.out.println("UpdateServer: " + exchange.getRequestURI());
				String path = exchange.getRequestURI().getPath();
				File file = new File(dir, path.equals("/GetScriptVersion") ? "version.json" : path.substring(1));
				if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("UpdateServer on port " + args[0] + " serving " + args[1]);
	}
}
