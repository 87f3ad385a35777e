package com.obmevio.android.utility.imageselector;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmevio.android.R;
import com.obmevio.android.utility.imageselector.config.ImageSelectorConfig;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the images of MediaStore in a grid, newest first, and returns the ticked paths as the
 * String ArrayList extra "result" with RESULT_OK; back returns RESULT_CANCELED.
 */
public class ImageSelectorActivity extends Activity {

    public static final String EXTRA_CONFIG = "image_selector_config";
    public static final String EXTRA_RESULT = "result";

    private static final int REQUEST_READ_IMAGES = 1;
    private static final int COLUMNS = 3;

    private ImageSelectorConfig config;
    private final List<String> images = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private ImageAdapter adapter;
    private GridView gridView;
    private Button confirmButton;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        Serializable extra = getIntent().getSerializableExtra(EXTRA_CONFIG);
        config = extra instanceof ImageSelectorConfig
                ? (ImageSelectorConfig) extra : new ImageSelectorConfig.Builder().build();

        findViewById(R.id.image_selector_title_bar).setBackgroundColor(config.getTitleBgColor());
        ((TextView) findViewById(R.id.tv_image_selector_title))
                .setText(textOr(config.getTitle(), R.string.image));
        ((TextView) findViewById(R.id.tv_image_selector_folder))
                .setText(textOr(config.getAllImagesText(), R.string.all_images));
        findViewById(R.id.btn_image_selector_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        confirmButton = findViewById(R.id.btn_image_selector_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(selected));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        updateConfirmButton();

        adapter = new ImageAdapter();
        gridView = findViewById(R.id.grid_image_selector);
        cellSize = (getResources().getDisplayMetrics().widthPixels
                - (COLUMNS - 1) * gridView.getHorizontalSpacing()) / COLUMNS;
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position), view);
            }
        });

        String permission = readPermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, REQUEST_READ_IMAGES);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_READ_IMAGES) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            Toast.makeText(this, R.string.image_selector_permission_denied, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * READ_MEDIA_IMAGES on Android 13 and later for apps that target it, else
     * READ_EXTERNAL_STORAGE.
     */
    private String readPermission() {
        if (Build.VERSION.SDK_INT >= 33 && getApplicationInfo().targetSdkVersion >= 33) {
            return "android.permission.READ_MEDIA_IMAGES";
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private String textOr(String text, int fallbackRes) {
        return TextUtils.isEmpty(text) ? getString(fallbackRes) : text;
    }

    private void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> found = queryImages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        images.clear();
                        images.addAll(found);
                        gridView.setEmptyView(findViewById(R.id.tv_image_selector_empty));
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, "image-selector").start();
    }

    private List<String> queryImages() {
        List<String> paths = new ArrayList<>();
        String selection = config.isShowGif() ? null : MediaStore.Images.Media.MIME_TYPE + "!=?";
        String[] selectionArgs = config.isShowGif() ? null : new String[]{"image/gif"};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE},
                    selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null) {
                return paths;
            }
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    paths.add(path);
                }
            }
        } catch (RuntimeException e) {
            // No permission or no media provider: the list stays empty.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }

    private void toggle(String path, View cell) {
        if (!selected.remove(path)) {
            int limit = config.getSelectLimit();
            if (selected.size() >= limit) {
                Toast.makeText(this, getString(R.string.image_selector_max, limit), Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(path);
        }
        if (cell != null && cell.getTag() instanceof Holder) {
            ((Holder) cell.getTag()).showSelected(selected.contains(path));
        }
        updateConfirmButton();
    }

    private void updateConfirmButton() {
        String text = textOr(config.getBtnText(), R.string.wgstring_confirm);
        if (selected.isEmpty()) {
            confirmButton.setText(text);
        } else {
            confirmButton.setText(getString(R.string.image_selector_btn_count, text,
                    selected.size(), config.getSelectLimit()));
        }
        confirmButton.setEnabled(!selected.isEmpty());
    }

    private static class Holder {
        ImageView image;
        CheckBox check;

        void showSelected(boolean isSelected) {
            check.setChecked(isSelected);
            if (isSelected) {
                image.setColorFilter(0x80000000);
            } else {
                image.clearColorFilter();
            }
        }
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public String getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                FrameLayout cell = new FrameLayout(ImageSelectorActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                holder = new Holder();
                holder.image = new ImageView(ImageSelectorActivity.this);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(holder.image, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                holder.check = new CheckBox(ImageSelectorActivity.this);
                holder.check.setClickable(false);
                holder.check.setFocusable(false);
                cell.addView(holder.check, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.END));
                cell.setTag(holder);
                convertView = cell;
            } else {
                holder = (Holder) convertView.getTag();
            }
            String path = images.get(position);
            ImageSelector.getInstance().getImageLoader()
                    .displayImage(ImageSelectorActivity.this, path, holder.image);
            holder.showSelected(selected.contains(path));
            return convertView;
        }
    }
}
