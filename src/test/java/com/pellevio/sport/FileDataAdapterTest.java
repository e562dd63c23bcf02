/*
 * Robolectric test that shows three FileData items in a ListView through FileDataAdapter with the
 * file_row layout, reads each row's name, size text and checkbox, then clicks two checkboxes. The
 * assertions read the same list that was passed in, so a tapped box is expected to change the
 * selected field of that FileData object directly.
 */
package com.pellevio.sport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDataAdapterTest
{
	/**
	 * Builds a file named "file" plus its id, so the row at position i is expected to show "file"
	 * + (i + 1).
	 */
	private static FileData file(long id, long size, int selected)
	{
		FileData f = new FileData();
		f.fileID = id;
		f.fileName = "file" + id;
		f.fileSize = size;
		f.selected = selected;
		return f;
	}

	// Guards the file rows in a list: name, size (bytes below 1024, KB from 1024), selection
	// shown, and a tap on the box selects or deselects the file.
	@Test
	public void rowsShowSizeAndSelection()
	{
		ArrayList<FileData> files = new ArrayList<>();
		// The sizes 1023, 1024 and 1536 sit on both sides of the 1024 boundary; 1536 / 1024 = 1.5,
		// so the KB text has one decimal.
		files.add(file(1, 1023, 1));
		files.add(file(2, 1024, 0));
		files.add(file(3, 1536, 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		list.setAdapter(new FileDataAdapter(activity, R.layout.file_row, files));
		activity.setContentView(list);
		// Running the main looper lets the ListView lay out its rows; until then getChildAt has no
		// rows to return.
		shadowOf(Looper.getMainLooper()).idle();

		String[] sizes = { "1023 bytes", "1.0 KB", "1.5 KB" };
		for (int i = 0; i < 3; i++)
		{
			View row = list.getChildAt(i);
			assertEquals("file" + (i + 1), ((TextView) row.findViewById(R.id.toptext)).getText().toString());
			assertEquals(sizes[i], ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
			// Only the first file has selected = 1, so only row 0 is expected checked.
			assertEquals(i == 0, ((CheckBox) row.findViewById(R.id.CheckBoxSelected)).isChecked());
		}
		// Each click toggles a box: row 0 goes from 1 to 0 and row 2 from 0 to 1, while the
		// untouched row 1 stays 0.
		list.getChildAt(0).findViewById(R.id.CheckBoxSelected).performClick();
		list.getChildAt(2).findViewById(R.id.CheckBoxSelected).performClick();
		assertEquals(0, files.get(0).selected);
		assertEquals(0, files.get(1).selected);
		assertEquals(1, files.get(2).selected);
	}
}
