/*
 * Shows the photo at the INDEX_EXTRA position of the PATHS_EXTRA array at full resolution. Delete
 * removes that file, asks the media scanner to rescan its path, sets DELETE_RESULT and finishes,
 * which makes the Album that started it reload.
 */
package com.drarinix.mirrorphotoeditor;

import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import static com.drarinix.mirrorphotoeditor.StaticVars.DELETE_RESULT;
import static com.drarinix.mirrorphotoeditor.StaticVars.INDEX_EXTRA;
import static com.drarinix.mirrorphotoeditor.StaticVars.PATHS_EXTRA;

/**
 * Shows one album photo full size; Delete removes its file and tells the album to reload.
 */
public class ImageViewer extends AppCompatActivity
{
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);

        // The index falls back to 0 when absent; with no path array the indexing throws a
        // NullPointerException.
        path = getIntent().getStringArrayExtra(PATHS_EXTRA)[getIntent().getIntExtra(INDEX_EXTRA, 0)];
        ImageView image = findViewById(R.id.image);
        image.setImageBitmap(BitmapFactory.decodeFile(path));

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The return value is not checked, so DELETE_RESULT is sent whether or not the
                // file went.
                new File(path).delete();
                // Scanning the deleted path makes the gallery drop it.
                MediaScannerConnection.scanFile(ImageViewer.this, new String[]{path}, new String[]{"image/jpeg"}, null);
                setResult(DELETE_RESULT);
                finish();
            }
        });
    }
}
