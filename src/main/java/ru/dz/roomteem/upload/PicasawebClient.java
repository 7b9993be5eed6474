/*
 * Wraps a web-albums service object for one user. The constructor picks the base URL, signs in
 * with the given credentials and fixes the user's feed URL, and both getAlbums and insert build on
 * that URL. A failed sign-in surfaces as an IllegalArgumentException that carries the service's
 * message.
 */
package ru.dz.roomteem.upload;

import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.photos.PicasawebService;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.data.photos.GphotoFeed;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ru.dz.roomteem.Version;

/**
 * A signed-in user of the web-albums service. The system property roomteem.picasa.url points it
 * at another server (sign-in included) than Google's.
 */
public class PicasawebClient {
    private final PicasawebService service;
    private final String userFeedUrl;

    public PicasawebClient(PicasawebService service, String user, String password)
            throws IllegalArgumentException {
        this.service = service;
        String base = System.getProperty("roomteem.picasa.url"); //$NON-NLS-1$
        if (base != null) {
            URI uri = URI.create(base);
            // Only the scheme and authority of the configured URL go to the token factory. Sign-in
            // therefore goes to that host, while any path in the property still becomes part of
            // the feed URL.
            service.setAuthTokenFactory(new GoogleAuthTokenFactory(PicasawebService.PWA_SERVICE,
                    Version.NAME + "-" + Version.VERSION, uri.getScheme(), uri.getAuthority(), service)); //$NON-NLS-1$
        } else {
            base = "https://picasaweb.google.com"; //$NON-NLS-1$
        }
        // For a user named user1 this appends /data/feed/api/user/user1 to the base.
        userFeedUrl = base + "/data/feed/api/user/" + user; //$NON-NLS-1$
        try {
            service.setUserCredentials(user, password);
        } catch (AuthenticationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public List<AlbumEntry> getAlbums() throws IOException, ServiceException {
        List<AlbumEntry> albums = new ArrayList<AlbumEntry>();
        GphotoFeed<?> feed = service.getFeed(new URL(userFeedUrl + "?kind=album"), GphotoFeed.class); //$NON-NLS-1$
        for (GphotoEntry<?> entry : feed.getEntries())
            albums.add(new AlbumEntry(entry));
        return albums;
    }

    /**
     * Posts the photo to the album of that name; "default", empty or null is the default album.
     */
    public PhotoEntry insert(PhotoEntry photo, String album) throws IOException, ServiceException {
        // An album named My Trip becomes /album/My+Trip, since URLEncoder turns spaces into plus
        // signs. The default album is addressed by id, not by name.
        String albumPath = album == null || album.isEmpty() || album.equals("default") //$NON-NLS-1$
                ? "/albumid/default" : "/album/" + URLEncoder.encode(album, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return service.insert(new URL(userFeedUrl + albumPath), photo);
    }
}
