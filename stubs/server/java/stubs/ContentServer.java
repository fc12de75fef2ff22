package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's content server (the one the app calls "gamehost.example", which cannot
 * be had here): a plain HTTP server on 127.0.0.1 that answers GET /<name> with the file of that
 * name in stubs/server/files/ (the package list, icons, package zips, app version, apk and ad
 * unit id), and 404 for anything else. The app finds it through its "server.host" setting,
 * "127.0.0.1:" + port. The folder is taken relative to the working directory (the project's
 * root), or from the system property content.server.files.
 */
public final class ContentServer
{
	private static final File FILES = new File(System.getProperty("content.server.files", "stubs/server/files"));

	private final HttpServer server;

	private ContentServer(HttpServer server)
	{
		this.server = server;
	}

	/**
	 * Serves on 127.0.0.1 at port (0 = any free port) until stop.
	 */
	public static ContentServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String name = exchange.getRequestURI().getPath().substring(1);
				File file = new File(FILES, name);
				if (!name.contains("/") && file.isFile())
				{
					byte[] bytes = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, bytes.length);
					OutputStream os = exchange.getResponseBody();
					os.write(bytes);
					os.close();
				}
				else
				{
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
		return new ContentServer(server);
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Serves until killed; the port is the first argument, 8080 when none is given.
	 */
	public static void main(String[] args) throws IOException
	{
		ContentServer contentServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("content server on 127.0.0.1:" + contentServer.port() + " serving " + FILES.getAbsolutePath());
	}
}
