/*
 * Saves the body of a successful HTTP response to a file at a path fixed at construction and
 * returns that file, or null when the helper gives no stream. If the copy fails, the partly
 * written file is deleted and the exception is rethrown.
 */
package unnamed;

import com.opera.mini.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public final class FileResponseHandler extends HttpStreamHelper implements ResponseHandler {
    private final String path;

    public FileResponseHandler(String path) {
        this.path = path;
    }

    @Override
    public final Object handleResponse(HttpResponse httpResponse) throws IOException {
        return saveToFile(httpResponse);
    }

    private File saveToFile(HttpResponse httpResponse) throws IOException {
        File file = null;
        InputStream input = null;
        FileOutputStream output = null;
        
        try {
            input = getInputStream(httpResponse);
            
            if (input == null) {
                return file;
            }
            
            // The file is created only once a body stream exists, so a rejected response leaves
            // nothing on disk.
            file = new File(path);
            output = new FileOutputStream(file);
            IoUtils.copy(input, output);
        } catch (IOException e) {
            if (file != null) {
                file.delete();
            }
            
            throw e;
        } finally {
            AppUtils.closeQuietly(input);
            AppUtils.closeQuietly(output);
        }
        
        return file;
    }
}
