import java.io.File;
import java.io.IOException;

/**
 * SKELETON: contract only, to be filled in.
 */
public class MultipartUtility {

	public MultipartUtility(String requestURL, String charset) throws IOException {
	}

	public void addFormField(String name, String value) {
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
	}

	public void finish() throws IOException {
	}
}
