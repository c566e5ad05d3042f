package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the system WebView's part of FileChooserParams.parseResult, which Robolectric has
// no WebView provider for: a picked file's Uri on RESULT_OK, null on a cancel or without one.
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        Uri u = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        return u == null ? null : new Uri[]{u};
    }
}
