/*
 * Uploads an image to a Picasa album by buffering the whole stream in memory. open points the
 * inherited outputStream at a fresh ByteArrayOutputStream. close, unless sendFailed is set, passes
 * the buffered bytes to createPhoto. createPhoto builds a PhotoEntry with the title, the
 * description, the current time and a MIME type chosen from the file name's extension, inserts it
 * through PicasawebClient into the set album, and keeps the entry's self link as the result URL.
 */
package ru.dz.roomteem.upload;

import com.google.gdata.client.photos.PicasawebService;
import com.google.gdata.data.OtherContent;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

public class PicasaUploader extends Uploader {
    private static final Logger log = Logger.getLogger(PicasaUploader.class.getName());

    private final String user, fileName, title, description;
    private ByteArrayOutputStream byteArrayOutputStream;
    private String resultUrl;
    /**
     * Null until setAlbum is called; it is passed unchanged to PicasawebClient.insert.
     */
    private String album = null;
    
    final private PicasawebClient picasa;

    public PicasaUploader(String user, String pass, String fileName,
            String title, String description)
            throws IllegalArgumentException {
        
        this.user = user;
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        
        PicasawebService service = new PicasawebService("Digital Zone-RoomTeem-1.1");
        // Each uploader gets its own service and client, created with the credentials given here.
        picasa = new PicasawebClient(service, user, pass);
    }
    
    /**
     * Nothing is sent until close: the whole image is held in memory, and resultUrl is set only
     * after the insert succeeds. A failed or cancelled send sends nothing.
     */
    @Override
    protected void close() throws IOException {
        if (!sendFailed)
            resultUrl = createPhoto(byteArrayOutputStream.toByteArray());
    }

    
    @Override
    public String getEndpointName() {
        return "Picasa ("+user+")";
    }

    @Override
    protected void open() throws IOException {
        byteArrayOutputStream = new ByteArrayOutputStream();
        outputStream = byteArrayOutputStream;
    }

    
    private String createPhoto(byte[] photoData) throws IOException {
        
        PhotoEntry photo = new PhotoEntry();
        photo.setTitle(new PlainTextConstruct(title));
        photo.setDescription(new PlainTextConstruct(description));
        photo.setTimestamp(new Date());
        OtherContent content = new OtherContent();
        // PNG is the default and stays when fileName is null. Example: "Shot.JPG" gives "jpg" and
        // image/jpeg, while "a.bmp" throws the format error.
        ContentType contentType = new ContentType("image/png");
        String extension=null;
        if( fileName != null )
        	extension = getExtension(new File(fileName));
        if( extension != null ) {
        	extension = extension.toLowerCase();
	        if (!extension.equals("png")) {
	        	if( extension.equals("jpg")) {
	            	contentType = new ContentType("image/jpeg");
	        	} else if( extension.equals("jpeg") ) {
	            	contentType = new ContentType("image/jpeg");
	        	} else if( extension.equals("gif") ) {
	            	contentType = new ContentType("image/gif");
	        	} else if( fileName != null ) {
	                throw new IOException(Messages.getString("PicasaUploader.ImageFormatError"));
	        	}
	        }
        }
        // A name with no dot, such as "clip", has no extension and is rejected too.
        if( fileName != null && extension == null ) {
               throw new IOException(Messages.getString("PicasaUploader.ImageFormatError"));
        }

        content.setBytes(photoData);
        content.setMimeType(contentType);
        photo.setContent(content);

        try {
            // The result is the href of the inserted entry's self link; a ServiceException is
            // rethrown as an IOException with it as the cause.
            return picasa.insert(photo, album).getSelfLink().getHref();
        } catch (ServiceException e) {
            throw new IOException(Messages.getString("PicasaUploader.UploadError"), e);
        }
    }

    /**
     * Returns the text after the last dot: "a.tar.png" gives "png", "name." gives an empty string
     * that createPhoto then rejects, and a name without a dot gives null.
     */
    private static String getExtension(File file) {
        if (file == null) {
            return null;
        }
        String ext;
        String s = file.getName();
        if (s == null) {
            return null;
        }
        int i = s.lastIndexOf('.');

        if (i >= 0) {
            ext = s.substring(i + 1);
        } else {
            ext = null;
        }
        return ext;
    }


	/**
	 * Null until a close has inserted the photo.
	 */
	public String getResultUrl() {
		return resultUrl;
	}


	public String getAlbum() {
		return album;
	}


	public void setAlbum(String album) {
		this.album = album;
	}
}
