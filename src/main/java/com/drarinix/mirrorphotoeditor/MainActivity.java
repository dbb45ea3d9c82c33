/*
 * Lets the user pick a gallery image or take a camera photo, shows it for rotation, then builds a
 * mirrored picture by placing the image beside its horizontal flip, and saves that as a JPEG under
 * the FOLDER directory of external storage. Three panels share the screen: the button panel, the
 * loaded-image panel and the generated-image panel, switched by the switchTo methods and stepped
 * backward by onBackPressed. The bitmaps travel through fields: loadPhoto sets mainBitmap,
 * concatenateImage derives flipBitmap and combinedBitmap from it, rotation replaces whichever one
 * the shown panel displays, and a successful save clears all three.
 */
package com.drarinix.mirrorphotoeditor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.drarinix.mirrorphotoeditor.StaticVars.FOLDER;
import static com.drarinix.mirrorphotoeditor.StaticVars.PERMISSION_REQUEST_CAPTURE_CODE;
import static com.drarinix.mirrorphotoeditor.StaticVars.PERMISSION_REQUEST_CODE;
import static com.drarinix.mirrorphotoeditor.StaticVars.REQUEST_CAPTURE;
import static com.drarinix.mirrorphotoeditor.StaticVars.REQUEST_IMAGE;

