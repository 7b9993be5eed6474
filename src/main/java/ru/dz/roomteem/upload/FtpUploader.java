/*
 * Builds one ftp URL from the account details and sends upload data over a URLConnection opened on
 * it. The constructor runs each part through checkChars, makes the path start with a slash, and
 * appends ";type=i" for binary transfers. open then exposes the connection's output stream through
 * the inherited outputStream field, and close shuts it and clears it.
 */
package ru.dz.roomteem.upload;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

public class FtpUploader extends Uploader {
    private static final Logger log = Logger.getLogger(FtpUploader.class.getName());
    private final URL url;
    private URLConnection connection = null;

    public FtpUploader(String user, String pass, String host, String path,
            String fileName, boolean binary) throws MalformedURLException {
        String imageSuffix = binary ? ";type=i" : "";

        // Each field's listed characters have a role in the URL layout: ':' and '@' separate the
        // credentials from the host, '/' starts the path, and ';' starts the type suffix.
        checkChars(user, Messages.getString("FtpUploader.UserNameMsg"), true, ":@/");
        checkChars(pass, Messages.getString("FtpUploader.PasswordMsg"), false, ":@/");
        checkChars(host, Messages.getString("FtpUploader.HostNameMsg"), true, "/");
        checkChars(path, Messages.getString("FtpUploader.PathMsg"), false, ";");
        checkChars(fileName, Messages.getString("FtpUploader.FileNameMsg"), true, ";/");

        if (path == null || path.isEmpty()) {
            path = "/";
        }

        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        url = new URL(String.format("ftp://%s:%s@%s%s/%s%s", user, pass, host,
                path, fileName, imageSuffix));
        
        // password is left out of the log
        log.severe("Upload to ftp://"+user+"@"+host+path+"/"+fileName);
    }

    @Override
    protected void open() throws IOException {
        if (url == null) {
            throw new IOException("Connect with empty URL");
        }
        connection = url.openConnection();
        outputStream = connection.getOutputStream();
    }

    @Override
    protected void close() throws IOException {
        if (outputStream != null) {
            outputStream.close();
        }
        // Both are cleared, so open must be called again before any further writes.
        connection = null;
        outputStream = null;
    }

	@Override
	public String getEndpointName() {
		return url.toString();
	}

}
