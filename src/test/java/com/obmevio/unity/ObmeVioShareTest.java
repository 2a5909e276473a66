/*
 * Drives the share entry points that Unity calls on ObmeVio, and checks both the lines the share
 * screen shows and the JSON sent back through OnWGSDKSimpleCallback. A test calls an entry point,
 * which starts the share screen, or a media picker first, from the Unity activity. shareScreen
 * then runs that screen, taps a button and hands its result back, and only after that does
 * lastMessage hold the answer with its callbackId. One local PlatformServer serves the whole class
 * through the obmevio.server property. setUp gives each test a fresh activity, an empty message
 * list and an Init with game id g1.
 */
package com.obmevio.unity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.TextView;

import com.facebook.share.widget.ShareActivity;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import platformserver.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share / ShareLink / ShareMedia / the picker, LINE shares and the widget's share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObmeVioShareTest {
    private static PlatformServer server;
    private Activity activity;

    @BeforeClass
    public static void startServer() {
        // Passes port 0 and takes the address from baseUrl, so no fixed port is assumed.
        server = PlatformServer.start(0);
        System.setProperty("obmevio.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots statically; each test has a new data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The share and picker intents are started from this activity, so shareScreen and
        // receiveResult read them here.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The message list is static and outlives a test; clearing it lets lastMessage see only
        // this test's calls.
        UnityPlayer.messages.clear();
        // The g1 game id set here reappears in the widget share URL checked in the last test.
        ObmeVio.Init("{\"wggc\":\"g1\",\"wggs\":\"s1\"}");
        // Lets work that Init posted to the main thread run before the test body.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareEachModelName() throws Exception {
        ObmeVio.Share("{\"modelName\":\"WGSDKShareLink\",\"contentUrl\":\"https://a.example/l\"}", "c1");
        assertEquals("link: https://a.example/l", shareScreen(R.id.fb_share_post));
        // Tapping post reports success as a message holding only the callbackId.
        assertEquals("{\"callbackId\":\"c1\"}", lastMessage());

        ObmeVio.Share("{\"modelName\":\"WGSDKSharePhoto\",\"content\":[{\"imageUrl\":\"https://a.example/p.png\"}]}", "c2");
        assertEquals("photo: https://a.example/p.png", shareScreen(R.id.fb_share_cancel));
        // Tapping cancel reports USER_CANCELED with the same callbackId.
        assertEquals("{\"error\":\"USER_CANCELED\",\"callbackId\":\"c2\"}", lastMessage());

        ObmeVio.Share("{\"modelName\":\"WGSDKShareVideo\",\"contentTitle\":\"T\",\"video\":{\"localUrl\":\"file:///none.mp4\"},"
                + "\"preview\":{\"imageUrl\":\"https://a.example/p.png\"}}", "c3");
        assertEquals("title: T\ndescription: \nvideo: file:///none.mp4\nphoto: https://a.example/p.png", shareScreen(R.id.fb_share_post));
        // Post was tapped, but the local video file does not exist, so an error comes back instead
        // of success.
        assertTrue(lastMessage(), lastMessage().contains("Cannot read video"));

        ObmeVio.Share("{\"modelName\":\"WGSDKShareMedia\",\"content\":[{\"type\":\"photo\",\"imageUrl\":\"https://a.example/1.png\"},"
                + "{\"type\":\"gif\",\"imageUrl\":\"https://a.example/2.gif\"},{\"type\":\"video\",\"localUrl\":\"https://a.example/v.mp4\"}]}", "c4");
        // Only the photo and video entries reach the screen; the gif entry in the middle is not
        // shown.
        assertEquals("photo: https://a.example/1.png\nvideo: https://a.example/v.mp4", shareScreen(R.id.fb_share_post));
        assertEquals("{\"callbackId\":\"c4\"}", lastMessage());
    }

    @Test
    public void shareLink() {
        ObmeVio.ShareLink("https://a.example/link", "c1");
        assertEquals("link: https://a.example/link", shareScreen(R.id.fb_share_post));
        assertEquals("{\"callbackId\":\"c1\"}", lastMessage());
    }

    @Test
    public void shareMediaWithPathUriAndBase64() throws Exception {
        File file = png("a.png", 4);
        Uri content = FileProvider.getUriForFile(activity, "com.obmevio.ttl.hk.and.fileprovider", png("images/b.png", 3));
        String base64 = Base64.encodeToString(pngBytes(2), Base64.NO_WRAP);
        ObmeVio.ShareMedia("[\"" + file.getPath() + "\",\"" + content + "\",\"" + base64 + "\"]", "c1");
        assertEquals("photo: file://" + file.getPath() + "\nphoto: " + content + "\nphoto: bitmap 2x2", shareScreen(R.id.fb_share_post));
        assertEquals("{\"callbackId\":\"c1\"}", lastMessage());
    }

    @Test
    public void emptyShareMediaOpensThePickerAndSharesWhatIsPickedByType() throws Exception {
        ObmeVio.ShareMedia("[]", "c1");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for a result with this request code, so its answer comes back to
        // the activity.
        assertEquals(1008, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Uri image = Uri.fromFile(png("a.png", 2));
        Uri video = Uri.fromFile(file("v.mp4"));
        Uri text = Uri.fromFile(file("t.txt"));
        Uri content = FileProvider.getUriForFile(activity, "com.obmevio.ttl.hk.and.fileprovider", png("images/c.png", 2));
        Intent picked = new Intent();
        // A multi-item ClipData, as a picker returns for several selections: image first, then
        // video, text and a content URI.
        ClipData clip = ClipData.newRawUri("", image);
        for (Uri uri : new Uri[]{video, text, content}) {
            clip.addItem(new ClipData.Item(uri));
        }
        picked.setClipData(clip);
        // Hands the pick back to the activity as if the chooser had returned RESULT_OK.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // Types come from the extension (file) or the resolver (content); the text file is skipped.
        assertEquals("photo: " + image + "\nvideo: " + video + "\nphoto: " + content, shareScreen(R.id.fb_share_post));
        assertEquals("{\"callbackId\":\"c1\"}", lastMessage());
    }

    @Test
    public void unknownModelNameOpensThePickerAndSharesOnePick() throws Exception {
        // A modelName matching none of the known models falls back to the media picker.
        ObmeVio.Share("{\"modelName\":\"Other\"}", "c1");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1008, picker.requestCode);
        Uri text = Uri.fromFile(file("t.txt"));
        // A single pick arrives as the intent's data rather than as ClipData.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(text));
        // Nothing of a media type is left, so the share screen reports an error.
        assertEquals("", shareScreen(R.id.fb_share_post));
        assertTrue(lastMessage(), lastMessage().contains("Must specify at least one photo or video"));
    }

    @Test
    public void lineShareMessage() {
        ObmeVio.LineShareMessage("hello");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("line://msg/text/?hello", intent.getDataString());
    }

    @Test
    public void lineSharePhotoSavesBase64ToCache() throws Exception {
        // A 5x5 PNG sent as base64; the app writes it to a cache file and shares it through a
        // content URI.
        ObmeVio.LineSharePhoto(Base64.encodeToString(pngBytes(5), Base64.NO_WRAP));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("jp.naver.line.android", intent.getComponent().getPackageName());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.obmevio.ttl.hk.and.fileprovider/images/"));
        InputStream in = activity.getContentResolver().openInputStream(uri);
        // Reading the shared URI back through the resolver and decoding width 5 shows the file
        // holds the sent image.
        assertEquals(5, BitmapFactory.decodeStream(in).getWidth());
        in.close();
    }

    @Test
    public void widgetShareTellsTheListenerAndSharesTheSettingsUrl() throws Exception {
        // Waits up to 100 rounds of 20 ms for the share URL, idling the main looper each round so
        // posted results are delivered, and stops as soon as the URL is set.
        for (int i = 0; i < 100 && WGSDK.get().getFacebookShareUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ObmeVio.SetShareClickCallback("c1");
        WGSDK.get().shareOfWidget();
        // This is checked before shareScreen runs, so the listener is told when the share is
        // clicked, not when it finishes.
        assertEquals("{\"callbackId\":\"c1\"}", lastMessage());
        assertEquals("link: https://sdk.gameplatform.example/share/g1.html", shareScreen(R.id.fb_share_post));
    }

    /** Runs the share screen the app opened, taps the button, hands its result back; the lines it showed. */
    private String shareScreen(int button) {
        // Takes the request the app started for a result; with none started, the next line fails
        // on null.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<ShareActivity> screen = Robolectric.buildActivity(ShareActivity.class, request.intent).setup();
        // The shown lines are read before any button is tapped.
        String lines = ((TextView) screen.get().findViewById(R.id.fb_share_content)).getText().toString();
        screen.get().findViewById(button).performClick();
        // The app's callback messages are checked only after this hand-back of result code and
        // intent.
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        return lines;
    }

    private static String lastMessage() {
        // Takes the newest message, an array whose index 1 is the method name and index 2 the
        // payload; an empty list makes the index -1 and the get throws.
        String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("OnWGSDKSimpleCallback", message[1]);
        return message[2];
    }

    private static byte[] pngBytes(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A square size x size image; quality 100 has no effect on PNG, which is lossless.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File png(String name, int size) throws Exception {
        File file = file(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(pngBytes(size));
        out.close();
        return file;
    }

    private File file(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        file.getParentFile().mkdirs();
        // Creates an empty file and leaves an existing one untouched; an empty file is enough
        // where only the name's extension matters.
        file.createNewFile();
        return file;
    }
}