/**
 * The activity itself is the click listener for every button, and onClick tells them apart by view
 * id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Looked up once in onCreate; onBackPressed reads the three panels' visibility to work out
     * which screen to step back to.
     */
    private View decorView, select, capture, album, exit, generate, save, rotateLeft, rotateLeft2, rotateRight, rotateRight2, back, back2, buttonPanel, loadedPanel, generatedPanel;
    private ImageView loaded, generated;

    /**
     * Only one image flow at a time; setNull clears all three after a successful save.
     */
    private Bitmap mainBitmap = null, flipBitmap = null, combinedBitmap = null;
    /**
     * Holds a file: URI string for the camera's output file. createImageFile sets it before the
     * capture intent starts, and onActivityResult reads it when the photo comes back.
     */
    private String camFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this activity; its photo's path comes back with the state.
        if (savedInstanceState != null) camFilePath = savedInstanceState.getString("camFilePath");

        // Kept in a field so onWindowFocusChanged can reapply the immersive flags later.
        decorView = getWindow().getDecorView();
        // KitKat and later hide the status bar through system UI flags; older releases fall back
        // to the window fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        else
            try{ getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); }
            catch (Exception ignored) {}

        setContentView(R.layout.main_activity);

        select = findViewById(R.id.select_image);
        capture = findViewById(R.id.capture_image);
        album = findViewById(R.id.open_album);
        exit = findViewById(R.id.exit);
        generate = findViewById(R.id.generate);
        save = findViewById(R.id.save);
        rotateLeft = findViewById(R.id.rotate_left);
        rotateLeft2 = findViewById(R.id.rotate_left2);
        rotateRight = findViewById(R.id.rotate_right);
        rotateRight2 = findViewById(R.id.rotate_right2);
        back = findViewById(R.id.back);
        back2 = findViewById(R.id.back2);
        buttonPanel = findViewById(R.id.button_panel);
        loadedPanel = findViewById(R.id.image_loaded_panel);
        generatedPanel = findViewById(R.id.image_generated_panel);

        loaded = findViewById(R.id.image_loaded);
        generated = findViewById(R.id.image_generated);

        select.setOnClickListener(this);
        capture.setOnClickListener(this);
        album.setOnClickListener(this);
        exit.setOnClickListener(this);
        generate.setOnClickListener(this);
        save.setOnClickListener(this);
        rotateLeft.setOnClickListener(this);
        rotateLeft2.setOnClickListener(this);
        rotateRight.setOnClickListener(this);
        rotateRight2.setOnClickListener(this);
        back.setOnClickListener(this);
        back2.setOnClickListener(this);

        // The screen starts on the button panel, with both image panels hidden.
        loadedPanel.setVisibility(View.GONE);
        generatedPanel.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        // Picking an image, opening the album and saving are gated on storage permission, and
        // capture is gated on camera permission. On older releases, where permissions are granted
        // at install, the action runs directly.
        switch (v.getId())
        {
            case R.id.select_image:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if(checkPermission()) loadImage();
                    else requestPermission();
                }
                else loadImage();
                break;

            case R.id.capture_image:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if(checkPermissionCamera()) captureImage();
                    else requestPermissionCamera();
                }
                else captureImage();
                break;

            case R.id.open_album:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if(checkPermission()) openAlbum();
                    else requestPermission();
                }
                else openAlbum();
                break;

            case R.id.exit:
                showFinishDialog();
                break;

            case R.id.generate:
                concatenateImage();
                break;

            case R.id.save:
                // When storage permission is missing, save only asks for it, and the user has to
                // tap save again afterwards. The image state is cleared and the buttons shown only
                // when saveImage reports success, so a failed save leaves the generated picture on
                // screen for another try.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission()) requestPermission();
                else if (saveImage())
                {
                    setNull();
                    switchToButtons();
                }
                break;

            // The first rotate pair turns the loaded image and the second pair turns the generated
            // one.
            case R.id.rotate_left:
                rotateBitmap(mainBitmap, true, false);
                break;
            case R.id.rotate_left2:
                rotateBitmap(combinedBitmap, true, true);
                break;
            case R.id.rotate_right:
                rotateBitmap(mainBitmap, false, false);
                break;
            case R.id.rotate_right2:
                rotateBitmap(combinedBitmap, false, true);
                break;

            // Both on-screen back buttons share the hardware back behaviour and step one panel
            // back.
            case R.id.back:
            case R.id.back2:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate restores from.
        outState.putString("camFilePath", camFilePath);
    }

    private void openAlbum()
    {
        startActivity(new Intent(this, Album.class));
    }

    public void switchToButtons()
    {
        buttonPanel.setVisibility(View.VISIBLE);
        loadedPanel.setVisibility(View.GONE);
        generatedPanel.setVisibility(View.GONE);
    }

    public void switchToLoaded()
    {
        buttonPanel.setVisibility(View.GONE);
        loadedPanel.setVisibility(View.VISIBLE);
        generatedPanel.setVisibility(View.GONE);
    }

    public void switchToGenerated()
    {
        buttonPanel.setVisibility(View.GONE);
        loadedPanel.setVisibility(View.GONE);
        generatedPanel.setVisibility(View.VISIBLE);
    }

    private void loadImage()
    {
        // The chosen image's content URI comes back to onActivityResult under REQUEST_IMAGE.
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickImageIntent, REQUEST_IMAGE);
    }

    private void captureImage()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Continues only when some app can handle the capture intent; otherwise the tap does
        // nothing.
        if (cameraIntent.resolveActivity(getPackageManager()) != null)
        {
            File photoFile = null;
            try{ photoFile = createImageFile(); }
            catch (Exception ignored) {}

            // A null file means createImageFile threw, and then the camera is not started.
            if (photoFile != null)
            {
                // The file lives in the app's cache directory, so it is handed to the camera app
                // as a FileProvider content URI under this authority, which has to match the
                // provider declared for the app. EXTRA_OUTPUT makes the camera write the full-size
                // photo into that file.
                Uri photoURI = FileProvider.getUriForFile(this, "com.drarinix.mirrorphotoeditor.provider", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_CAPTURE);
            }
        }
    }

    private File createImageFile() throws Exception
    {
        // createTempFile adds a unique part between this prefix and the .jpg suffix, so two
        // captures in the same second still get separate files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File path = getCacheDir();
        File image = File.createTempFile(imageFileName, ".jpg", path);
        // Kept as a file: URI string, the form loadPhoto later parses, rather than the
        // FileProvider URI handed to the camera.
        camFilePath = "file:" + image.getAbsolutePath();
        return image;
    }

    private void concatenateImage()
    {
        // The flip and merge read the current mainBitmap, so any rotation done on the loaded panel
        // carries into the result.
        flipBitmap = flip(mainBitmap);
        combinedBitmap = mergeBitmap(mainBitmap, flipBitmap);

        switchToGenerated();
        generated.setImageBitmap(combinedBitmap);
    }

    private Bitmap flip(Bitmap bitmap)
    {
        Matrix matrix = new Matrix();
        // preScale(-1, 1) mirrors across the vertical axis. createBitmap applies the matrix over
        // the whole source and moves the result back into positive coordinates, so a 400x300 image
        // gives a 400x300 mirror image.
        matrix.preScale(-1.0f, 1.0f);
        Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        // Keeps the mirror at the source's density, so it matches the front half when both are
        // drawn on the merge canvas.
        flippedBitmap.setDensity(bitmap.getDensity());
        return flippedBitmap;
    }

    private Bitmap mergeBitmap(Bitmap front, Bitmap back)
    {
        // The output is as wide as both inputs together and as tall as front. For a 400x300 image
        // and its mirror this gives 800x300, with the original drawn from x 0 and the mirror from
        // x 400; any part of back taller than front is cut off.
        Bitmap merged = Bitmap.createBitmap(front.getWidth() + back.getWidth(), front.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(front, 0, 0, null);
        canvas.drawBitmap(back, front.getWidth(), 0, null);
        return merged;
    }

    private boolean saveImage()
    {
        try
        {
            // Named by the current time in milliseconds, so successive saves do not overwrite each
            // other.
            String fileName = System.currentTimeMillis() + ".jpeg";
            File sdCard = Environment.getExternalStorageDirectory();
            // FOLDER begins with a slash, so it is appended straight onto the storage root path.
            File dir = new File(sdCard.getAbsolutePath() + FOLDER);
            // mkdirs also creates missing parent directories. If the directory still can't be
            // made, opening the stream below throws and the catch reports the error.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, fileName);
            // try-with-resources closes the stream on both success and failure, before the scan
            // below.
            try (OutputStream fOut = new FileOutputStream(file))
            {
                // compress returns false when a write fails, for example on a full disk.
                if (!combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) throw new IOException("Compress failed");
                fOut.flush();
            }
            // The media scanner runs on the finished, closed file so it is indexed and can show up
            // in the gallery.
            scanImage(file.getPath());
            Toast.makeText(getApplicationContext(), "Saved to Galery", Toast.LENGTH_SHORT).show();
            return true;
        }
        catch (Exception exc)
        {
            try{ Toast.makeText(getApplicationContext(), "Error Saving Image!", Toast.LENGTH_SHORT).show(); }
            catch (Exception ignored) {}
            return false;
        }
    }

    private void scanImage(String path)
    {
        // The scan runs asynchronously, and no completion callback is given.
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"image/jpeg"}, null);
    }

    private void setNull()
    {
        mainBitmap = null;
        flipBitmap = null;
        combinedBitmap = null;
    }

    private void rotateBitmap(Bitmap bitmap, boolean isLeftRotation, boolean isGeneratedRotation)
    {
        Bitmap rotatedBitmap;
        // Left turns by -90 degrees and right by +90.
        if (isLeftRotation) rotatedBitmap = rotateImage(bitmap, -90);
        else rotatedBitmap = rotateImage(bitmap, 90);

        // The rotated copy replaces the field it came from and the view that shows it, so taps add
        // up: four left taps bring back the original orientation.
        if (isGeneratedRotation)
        {
            combinedBitmap = rotatedBitmap;
            generated.setImageBitmap(rotatedBitmap);
        }
        else
        {
            mainBitmap = rotatedBitmap;
            loaded.setImageBitmap(rotatedBitmap);
        }
    }

    private Bitmap rotateImage(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For a quarter turn, createBitmap sizes the output to the rotated bounds, so an 800x300
        // image becomes 300x800; the true flag turns on filtering while the pixels are
        // transformed.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void showFinishDialog()
    {
        final Dialog dialog = new Dialog(this);
        // requestFeature has to run before setContentView, which is why it comes first.
        try{ dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); }
        catch (Exception ignored) {}

        dialog.setContentView(R.layout.custom_dialog);
        // Removes the default dialog background so that only the custom layout's own drawing
        // shows.
        try{ dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); }
        catch (Exception ignored) {}

        LinearLayout ok = dialog.findViewById(R.id.yes);
        LinearLayout cancel = dialog.findViewById(R.id.no);

        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                // MainActivity.super skips this class's onBackPressed override, which only steps
                // between panels, and runs the standard back handling instead.
                MainActivity.super.onBackPressed();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick result carries the chosen image's URI in the returned intent.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null) loadPhoto(data.getData());
        // A capture result carries no URI here. The photo was written to the file named by
        // camFilePath, so that path is parsed instead.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK)
        {
            try{ loadPhoto(Uri.parse(camFilePath)); }
            catch (Exception exc) {}
        }
    }

    private void loadPhoto(Uri selectedImage)
    {
        try
        {
            Bitmap selectedBitmap;
            // Up to Android 9 the MediaStore helper is used; newer releases decode through
            // ImageDecoder, into software memory, since mergeBitmap's canvas can't draw a hardware
            // bitmap.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
            else
            {
                ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), selectedImage);
                selectedBitmap = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener()
                {
                    @Override
                    public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source src)
                    {
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    }
                });
            }

            // The panel switches only after decoding succeeds; on any exception the current screen
            // and mainBitmap stay as they were.
            switchToLoaded();
            mainBitmap = selectedBitmap;
            loaded.setImageBitmap(selectedBitmap);
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed()
    {
        // Back moves one screen at a time: from generated to loaded, from loaded to buttons. Only
        // on the button panel does the default back handling run.
        if(buttonPanel.getVisibility() == View.VISIBLE) super.onBackPressed();
        else if(loadedPanel.getVisibility() == View.VISIBLE)
        {
            buttonPanel.setVisibility(View.VISIBLE);
            loadedPanel.setVisibility(View.GONE);
        }
        else if(generatedPanel.getVisibility() == View.VISIBLE)
        {
            loadedPanel.setVisibility(View.VISIBLE);
            generatedPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are applied again each time the window regains focus, because the
        // system can bring the bars back while focus is elsewhere, for example in a dialog.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        }
    }

    private boolean checkPermission()
    {
        // Write permission is checked for picking, for the album and for saving alike. On the
        // releases that ask for it at run time, it also grants read access.
        return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkPermissionCamera()
    {
        return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission()
    {
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
    }

    private void requestPermissionCamera()
    {
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{ Manifest.permission.CAMERA }, PERMISSION_REQUEST_CAPTURE_CODE);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only a denial gets a response, a toast. A grant does nothing more, so the user taps the
        // original button again to go on.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {}
                else Toast.makeText(getApplicationContext(), "Storage Permission Denied!", Toast.LENGTH_SHORT).show();
                break;

            case PERMISSION_REQUEST_CAPTURE_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {}
                else Toast.makeText(getApplicationContext(), "Camera Permission Denied!", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
