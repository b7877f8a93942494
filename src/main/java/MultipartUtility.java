import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends form fields and files to a web page as an HTTP POST multipart/form-data request.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";
	private String boundary;
	private String charset;
	private HttpURLConnection httpConn;
	private OutputStream outputStream;
	private PrintWriter writer;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.charset = charset;
		boundary = "----DMBoundary" + System.currentTimeMillis();
		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		outputStream = httpConn.getOutputStream();
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		FileInputStream inputStream = new FileInputStream(uploadFile);
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"").append(LINE_FEED);
		writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.flush();
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.flush();
		inputStream.close();
		writer.append(LINE_FEED);
		writer.flush();
	}

	/** Ends the request and reads the answer; fails when the status is not 200. */
	public void finish() throws IOException {
		writer.append("--" + boundary + "--").append(LINE_FEED);
		writer.close();
		int status = httpConn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			httpConn.disconnect();
			throw new IOException("Server returned status " + status);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
		while (reader.readLine() != null) {
		}
		reader.close();
		httpConn.disconnect();
	}
}
