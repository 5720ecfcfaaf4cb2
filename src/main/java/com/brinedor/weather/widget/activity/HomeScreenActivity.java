/*
 * Lets the user pick an image for the widget's background: on first creation it opens the system
 * picker, copies the picked content into a private file, records the file's path in the widget
 * settings and broadcasts the skin action so the widget redraws. It finishes after every result,
 * so it shows no screen of its own.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Change-background page: the user picks a picture, which becomes the widget's background.
 */
public class HomeScreenActivity extends Activity {
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity was recreated while the picker was open, so the picker
        // is not started a second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The same file name is reused, so each pick overwrites the previous background.
            File file = new File(getFilesDir(), "widget_background");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The path is saved only after the whole copy succeeded; an exception skips both
                // this and the broadcast.
                PrefsUtil.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", file.getAbsolutePath());
                WidgetProvider.sendBroadcast(this, "com.brinedor.weather.widget.mountain.CLICK_SKIN");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
