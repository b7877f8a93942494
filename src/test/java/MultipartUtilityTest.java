/*
 * Checks that MultipartUtility.finish reports a failed upload: a local HTTP server answers every
 * request with status 403, and the test expects finish to throw an IOException whose message names
 * that status. The server is stopped in finally, even when an assertion fails.
 */
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The upload itself is covered by DMDesignStoreTest; here the error path of finish. */
class MultipartUtilityTest {

	@TempDir
	Path dir;

	@Test
	void finishFailsOnErrorStatus() throws IOException {
		// Port 0 lets the system choose a free port, which is read back from getAddress when the
		// URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().readAllBytes();
				// A length of -1 sends no response body, so the 403 status is all that finish can
				// report.
				exchange.sendResponseHeaders(403, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			// The file lives in JUnit's temporary directory, which is removed after the test.
			File file = dir.resolve("blink.dmi").toFile();
			Files.write(file.toPath(), "Blink".getBytes());
			final MultipartUtility multipart = new MultipartUtility("http://localhost:" + server.getAddress().getPort() + "/UploadFile.php", "UTF-8");
			multipart.addFilePart("fileToUpload", file);
			IOException error = assertThrows(IOException.class, new Executable() {
				public void execute() throws Throwable {
					multipart.finish();
				}
			});
			assertTrue(error.getMessage().contains("403"));
		} finally {
			server.stop(0);
		}
	}
}
