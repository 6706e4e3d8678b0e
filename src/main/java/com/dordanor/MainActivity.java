/*
 * Main activity whose starting screen is a single, lazily created MyAlbumsController. It opens
 * AlbumController for album folders and routes the new-album and qrscanner deep links to that
 * controller.
 */
package com.dordanor;

import com.dordanor.Album.AlbumController;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.MyAlbums.MyAlbumsController;

import java.io.File;

public class MainActivity extends BaseMainActivity {

    private MyAlbumsController mMyAlbumsController;

    @Override
    protected void onNewAlbumDeepLink() {
        getMyAlbumsController().createAlbum();
    }

	public MyAlbumsController getMyAlbumsController() {
	    // Created on first access and reused, so the starting screen and the deep links share one
	    // instance.
	    if (mMyAlbumsController == null) {
	        mMyAlbumsController = new MyAlbumsController(this);
        }
	    return mMyAlbumsController;
    }

    @Override
    public BaseAlbumController createAlbumController(File root) {
        return new AlbumController(this, root, null);
    }

    @Override
    public void handleDordanorDeepLink(String url, String prefix) {
        // Base handling runs first, then this app's extra command is checked.
        super.handleDordanorDeepLink(url, prefix);

        // Example: with prefix P and url P + "QRScanner", the command is "qrscanner", which
        // matches.
        String command = url.substring(prefix.length()).toLowerCase();
        if (command.equalsIgnoreCase("qrscanner")) {
            // If the controller has not been created yet, the QR reader is not opened.
            if (mMyAlbumsController != null)
                mMyAlbumsController.openQRReader();
        }
    }

    @Override
    public Controller getStartingController(){
        return getMyAlbumsController();
    }


}
