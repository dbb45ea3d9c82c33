/*
 * Lists the files in FOLDER on external storage as a grid of downsampled thumbnails, and opens the
 * tapped one in ImageViewer with the whole path list and its position. loadImages fills paths and
 * sets the grid's adapter, and the click listener reads that same array, so a tap indexes the list
 * the grid is showing. When the viewer answers MAIN_REQUEST with DELETE_RESULT, loadImages runs
 * again and replaces both the array and the adapter.
 */
package com.drarinix.mirrorphotoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;

import static com.drarinix.mirrorphotoeditor.StaticVars.DELETE_RESULT;
import static com.drarinix.mirrorphotoeditor.StaticVars.FOLDER;
import static com.drarinix.mirrorphotoeditor.StaticVars.INDEX_EXTRA;
import static com.drarinix.mirrorphotoeditor.StaticVars.MAIN_REQUEST;
import static com.drarinix.mirrorphotoeditor.StaticVars.PATHS_EXTRA;

/**
 * Grid of the photos that MainActivity saves to FOLDER; tapping one opens it in ImageViewer.
 */
public class Album extends AppCompatActivity
{
    private GridView grid;
    /**
     * Grid position equals index here; each load replaces the array rather than editing it.
     */
    private String[] paths;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);

        grid = findViewById(R.id.grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(Album.this, ImageViewer.class);
                intent.putExtra(PATHS_EXTRA, paths);
                intent.putExtra(INDEX_EXTRA, position);
                startActivityForResult(intent, MAIN_REQUEST);
            }
        });
        // Must come after grid is found, since loadImages sets the adapter on it.
        loadImages();
    }

    private void loadImages()
    {
        // listFiles gives null when the folder is missing, which makes an empty album.
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FOLDER).listFiles();
        if (files == null) files = new File[0];
        // saveImage names files by time, so sorting keeps them in the order they were saved.
        Arrays.sort(files);
        paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getPath();

        grid.setAdapter(new ArrayAdapter<String>(this, 0, paths)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Recycled views are reused, but every call decodes the thumbnail from disk again;
                // nothing is cached.
                ImageView image = convertView == null ? new ImageView(Album.this) : (ImageView) convertView;
                image.setAdjustViewBounds(true);
                image.setImageBitmap(thumbnail(getItem(position)));
                return image;
            }
        });
    }

    private Bitmap thumbnail(String path)
    {
        // Reads the size first, then decodes at about 256 pixels on the longer side.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Integer division, so small images keep full size: a 40x20 photo gives 40/256 = 0, raised
        // to 1, while a 1000x500 photo gives 3.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 256);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as leaving the viewer with back, keeps the current grid.
        if (requestCode == MAIN_REQUEST && resultCode == DELETE_RESULT) loadImages();
    }
}
