/*
 * Array adapter that shows each FileData as a row with its name, its size and a selection check
 * box. Toggling the box writes the selected flag (1 or 0) back into the tagged item and into the
 * items entry with the same fileID.
 */
package com.pellevio.sport;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class FileDataAdapter extends ArrayAdapter<FileData>
{
	public ArrayList<FileData> items;

	public FileDataAdapter(Context context, int textViewResourceId, ArrayList<FileData> items)
	{
		super(context, textViewResourceId, items);
		this.items = items;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a row only when no recycled view is offered; otherwise the recycled row is
			// refilled.
			v = vi.inflate(R.layout.file_row, null);
		}

		FileData fileData = items.get(position);

		if (fileData != null)
		{
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.CheckBoxSelected);

			if (tt != null)
			{
				tt.setText(fileData.fileName);
			}

			if (bt != null)
			{
				// Sizes below 1024 show as bytes; larger sizes show as KB, e.g. 2560 gives 2560 /
				// 1024 = 2.5 before rounding to two decimals.
				if (fileData.fileSize < 1024)
				{
					bt.setText(fileData.fileSize + " bytes");
				}
				else
				{
					bt.setText(Utility.roundTwoDecimals(fileData.fileSize / 1024f) + " KB");
				}
			}

			if (checkBox != null)
			{
				checkBox.setChecked(fileData.selected == 1);
				// The tag carries this row's item, so the listener reads the item at event time
				// instead of capturing the position.
				checkBox.setTag(fileData);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Acts only when the box is on screen.
						if (buttonView.isShown())
						{
							FileData fileData = (FileData) buttonView.getTag();

							if (isChecked)
								fileData.selected = 1;
							else
								fileData.selected = 0;

							// Copies the flag to the first item with the same fileID; when the
							// tagged item is that same object, this assigns the same value again.
							for (int i = 0; i < items.size(); i++)
							{
								if (items.get(i).fileID == fileData.fileID)
								{
									items.get(i).selected = fileData.selected;
									break;
								}
							}

							String sel = " selektiran";
							if (fileData.selected == 0)
								sel = " nije selektiran";

							Log.d("Location name: ", fileData.fileName + sel);
						}
					}
				});
			}
		}

		return v;
	}
}
