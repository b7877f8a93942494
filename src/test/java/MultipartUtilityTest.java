import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

class MultipartUtilityTest {

	@TempDir
	Path dir;

	HttpServer server;
	String received = "";
	String contentType = "";

	String start(final int status) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
						+ body.toString(StandardCharsets.ISO_8859_1);
				contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				byte[] answer = "done".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/UploadFile.php?FileName=Blink&user=anna&pass=secret";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void uploadsFileAsDMStoreDoes() throws IOException {
		String url = start(200);
		File file = dir.resolve("blink.dma").toFile();
		Files.write(file.toPath(), new byte[] {'-', 'g', 13, 10, 0, (byte) 255});

		MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
		multipart.addFormField("description", "Cool pix");
		multipart.addFilePart("fileToUpload", file);
		multipart.finish();

		assertTrue(received.startsWith("POST /UploadFile.php?FileName=Blink&user=anna&pass=secret\n"));
		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		String boundary = "--" + contentType.split("boundary=")[1];
		assertTrue(received.contains("name=\"description\""));
		assertTrue(received.contains("\r\n\r\nCool pix\r\n" + boundary));
		assertTrue(received.contains("name=\"fileToUpload\"; filename=\"blink.dma\""));
		assertTrue(received.contains("\r\n\r\n-g\r\n\u0000\u00ff\r\n" + boundary + "--"));
	}

	@Test
	void finishFailsOnErrorStatus() throws IOException {
		String url = start(403);
		File file = dir.resolve("blink.dmi").toFile();
		Files.write(file.toPath(), "Blink".getBytes(StandardCharsets.UTF_8));

		final MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
		multipart.addFilePart("fileToUpload", file);
		IOException error = assertThrows(IOException.class, new Executable() {
			public void execute() throws Throwable {
				multipart.finish();
			}
		});
		assertTrue(error.getMessage().contains("403"));
	}
}
