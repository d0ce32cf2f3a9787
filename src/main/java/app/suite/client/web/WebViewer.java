package app.suite.client.web;

import app.album.Album;
import app.album.Photo;
import app.util.browser.BrowserLauncher;

/**
 * Opens the web pages of albums in the browser.
 */
public class WebViewer {
    /** Opens the album's page. */
    public static void openAlbum(Album album) {
        BrowserLauncher.openUrl(album.getInfo().getAlbumUrl());
    }

    /** Opens the page of the album that holds the photo; a photo has no page of its own. */
    public static void openPhoto(Photo photo) {
        openAlbum(photo.getAlbum());
    }
}
