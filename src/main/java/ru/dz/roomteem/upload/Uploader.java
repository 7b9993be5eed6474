/*
 * Uploads a byte array, stream, file or clipboard content to an endpoint that subclasses supply
 * through open(), close() and getEndpointName(). Each send calls open(), writes to the protected
 * outputStream and then calls close() in a finally block, so open() has to leave outputStream
 * ready for writing. Progress goes to progressCallback as running byte counts. The byte array and
 * stream sends mark sendFailed on error and rethrow with the endpoint name. Clipboard content
 * becomes PNG image data, text bytes or the first listed file.
 */
package ru.dz.roomteem.upload;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Base class for uploading data to an endpoint.
 * 
 */
public abstract class Uploader {
    
    private static final Logger log = Logger.getLogger( Uploader.class.getName());
    
    protected OutputStream outputStream = null;
    
    protected ProgressCallback progressCallback = new ProgressCallback();

    /** Set when a send fails or is cancelled, so that close() does not finish the upload. */
    protected boolean sendFailed = false;
    
    /**
     * Lets the new callback take over from the current one through updateFrom before replacing it.
     */
    public void setProgressCallback(ProgressCallback pc) {
        pc.updateFrom(progressCallback);
        progressCallback = pc;
    }

    /**
     * Throws when the trimmed string is null or empty and notEmpty is set, or when it holds any
     * character of chars. For example, " a/b " with chars "/" throws, while an empty string with
     * notEmpty false returns at once.
     */
    protected static void checkChars(String s, String msg, boolean notEmpty, String chars) throws MalformedURLException 
    {
    	if( s != null) s = s.trim();
    	
    	if( s == null || s.length() == 0) {
    		if( notEmpty)
    			throw new MalformedURLException( msg+ Messages.getString("Uploader.IsEmpty")); //$NON-NLS-1$
    		else
    			return;
    	}
    		
    	for( int i = 0; i < chars.length(); i++ ) {
    		char c = chars.charAt(i);
    		if( s.indexOf(c) >= 0 )
    			throw new MalformedURLException( msg+ Messages.getString("Uploader.ContainsWrongChars")); //$NON-NLS-1$
    	}
    	
    	
    }

    protected abstract void open() throws IOException;
    protected abstract void close() throws IOException;

    /**
     * This is always user readable
     */
    public abstract String getEndpointName();
        
    /**
     * Writes in 16384-byte blocks and reports the running total after each block, so a 40000-byte
     * array goes out as 16384, 16384 and 7232 bytes.
     */
    public void send( byte [] dataToSend ) throws IOException {
        
    	try {
	        open();
	        
	        progressCallback.setBytesTotal(dataToSend.length);
	        
	        int blockSize = 16384;
	        int curr = 0;
	        while( curr < dataToSend.length)
	        {
	        	int wr = Math.min( dataToSend.length-curr, blockSize );
	        	outputStream.write(dataToSend,curr,wr);
	        	curr += wr;
	        	progressCallback.setBytesDone(curr);
	        }
    	}catch (IOException e) {
            sendFailed = true;
            log.log(Level.SEVERE, "Write failed: "+ getEndpointName(),e); //$NON-NLS-1$
            throw new IOException(Messages.getString("Uploader.WriteFailed") + getEndpointName(), e); //$NON-NLS-1$
       } finally {
        	// Runs on success and on failure alike; sendFailed tells close() which case it is in.
        	close();
       }
    }

    public void send( File fileToSend) throws IOException {
    	
    	FileInputStream fi = new FileInputStream(fileToSend);

    	try {
    		// The total comes from the file length here, because the stream overload cannot know
    		// how long its input is.
    		progressCallback.setBytesTotal(fileToSend.length());
    		
    		send(fi);
    	} finally {
    		fi.close();
    	}
    }
    
    /**
     * Reads 4096-byte chunks until read returns zero or less and checks for a cancel request after
     * each chunk.
     */
    public void send( InputStream is ) throws IOException {
        
    	try {
	    	open();
	    	
	        byte[] b = new byte[4096];
	
	        long bd = 0;
	
	        while (true) {
	
	            int n = is.read(b);
	            if (n <= 0)
	                break;
	            outputStream.write(b, 0, n);
	
	            bd += n;
	
	            
	            progressCallback.setBytesDone(bd);
	
	            // A cancel is thrown as an IOException, so the catch below also marks sendFailed
	            // and wraps it as a write failure.
	            if (progressCallback.isCancelRequested())
	                throw new IOException(Messages.getString("Uploader.XferCancelled") + getEndpointName()); //$NON-NLS-1$
	        }
    	}catch (IOException e) {
            sendFailed = true;
            log.log(Level.SEVERE, "Write failed: "+ getEndpointName(),e); //$NON-NLS-1$
            throw new IOException(Messages.getString("Uploader.WriteFailed") + getEndpointName(), e); //$NON-NLS-1$
       } finally {
        	close();
       }
        
    }
    
    public void send( Transferable transferable ) throws UnsupportedFlavorException,
    				IOException
    {
		if( transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ) {
		    Image clipImage = (Image) transferable.getTransferData(DataFlavor.imageFlavor);
		    // Redraws the clipboard image onto an RGB buffer so that ImageIO can encode it as PNG.
		    BufferedImage bufferedImage = new BufferedImage(
		    		clipImage.getWidth(null),clipImage.getHeight(null),BufferedImage.TYPE_INT_RGB);
		    Graphics2D g2d = bufferedImage.createGraphics();
		    if (clipImage != null) g2d.drawImage(clipImage, 0,0,null);
		    g2d.dispose();
		
		    open();
		    try {
		        ImageIO.write(bufferedImage,"PNG",outputStream); //$NON-NLS-1$
		    }
		    finally {
		        close();
		    }
		
		} else if( transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ) {
		    String clipText = (String) transferable.getTransferData(DataFlavor.stringFlavor);
		    // getBytes() without arguments encodes the text in the platform default charset.
		    send(clipText.getBytes());
		} else if( transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ) {
		    List fList = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
		    // Only the first file of the dropped list is sent; the others are ignored.
		    File fFile = (File) fList.get(0);
		    send(fFile);
		}
    }
    
}
