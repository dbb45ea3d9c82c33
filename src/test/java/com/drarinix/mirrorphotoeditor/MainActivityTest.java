/*
 * Drives MainActivity through Robolectric as the launcher starts it, clicking its buttons and
 * feeding back the answers the gallery, camera and permission screen would give. start builds a
 * fresh activity before each test. Helpers write small red-and-blue JPEGs, read back the bitmap an
 * ImageView shows and sort pixels into red, blue or other, so tests can check sizes and where the
 * red quarter lands after rotating and mirroring. Album tests write files straight into folder,
 * then build Album and ImageViewer from the intents the app starts.
 */
package com.drarinix.mirrorphotoeditor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static com.drarinix.mirrorphotoeditor.StaticVars.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs, run as the launcher starts it; the tests stand in for the gallery and camera apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    private Application app;
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    /**
     * The folder saves go to and Album lists.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);

    @Before
    public void start() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent, so the tests follow the manifest; the cast
        // below requires it to be MainActivity.
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        activity = (MainActivity) controller.get();
    }

    /** A JPEG whose left quarter is red and the rest blue, so a mirror shows. */
    private static void jpeg(OutputStream out, int width, int height) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // For a 40-pixel width, columns 0 to 9 are red and 10 to 39 blue.
        for (int x = 0; x < width / 4; x++) for (int y = 0; y < height; y++) bitmap.setPixel(x, y, Color.RED);
        // Quality 100 keeps colours close to pure so colour's thresholds hold; edges still blur,
        // so tests sample away from the red/blue border.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    private File jpeg(File file, int width, int height) throws Exception
    {
        // Creates FOLDER as well when a test writes into it.
        file.getParentFile().mkdirs();
        jpeg(new FileOutputStream(file), width, height);
        return file;
    }

    private int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    private Bitmap shown(Activity on, int id)
    {
        // The casts fail if the view holds no BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) on.findViewById(id)).getDrawable()).getBitmap();
    }

    private void assertSize(int width, int height, Bitmap bitmap)
    {
        // Comparing one "WxH" string puts both sizes in the failure message.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static String colour(Bitmap bitmap, int x, int y)
    {
        int pixel = bitmap.getPixel(x, y);
        // The 200 and 50 bounds allow for JPEG noise; a blend, such as a pixel on the border,
        // reports other.
        if (Color.red(pixel) > 200 && Color.blue(pixel) < 50) return "red";
        return Color.blue(pixel) > 200 && Color.red(pixel) < 50 ? "blue" : "other";
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
    }

    private void deny(int id, String toast)
    {
        // Clears earlier starts so the loop below sees only what this click launched.
        shadowOf(activity).clearNextStartedActivities();
        click(id);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Answers with a single denial, as the user would refuse the prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Only the system's permission screen was started: the action itself waits for a grant.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
    }

    /** Select, as the gallery app answers it with the given file. */
    private void select(File file)
    {
        // Granted first, so the click goes straight to the picker with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.select_image);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery's answer is a file Uri pointing at the given file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void loadPhoto() throws Exception
    {
        // Kept in the cache dir, outside folder, so it never shows in the album.
        select(jpeg(new File(app.getCacheDir(), "photo.jpg"), 40, 20));
    }

    private void loadAndGenerate() throws Exception
    {
        loadPhoto();
        click(R.id.generate);
    }

    @Test
    public void startShowsTheButtons()
    {
        assertEquals(View.VISIBLE, visibility(R.id.button_panel));
        assertEquals(View.GONE, visibility(R.id.image_loaded_panel));
        assertEquals(View.GONE, visibility(R.id.image_generated_panel));
    }

    @Test
    public void selectLoadsTheGalleryPhoto() throws Exception
    {
        File text = new File(app.getCacheDir(), "text.jpg");
        Files.write(text.toPath(), "not an image".getBytes());
        // A file that does not decode leaves the app on the start buttons.
        select(text);
        assertEquals(View.VISIBLE, visibility(R.id.button_panel));
        loadPhoto();
        assertEquals(View.VISIBLE, visibility(R.id.image_loaded_panel));
        assertSize(40, 20, shown(activity, R.id.image_loaded));
    }

    @Test
    public void selectAndAlbumNeedStorage()
    {
        deny(R.id.select_image, "Storage Permission Denied!");
        deny(R.id.open_album, "Storage Permission Denied!");
    }

    @Test
    public void captureLoadsTheCameraPhoto() throws Exception
    {
        deny(R.id.capture_image, "Camera Permission Denied!");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        // Registers a handler for the capture intent so resolving it finds a camera app.
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        click(R.id.capture_image);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(REQUEST_CAPTURE, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.drarinix.mirrorphotoeditor.provider", output.getScheme() + "://" + output.getAuthority());
        // Writes a 30x50 photo through the content Uri the app handed out, as a camera app would.
        jpeg(app.getContentResolver().openOutputStream(output), 30, 50);
        // The system may recreate the app while the camera app is open.
        activity = (MainActivity) controller.recreate().get();
        // Data is null, as with EXTRA_OUTPUT, so loading the 30x50 photo here shows the recreated
        // activity still knows where the camera wrote.
        shadowOf(activity).callOnActivityResult(REQUEST_CAPTURE, Activity.RESULT_OK, null);
        assertSize(30, 50, shown(activity, R.id.image_loaded));
    }

    @Test
    public void rotateTurnsBothPhotos() throws Exception
    {
        loadPhoto();
        click(R.id.rotate_left);
        Bitmap left = shown(activity, R.id.image_loaded);
        assertSize(20, 40, left);
        // Turning 40x20 left gives 20x40 with the left quarter at the bottom: (10,37) is red and
        // (10,2) blue.
        assertEquals("red blue", colour(left, 10, 37) + " " + colour(left, 10, 2));
        click(R.id.rotate_right);
        Bitmap right = shown(activity, R.id.image_loaded);
        assertSize(40, 20, right);
        // Turning back restores 40x20 with red at x=2 and blue at x=37.
        assertEquals("red blue", colour(right, 2, 10) + " " + colour(right, 37, 10));
        click(R.id.generate);
        click(R.id.rotate_left2);
        // The generated 80x20 turns to 20x80, showing the second pair of buttons acts on the
        // mirrored photo.
        assertSize(20, 80, shown(activity, R.id.image_generated));
        click(R.id.rotate_right2);
        assertSize(80, 20, shown(activity, R.id.image_generated));
    }

    @Test
    public void generateMirrorsToTheRight() throws Exception
    {
        loadAndGenerate();
        assertEquals(View.VISIBLE, visibility(R.id.image_generated_panel));
        Bitmap generated = shown(activity, R.id.image_generated);
        assertSize(80, 20, generated);
        String row = "";
        // x 2, 20 and 37 lie in the original half; 42, 60 and 77 in the mirrored half, whose red
        // quarter sits at x 70 to 79.
        for (int x : new int[]{2, 20, 37, 42, 60, 77}) row += colour(generated, x, 10) + " ";
        assertEquals("red blue blue blue blue red ", row);
    }

    @Test
    public void saveWritesTheMirroredPhoto() throws Exception
    {
        loadAndGenerate();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        deny(R.id.save, "Storage Permission Denied!");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A file where the folder should be makes the save fail; the photo stays to save again.
        Files.write(folder.toPath(), new byte[0]);
        click(R.id.save);
        assertEquals("Error Saving Image!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.image_generated_panel));
        folder.delete();
        click(R.id.save);
        // Success shows this exact text and returns to the start panel.
        assertEquals("Saved to Galery", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.button_panel));
        File[] saved = folder.listFiles();
        // Exactly one file, so the failed attempt left nothing behind.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpeg"));
        // The saved JPEG keeps the generated 80x20 size.
        assertSize(80, 20, BitmapFactory.decodeFile(saved[0].getPath()));
    }

    @Test
    public void backStepsToTheStartThenLeaves() throws Exception
    {
        loadAndGenerate();
        click(R.id.back2);
        assertEquals(View.VISIBLE, visibility(R.id.image_loaded_panel));
        assertEquals(View.GONE, visibility(R.id.image_generated_panel));
        click(R.id.back);
        assertEquals(View.VISIBLE, visibility(R.id.button_panel));
        assertFalse(activity.isFinishing());
        // From the start panel, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAsksFirst()
    {
        click(R.id.exit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No only closes the dialog; Yes closes it and finishes the activity.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        click(R.id.exit);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yes).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    private Album album()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.open_album);
        // Robolectric only records the started intent, so the Album is built from it by hand.
        return Robolectric.buildActivity(Album.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void albumListsTheSavedPhotos() throws Exception
    {
        // A missing folder gives an empty grid, not a crash.
        assertEquals(0, ((GridView) album().findViewById(R.id.grid)).getCount());
        jpeg(new File(folder, "1.jpeg"), 40, 20);
        jpeg(new File(folder, "2.jpeg"), 20, 40);
        // A new Album is needed because one already open does not rescan on its own.
        GridView grid = album().findViewById(R.id.grid);
        assertEquals(2, grid.getCount());
        // Asking for position 1 decodes the thumbnail of 2.jpeg.
        assertNotNull(((ImageView) grid.getAdapter().getView(1, null, grid)).getDrawable());
    }

    @Test
    public void viewerDeletesThePhoto() throws Exception
    {
        jpeg(new File(folder, "1.jpeg"), 40, 20);
        File second = jpeg(new File(folder, "2.jpeg"), 20, 40);
        Album album = album();
        GridView grid = album.findViewById(R.id.grid);
        // Position 1 is 2.jpeg because Album sorts the files by name.
        grid.performItemClick(null, 1, 1);

        ShadowActivity.IntentForResult open = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(MAIN_REQUEST, open.requestCode);
        assertEquals(second.getPath(), open.intent.getStringArrayExtra(PATHS_EXTRA)[open.intent.getIntExtra(INDEX_EXTRA, -1)]);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, open.intent).setup().get();
        assertSize(20, 40, shown(viewer, R.id.image));
        viewer.findViewById(R.id.delete).performClick();
        assertFalse(second.exists());
        assertEquals(DELETE_RESULT, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());

        // Delivering DELETE_RESULT makes Album reload, so the deleted file drops out and the grid
        // shrinks to 1.
        shadowOf(album).receiveResult(open.intent, DELETE_RESULT, null);
        assertEquals(1, grid.getCount());
    }
}
