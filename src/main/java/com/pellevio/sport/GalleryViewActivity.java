/*
 * Lists the jpg files in the pictures folder, sorts them by name and shows them as a thumbnail
 * strip whose selection drives a large ImageSwitcher view. showPicture decodes the chosen file
 * bounded by the shorter screen side, turns it by its EXIF angle and fills the name and date
 * labels. shownPosition stops the gallery's report of its first selection from decoding the
 * picture already shown. If the folder is missing or holds no jpg, a toast appears and the gallery
 * gets no adapter.
 */
package com.pellevio.sport;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Shows the pictures taken while recording (SportVenture/Pictures): a strip of thumbnails to
 * pick one, the picked one large and turned upright, with its file name and date.
 */
public class GalleryViewActivity extends Activity
{
	/**
	 * Sorted once in onCreate and read by both showPicture and the adapter, so a gallery position
	 * is an index into this array.
	 */
	private File[] pictures;
	private ImageSwitcher switcher;
	private TextView tv_ImageName;
	private TextView tv_DateTime;
	// the picture shown in the switcher, -1 for none yet
	private int shownPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery1_layout);

		tv_ImageName = (TextView) findViewById(R.id.textViewImageName);
		tv_DateTime = (TextView) findViewById(R.id.textViewDateTime);
		switcher = (ImageSwitcher) findViewById(R.id.switcher1);
		// The switcher swaps between two views made here; each fills the switcher and scales the
		// picture to fit inside it without cropping.
		switcher.setFactory(new ViewSwitcher.ViewFactory()
		{
			public View makeView()
			{
				ImageView imageView = new ImageView(GalleryViewActivity.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				return imageView;
			}
		});

		// Only the jpg files count, in name order (IMG_<date time>.jpg, so the oldest first)
		File picturesFolder = new File(Environment.getExternalStorageDirectory(), ApplicationSettings.exportImportFolder + "/Pictures");
		// listFiles returns null when the folder does not exist or cannot be read. endsWith is
		// case-sensitive, so a file ending in ".JPG" is not listed.
		pictures = picturesFolder.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				return file.isFile() && file.getName().endsWith(".jpg");
			}
		});

		if (pictures == null || pictures.length == 0)
		{
			Toast.makeText(getApplicationContext(), "No pictures", Toast.LENGTH_SHORT).show();
			return;
		}
		Arrays.sort(pictures);

		Gallery gallery = (Gallery) findViewById(R.id.gallery1);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				showPicture(position);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Called directly so the first picture shows at once. It also sets shownPosition to 0, so
		// the gallery's later report of position 0 does nothing.
		showPicture(0);
	}

	/**
	 * Shows the picture large, turned by its EXIF rotation, with its name and date.
	 */
	private void showPicture(int position)
	{
		// The gallery also reports its first selection, which is already shown
		if (position == shownPosition)
			return;
		shownPosition = position;

		File file = pictures[position];
		String path = file.getAbsolutePath();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The bound is the shorter screen side, for example 480 on a 480x800 screen, so the same
		// bound holds in either orientation.
		Bitmap bitmap = Utility.decodeBitmapFile(file, Math.min(dm.widthPixels, dm.heightPixels));

		int rotation = new ExifRotationCheck().getImageRotation(path);
		// Only a positive angle makes a new bitmap; a 90 degree turn of a 640x480 bitmap gives one
		// of 480x640.
		if (bitmap != null && rotation > 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		switcher.setImageDrawable(new BitmapDrawable(getResources(), bitmap));

		tv_ImageName.setText(file.getName());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// The shown date is the file's modification time, not a date read from the picture's EXIF
		// data.
		tv_DateTime.setText(sdf.format(new Date(file.lastModified())));
	}

	/**
	 * The thumbnails of the gallery strip.
	 */
	private class ImageAdapter extends BaseAdapter
	{
		private final Context context;
		private final int itemBackground;
		private final int thumbSize;

		public ImageAdapter(Context context)
		{
			this.context = context;
			// the platform's frame around gallery items
			TypedArray a = context.obtainStyledAttributes(R.styleable.Gallery1);
			itemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			a.recycle();
			// The thumbnail side is 80 dp, for example 120 px at density 1.5.
			thumbSize = (int) (80 * context.getResources().getDisplayMetrics().density);
		}

		public int getCount()
		{
			return pictures.length;
		}

		public Object getItem(int position)
		{
			return pictures[position];
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new view is made and its thumbnail decoded on every call; convertView is not
			// reused.
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(Utility.decodeBitmapFile(pictures[position], thumbSize));
			imageView.setLayoutParams(new Gallery.LayoutParams(thumbSize, thumbSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundResource(itemBackground);
			return imageView;
		}
	}
}
